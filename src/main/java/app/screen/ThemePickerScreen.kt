/*
 * Shows a grid of theme swatches and a grid of digit-colour swatches, each a button laid out once
 * in init from the ThemeColor and DigitColor values. drawScene tints one shared cell texture with
 * each entry's colour. It overlays a highlight on the entry matching the current theme or digit
 * colour, black for light entries and white otherwise. Each cell carries its enum value so a click
 * on it identifies the choice. applyThemeColor fits the title, resets the buttons and slides the
 * screen in from the bottom; slideToBottom slides it out again.
 */
package app.screen

import android.content.Context
import android.graphics.Typeface
import app.atlas.Textures
import app.core.ThemeColor
import app.graphics.*
import app.sprite.SideSprite
import app.sprite.SizeAxis
import app.text.HorizontalAlign
import app.text.TextDirection
import app.text.VerticalPosition
import animation.Anchor
import graphics.sprites.FramePanel
import language.Language
import sudoku.DigitColor
import javax.microedition.khronos.opengles.GL10
import kotlin.math.ceil
import kotlin.math.min
import com.talderix.easysudokuclassic.R.string as Strings

class ThemePickerScreen(pContext: Context,
                        pMainTypeFace: Typeface,
                        private val pMainSize: Float,
                        pLanguage: Language,
                        pWidth: Int,
                        pHeight: Int) : FrameWidget(pContext, pWidth, pHeight,
    1280f, 1920f, 0.93f,
    arrayOf(Textures.common)) {

    /**
     * Marks all three labels dirty so they are rebuilt.
     */
    public override fun clear() {
        titleLabel.markDirty()
        subtitleLabel.markDirty()
        footerLabel.markDirty()
    }

    /**
     * Left cell centre of the theme grid, computed in init.
     */
    private var gridX = 0f

    /**
     * Vertical centre of the theme grid; the subtitle is drawn 260 above it, at 1610.
     */
    private val gridTopY = 1350f

    private val cellGap = 70f
    /**
     * Cells are built cellScale × cellSize = 230 wide, and drawScene divides by cellScale again to
     * draw the tinted swatch at 200.
     */
    private val cellSize = 200f
    private val cellScale = 1.15f

    /**
     * Must agree with cellsPerRow in init: columns come from this value, while centring uses the
     * float.
     */
    private val perRow = 2

    /**
     * Vertical centre of the digit grid; the footer label sits 520 above it, at 880.
     */
    private val footerBaseY = 120f + 240f

    private val footerLabel = createLocalizedString(
        getString2(Strings.digitColorTitle),
        pMainSize * 0.8f,
        pMainTypeFace,
        pLanguage.settings,
        HorizontalAlign.LEFT,
        1000f,
        1.1f
    )

    private val subtitleLabel = createPlainString(
        getString2(Strings.themeSubtitle),
        pMainSize * 0.8f,
        pMainTypeFace
    )

    // Back button
    private val backButton = SideSprite(
        1140f, 1920f - 140f, SizeAxis.HEIGHT, 200f, arrayOf(Textures.common.closeRegion)
    )

    private val titleLabel = createPlainString(
        getString2(Strings.themeTitle),
        pMainSize,
        pMainTypeFace
    )

    /**
     * Both arrays are filled in init in enum declaration order, so index i holds values()[i].
     */
    private val themeCells: Array<ThemeCell>
    private val digitCells: Array<DigitCell>

    init {
        addButton(backButton)

        backButton.scaleMultiplier = 0.8f

        // Row width = 70 × 1 + 200 × 2 = 470, so gridX = 100 + 810 / 2 = 505. The columns fall at
        // 505 and 775, whose midpoint is 640.
        val cellsPerRow = 2f
        val width = cellGap * (cellsPerRow - 1) + cellSize * cellsPerRow
        gridX = 100f + (1280f - width) / 2f

        val themeColors = ThemeColor.values()
        val themeRows = ceil(themeColors.size / cellsPerRow).toInt()
        // Centres the rows on gridTopY: with three rows, the first row is at 1350 + 270 = 1620 and
        // each later row is 270 lower.
        val gridStartY = gridTopY + ((themeRows - 1) * (cellSize + cellGap)) / 2f

        themeCells = Array(themeColors.size) { index ->
            val col = index % perRow
            val row = index / perRow

            val x = gridX + col * (cellSize + cellGap)
            val y = gridStartY - row * (cellSize + cellGap)

            ThemeCell(x, y, cellScale * cellSize, themeColors[index])
        }

        // Width = 70 × 3 + 800 = 1010, so gridX0 = 235 and the columns fall at 235, 505, 775 and
        // 1045. The literal 4 used for col and row must match this value.
        val digitsPerRow = 4f
        val width0 = cellGap * (digitsPerRow - 1) + cellSize * digitsPerRow
        val gridX0 = 100f + (1280f - width0) / 2f

        val digitColors = DigitColor.values()
        val digitRows = ceil(digitColors.size / digitsPerRow).toInt()
        // Same centring as the theme grid, around footerBaseY (360).
        val gridStartY0 = footerBaseY + ((digitRows - 1) * (cellSize + cellGap)) / 2f

        digitCells = Array(digitColors.size) { index ->
            val col = index % 4
            val row = index / 4

            val x = gridX0 + col * (cellSize + cellGap)
            val y = gridStartY0 - row * (cellSize + cellGap)

            DigitCell(x, y, cellScale * cellSize, digitColors[index])
        }

        for(s in themeCells) {
            addButton(s)
        }

        for(s in digitCells) {
            addButton(s)
        }
    }

    override fun drawScene(gl: GL10) {
        super.drawScene(gl)

        gl.glEnable(GL10.GL_BLEND)
        gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA)

        val currentColorIndex = Textures.common.textureId

        // Title
        drawTextureCenteredAnimated(
            gl, 100f + 40f, 1920f - 140f,
            120.00001f, 120.00001f, currentColorIndex, Textures.common.exitRegion, 1f, 1f, 1f, 1f
        )
        drawString(gl, titleLabel, 640f, 1920f - 140f, TextDirection.CENTER, 0f, 1f, 1f, 1f, 1f)

        drawButtonImages(gl,
            backButton,
            1.0f, 0.2f, 0.2f, currentColorIndex, 0, 0.7f)

        drawString(gl, subtitleLabel, 640f, gridTopY + 120f + 140f, TextDirection.CENTER, 0f, 1f, 1f, 1f, 1f)

        // themes

        for(themeCell in themeCells) {

            // Dividing by cellScale recovers the 200 swatch drawn inside the 230 button.
            val width = themeCell.width / cellScale
            val height = themeCell.height / cellScale

            val color1Red = themeCell.themeColor.color1Red
            val color1Green = themeCell.themeColor.color1Green
            val color1Blue = themeCell.themeColor.color1Blue

            drawButtonTexture(gl,
                themeCell, currentColorIndex,
                1, 1f, 1f, 1f, 1f)

            // The theme's first colour components go in as r, g and b multipliers of the white
            // cell texture.
            drawButtonTextureAnimated(
                gl,
                themeCell, 0f, 0f, width, height, currentColorIndex,
                Textures.common.cellTexture,
                color1Red.toFloat(),
                color1Green.toFloat(),
                color1Blue.toFloat(), 1f
            )

            // The current theme is compared on every frame, so a change moves the highlight
            // without rebuilding the cells.
            if(themeCell.themeColor == ThemeColor.getCurrentTheme()) {
                val alpha = if (themeCell.themeColor.light) 0f else 1f
                drawButtonTextureAnimated(
                    gl,
                    themeCell, 0f, 0f, width, height, currentColorIndex,
                    Textures.common.cellHighlightTexture,
                    alpha,
                    alpha,
                    alpha, 1f
                )
            }
        }

        // Footer
        drawAlbString(
            gl, footerLabel, 640f, footerBaseY + 520f, TextDirection.CENTER, VerticalPosition.CENTER,
            0f,
            1f,
            1f,
            1f,
            1f
        )

        // digits

        for(digitCell in digitCells) {
            val width = digitCell.width / cellScale
            val height = digitCell.height / cellScale

            val r = digitCell.digitColor.mainRed
            val g = digitCell.digitColor.mainGreen
            val b = digitCell.digitColor.mainBlue

            drawButtonTexture(gl,
                digitCell, currentColorIndex,
                1, 1f, 1f, 1f, 1f)

            drawButtonTextureAnimated(
                gl,
                digitCell, 0f, 0f, width, height, currentColorIndex,
                Textures.common.cellTexture,
                r.toFloat(),
                g.toFloat(),
                b.toFloat(), 1f
            )

            // Same per-frame check against DigitColor.current; bright colours get a black
            // highlight.
            if(digitCell.digitColor == DigitColor.current) {
                val alpha = if (digitCell.digitColor.bright) 0f else 1f
                drawButtonTextureAnimated(
                    gl,
                    digitCell, 0f, 0f, width, height, currentColorIndex,
                    Textures.common.cellHighlightTexture,
                    alpha,
                    alpha,
                    alpha, 1f
                )
            }
        }

        gl.glDisable(GL10.GL_BLEND)
    }

    fun slideToBottom() {
        hideFrom(Anchor.BOTTOM)
    }

    fun getBackButton(): SideSprite {
        return backButton
    }

    /**
     * The title size is the smaller of getTextWidth for a 950 width and pMainSize, so it never
     * grows past the main size. Buttons are then reset before the slide-in.
     */
    fun applyThemeColor() {
        var scale = FramePanel.getTextWidth(titleLabel.text, titleLabel.typeface, 950f)
        val scaleH = pMainSize
        scale = min(scale, scaleH)
        setAbstractStringSize(titleLabel, scale)
        titleLabel.markDirty()

        resetButtons()
        showFrom(Anchor.BOTTOM)
    }

    /**
     * A square button with the cell texture that keeps its ThemeColor for the draw loop and for
     * selection.
     */
    class ThemeCell(pX: Float, pY: Float, pSize: Float, val themeColor: ThemeColor) :
        SideSprite(pX, pY, pSize, pSize, *arrayOf(Textures.common.cellTexture))

    /**
     * Same as ThemeCell, but it keeps a DigitColor.
     */
    class DigitCell(pX: Float, pY: Float, pSize: Float, val digitColor: DigitColor) :
        SideSprite(pX, pY, pSize, pSize, *arrayOf(Textures.common.cellTexture))

    /**
     * Back is routed through the back button and is always consumed.
     */
    override fun onBackPressed(): Boolean {
        dispatchClick(backButton)
        return true
    }
}
