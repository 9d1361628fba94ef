/*
 * Shows a scrollable panel that reports how many cells conflict and how many are unfilled.
 * showMistakes fills both labels from a GridSolver.ConflictReport, places the target rectangle
 * relative to the first conflicting cell and starts an intro. onReset then grows the panel bounds
 * toward that target one step per call. drawScene paints a two-layer framed box, the text list, a
 * slider and two icon strips. While the intro runs, touches are swallowed and the list is hidden.
 * startShake runs a timed fade that a drag cuts short.
 */
package game

import android.content.Context
import android.graphics.Typeface
import animation.Easing
import app.animation.ScaleSettings
import app.atlas.Textures
import app.core.ThemeColor
import app.graphics.Rect2
import app.graphics.TextRenderer
import language.Language
import app.sprite.SizeAxis
import com.talderix.easysudokuclassic.R.string as Strings
import app.text.HorizontalAlign
import app.text.LanguageTextStyled
import app.text.TextDirection
import app.text.VerticalPosition
import app.ui.IconStrip
import app.ui.PlainIconStrip
import graphics.sprites.GlScene
import graphics.sprites.ScrollBase
import graphics.sprites.ScrollContainer
import javax.microedition.khronos.opengles.GL10
import kotlin.math.abs
import puzzle.GridSolver

class MistakePopup(context: Context, typeface: Typeface, lang: Language, screenWidth: Int, screenHeight: Int, _gameBoard: GameBoard) :
    ScrollBase(context, screenWidth, screenHeight, ScrollContainer.Orientation.VERTICAL, arrayOf(Textures.common)) {
    private val gameBoard: GameBoard
    /**
     * End and start rectangles of the intro. updateLayout fills targetRect and showMistakes
     * derives startRect from it. Top is numerically above bottom, as with boardTop and
     * boardBottom.
     */
    private val targetRect = Rect2(0f, 0f, 0f, 0f)
    private val startRect = Rect2(0f, 0f, 0f, 0f)
    private val mistakeLabel: LanguageTextStyled
    private val secondLabel: LanguageTextStyled

    val topBar: PlainIconStrip
    private val isPortrait: Boolean
    val sideBar: IconStrip

    /**
     * Current panel edges: onReset interpolates them and drawScene draws from them.
     */
    private var left = 0f
    private var top = 0f
    private var right = 0f
    private var bottom = 0f

    /**
     * Index of the first conflicting cell in row-major order; updateLayout gets its row as index /
     * size.
     */
    private var mistakeIndex = 0

    /**
     * Intro frame counter and length. animDuration is set from ScaleSettings in showMistakes.
     */
    private var animTick = 0
    private var animDuration = 0
    private var introRunning = false
    private var hasFirstMistake = false
    private var hasSecondMistake = false
    /**
     * Measured size of the first label, used to drop the second item below it. It is reset to 0 on
     * each showMistakes.
     */
    private var textHeight = 0f

    private var shaking = false
    /**
     * Counts drawScene calls while shaking; the fade lasts 300 of them.
     */
    private var shakeFrame = 0

    /**
     * In portrait the panel spans the full width, between the board bottom and the screen bottom,
     * inset at both ends by 3% of boardBottom. In landscape it is four cells tall. It sits against
     * boardBottom when the conflict row is at most size / 2, and against boardTop otherwise. With
     * size 9 and mistakeIndex 40, the row is 4 and the box sits at the bottom edge.
     */
    private fun updateLayout() {
        val top = gameBoard.boardTop
        val bottom = gameBoard.boardBottom
        val boardSize = (top - bottom)
        val smallCellSize = boardSize / gameBoard.size
        val row = mistakeIndex / gameBoard.size
        if (isPortrait) {
            targetRect.left = 0f
            targetRect.right = width.toFloat()
            // Example: boardBottom 300 gives a gap of 9, so the panel runs from 291 down to 9.
            val gap = 0.03f * bottom
            targetRect.top = bottom - gap
            targetRect.bottom = gap
        } else {
            if (row <= gameBoard.size / 2) {
                targetRect.top = smallCellSize * 4 + bottom
                targetRect.bottom = bottom
            } else {
                targetRect.top = top
                targetRect.bottom = top - smallCellSize * 4
            }
            targetRect.left = 0f
            targetRect.right = width.toFloat()
        }
    }

    override fun drawScene(gl: GL10) {
        gl.glEnable(GL10.GL_BLEND)
        gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA)

        // When GlScene.isDefaultEnabled is true, the icons, text, slider and side strip are
        // mirrored to the opposite side.
        val rtl = GlScene
        val nineTexture = Textures.common.textureId
        var opacity = getOpacity()
        // Fade envelope over 300 frames. It ramps from 0 to 1 over frames 0 to 15, holds, then
        // falls back over frames 285 to 300, where shaking ends. At full strength the box drops to
        // 5% of its opacity. At frame 290 shakeOpacity is 1 - 5/15 ≈ 0.67, which leaves about 37%.
        if (shaking) {
            val shakeOpacity: Float = if (shakeFrame <= 15) {
                shakeFrame / 15.0f
            } else if (shakeFrame >= 300) {
                shaking = false
                0f
            } else if (shakeFrame >= 285) {
                1 - (shakeFrame - 285) / 15.0f
            } else {
                1f
            }
            opacity -= 0.95f * shakeOpacity * getOpacity()
            shakeFrame++
        }
        // Corner size is half the side strip width; border pieces are 1.5 times that.
        val cornerSize = 0.5f * sideBar.width
        var colorR = ThemeColor.currentTheme.color6Red
        var colorG = ThemeColor.currentTheme.color6Green
        var colorB = ThemeColor.currentTheme.color6Blue

        // Nine-slice frame: four corners, four edges and a center, tinted with theme color6. Each
        // border piece is borderSize thick and measured inward from the panel edges.
        val borderSize = 1.5f * cornerSize
        TextRenderer.drawer.drawTextureQuad(
            gl, left, top, left + borderSize,
            top - borderSize,
            nineTexture,
            Textures.common.topLeft,
            colorR, colorG, colorB, opacity
        )
        TextRenderer.drawer.drawTextureQuad(
            gl, left + borderSize,
            top, right - borderSize,
            top - borderSize,
            nineTexture,
            Textures.common.topEdge,
            colorR, colorG, colorB, opacity
        )
        TextRenderer.drawer.drawTextureQuad(
            gl,
            right - borderSize,
            top, right,
            top - borderSize,
            nineTexture,
            Textures.common.topRight,
            colorR, colorG, colorB, opacity
        )

        TextRenderer.drawer.drawTextureQuad(
            gl,
            left,
            top - borderSize,
            left + borderSize,
            bottom + borderSize,
            nineTexture,
            Textures.common.leftEdge,
            colorR, colorG, colorB, opacity
        )
        TextRenderer.drawer.drawTextureQuad(
            gl, left + borderSize,
            top - borderSize,
            right - borderSize,
            bottom + borderSize,
            nineTexture,
            Textures.common.center,
            colorR, colorG, colorB, opacity
        )
        TextRenderer.drawer.drawTextureQuad(
            gl, right -
                    borderSize, top - borderSize, right,
            bottom + borderSize,
            nineTexture,
            Textures.common.rightEdge,
            colorR, colorG, colorB, opacity
        )

        TextRenderer.drawer.drawTextureQuad(
            gl,
            left,
            bottom + borderSize,
            left + borderSize,
            bottom,
            nineTexture,
            Textures.common.bottomLeft,
            colorR, colorG, colorB, opacity
        )
        TextRenderer.drawer.drawTextureQuad(
            gl, left + borderSize,
            bottom + borderSize, right - borderSize, bottom, nineTexture, Textures.common.bottomEdge,
            colorR, colorG, colorB, opacity
        )
        TextRenderer.drawer.drawTextureQuad(
            gl, right - borderSize,
            bottom + borderSize, right, bottom,
            nineTexture, Textures.common.bottomRight,
            colorR, colorG, colorB, opacity
        )

        // Second pass lays white Plain pieces over the tinted ones. It draws the corners and edges
        // but skips the center piece.
        colorR = 1f
        colorG = 1f
        colorB = 1f
        TextRenderer.drawer.drawTextureQuad(
            gl, left, top, left + borderSize,
            top - borderSize,
            nineTexture,
            Textures.common.topLeftPlain,
            colorR, colorG, colorB, opacity
        )
        TextRenderer.drawer.drawTextureQuad(
            gl, left + borderSize,
            top, right - borderSize,
            top - borderSize,
            nineTexture,
            Textures.common.topEdgePlain,
            colorR, colorG, colorB, opacity
        )
        TextRenderer.drawer.drawTextureQuad(
            gl,
            right - borderSize,
            top, right,
            top - borderSize,
            nineTexture,
            Textures.common.topRightPlain,
            colorR, colorG, colorB, opacity
        )

        TextRenderer.drawer.drawTextureQuad(
            gl,
            left,
            top - borderSize,
            left + borderSize,
            bottom + borderSize,
            nineTexture,
            Textures.common.leftEdgePlain,
            colorR, colorG, colorB, opacity
        )
        TextRenderer.drawer.drawTextureQuad(
            gl,
            right - borderSize,
            top - borderSize,
            right, bottom + borderSize,
            nineTexture,
            Textures.common.rightEdgePlain,
            colorR, colorG, colorB, opacity
        )

        TextRenderer.drawer.drawTextureQuad(
            gl,
            left,
            bottom + borderSize,
            left + borderSize,
            bottom,
            nineTexture,
            Textures.common.bottomLeftPlain,
            colorR, colorG, colorB, opacity
        )
        TextRenderer.drawer.drawTextureQuad(
            gl, left + borderSize,
            bottom + borderSize, right - borderSize, bottom, nineTexture, Textures.common.bottomEdgePlain,
            colorR, colorG, colorB, opacity
        )
        TextRenderer.drawer.drawTextureQuad(
            gl, right - borderSize,
            bottom + borderSize, right, bottom,
            nineTexture, Textures.common.bottomRightPlain,
            colorR, colorG, colorB, opacity
        )

        // The text, icons and slider appear only after the intro has finished.
        if (!introRunning) {
            val starSize = 0.4f * sideBar.height
            val iconPadding = 1.25f * cornerSize
            // The icon sits padding plus starSize in from the leading edge. The text starts a
            // further starSize toward the interior.
            val iconX = if (rtl.isDefaultEnabled()) right - iconPadding - starSize else left + iconPadding + starSize
            val textX = if (rtl.isDefaultEnabled()) iconX - starSize else iconX + starSize
            val textAlign = if (rtl.isDefaultEnabled()) TextDirection.END else TextDirection.START
            val textY = top - iconPadding
            // Horizontal span from the icon to the side strip, less two icon widths. It is stored
            // in each label's offsetX.
            val textWidth = abs(iconX - sideBar.x) - 2f * starSize
            var anyVisible = false
            var listHeight = 0f
            if (hasFirstMistake) {
                drawTextureCentered(
                    gl,
                    iconX, textY - starSize * 0.7f,
                    starSize, starSize,
                    nineTexture,
                    Textures.common.mistakeIcon,
                    1f, 0.34117648f, 0.34117648f, opacity
                )
                mistakeLabel.offsetX = textWidth
                // drawAlbStringAt is evaluated before the OR, so it still draws when anyVisible is
                // already true; the flag gathers results from both items.
                anyVisible = drawAlbStringAt(
                    gl, mistakeLabel, textX, textY, textAlign, VerticalPosition.TOP, 0f,
                    1f, 1f, 1f, opacity
                ) || anyVisible
                if (anyVisible) {
                    // The first label's measured size becomes the vertical step to the second item
                    // and the starting listHeight.
                    textHeight = measureAlbStringWidth(mistakeLabel)
                    listHeight = textHeight
                }
            }
            if (hasSecondMistake) {
                // When there is no first item, textHeight stays 0, so the second item takes the
                // first slot.
                val itemY = textY - textHeight
                drawTextureCentered(
                    gl, iconX, itemY - starSize * 0.7f, starSize,
                    starSize,
                    nineTexture,
                    Textures.common.mistakeIcon,
                    1f, 0.34117648f, 0.34117648f, opacity
                )
                secondLabel.offsetX = textWidth
                anyVisible = drawAlbStringAt(
                    gl, secondLabel, textX, itemY, textAlign, VerticalPosition.TOP, 0f,
                    1f, 1f, 1f, opacity
                ) || anyVisible
                if (anyVisible) {
                    listHeight += measureAlbStringWidth(secondLabel)
                }
            }
            if (anyVisible) {
                // Scrolling runs from the first line down to the bottom padding, with listHeight
                // as the content size. The bounds are left unchanged when nothing drew.
                setScrollBounds(textY, bottom + iconPadding, listHeight)
            }
            val stripX = if (rtl.isDefaultEnabled()) left + 1.05f * cornerSize else right - cornerSize
            drawSlider(gl, stripX, 5f, 1f, 1f, 1f, opacity)
        }

        // topBar is kept at the top right corner of the current bounds. sideBar sits at the bottom
        // corner, on the side chosen by the mirroring flag.
        topBar.x = right - 0.5f * topBar.width
        topBar.setY(top - 0.25f * topBar.width)
        topBar.drawIconAtScale(gl, nineTexture, opacity)
        if (rtl.isDefaultEnabled()) {
            sideBar.x = left + 0.5f * sideBar.width + cornerSize
        } else {
            sideBar.x = right - 0.5f * sideBar.width - cornerSize
        }
        sideBar.setY(bottom + 0.5f * sideBar.height + cornerSize)
        sideBar.drawIconAt(gl, nineTexture, 1, opacity)

        gl.glDisable(GL10.GL_BLEND)
    }

    /**
     * Shares this object's lock with onReset, which reads the animation and layout fields set
     * here.
     */
    @Synchronized
    fun showMistakes(mistakeIndexes: GridSolver.ConflictReport) {
        textHeight = 0f
        setScrollPosition(0f)

        // The intro length is the scaled value of 10 ticks.
        animDuration = ScaleSettings.state.scaleValue(10)
        val mistakeCount = mistakeIndexes.conflictCount
        hasFirstMistake = mistakeCount > 0
        // Above one conflict the plural string is used, exactly one gets the singular, and zero
        // gets an empty string, whose item is hidden by hasFirstMistake.
        val text = if (mistakeCount > 1) getString2(Strings.CONFLICTS_PLURAL) else if (mistakeCount > 0) getString2(Strings.CONFLICT_SINGULAR) else ""
        mistakeLabel.setText(text)
        mistakeLabel.markDirty()

        val pencilcount = mistakeIndexes.unfilledCount
        hasSecondMistake = pencilcount > 0
        secondLabel.setText(
            if (pencilcount > 1) getString2(Strings.UNFILLED_PLURAL) else if (pencilcount > 0) getString2(
                Strings.UNFILLED_SINGULAR
            ) else ""
        )
        secondLabel.markDirty()

        // Takes the first true entry; mistakeIndex stays 0 when no cell conflicts.
        mistakeIndex = 0
        for (i in mistakeIndexes.conflictCells.indices) {
            if (mistakeIndexes.conflictCells[i]) {
                mistakeIndex = i
                break
            }
        }
        updateLayout()
        // The intro starts from a zero-height strip at y 0 with the target's width, so only the
        // vertical edges move.
        startRect.left = targetRect.left
        startRect.right = targetRect.right
        startRect.top = 0f
        startRect.bottom = 0f
        this.animTick = 0
        this.introRunning = true
        setVisible(true)
    }

    /**
     * Each call advances one intro frame. IN_QUAD easing of animTick / animDuration moves every
     * edge from startRect toward targetRect. Once animTick passes animDuration, the fraction snaps
     * to 1 and the intro ends. With animDuration 10, tick 5 gives a fraction of 0.25, so top lands
     * a quarter of the way to its target.
     */
    @Synchronized
    override fun onReset() {
        super.onReset()
        if (introRunning) {
            val progress = Easing.IN_QUAD.ease(animTick / animDuration.toFloat())
            var fraction = progress
            if (animTick > animDuration) {
                introRunning = false
                fraction = 1f
            }
            left = startRect.left + fraction * (targetRect.left - startRect.left)
            top = startRect.top + fraction * (targetRect.top - startRect.top)
            right = startRect.right + fraction * (targetRect.right - startRect.right)
            bottom = startRect.bottom + fraction * (targetRect.bottom - startRect.bottom)
            animTick++
        }
    }

    /**
     * Every touch handler returns true, so the popup consumes all gestures. It passes them to the
     * scroll base only after the intro.
     */
    override fun onTouchDown(x: Float, y: Float): Boolean {
        if (!introRunning) super.onTouchDown(x, y)
        return true
    }

    /**
     * A drag during the shake moves the frame to 285, starting the 15-frame fade-out; drags are
     * not scrolled while shaking.
     */
    override fun onTouchMove(x: Float, y: Float): Boolean {
        if (!introRunning) {
            // if shaking, skip to end.
            if (shaking && shakeFrame < 285) shakeFrame = 285
            else if (!shaking) super.onTouchMove(x, y)
        }
        return true
    }

    /**
     * Only marks both labels for re-rendering; their text is kept.
     */
    override fun clear() {
        mistakeLabel.markDirty()
        secondLabel.markDirty()
    }

    override fun onTouchUp(x: Float, y: Float): Boolean {
        if (!introRunning) super.onTouchUp(x, y)
        return true
    }

    /**
     * Restarts the fade from frame 0, even if one is already running.
     */
    fun startShake() {
        this.shakeFrame = 0
        this.shaking = true
    }

    override fun onFling(velocityX: Float, velocityY: Float): Boolean {
        if (!introRunning) super.onFling(velocityX, velocityY)
        return true
    }

    /**
     * The band is a ninth of the board height whatever gameBoard.size is. Labels get a font that
     * fits 70% of a band, topBar a band-sized icon at 0.6 scale, and sideBar a height of 1.2
     * bands. The popup stays hidden until showMistakes.
     */
    init {
        gameBoard = _gameBoard
        isPortrait = screenWidth < screenHeight
        val bandSize = (gameBoard.boardTop - gameBoard.boardBottom) / 9

        val maxHeight = bandSize * 0.7f
        val actualSize = TextRenderer.drawer.measureFontSizeForHeight(typeface, maxHeight)
        // Label alignment follows the same mirroring flag that drawScene uses for positions.
        val align = if (GlScene.isDefaultEnabled()) HorizontalAlign.RIGHT else HorizontalAlign.LEFT
        mistakeLabel = LanguageTextStyled("", actualSize, typeface, lang.settings, align, 0f, 1f)
        secondLabel = LanguageTextStyled("", actualSize, typeface, lang.settings, align, 0f, 1f)

        topBar = PlainIconStrip(0f, 0f, bandSize, Textures.common.iconRegion)
        topBar.setSizeScale(0.6f)

        sideBar = IconStrip(0f, 0f, SizeAxis.HEIGHT, 1.2f * bandSize, arrayOf(Textures.common.stripRegion))
        addButton(topBar)
        addButton(sideBar)

        setVisible(false)
    }
}
