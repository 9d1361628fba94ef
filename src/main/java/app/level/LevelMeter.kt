/*
 * Draws one horizontal progress bar row per level. The progress value sets where the fill ends and
 * which theme color tints it, and, unless interstitials are enabled, it also sets the percent
 * text. The constructor builds the title and percent text objects and positions the row by the
 * level's number. drawBars paints the bar as a three-by-three grid of texture pieces, splits it at
 * the fill end into fill and empty tints and lays a frame on top. It then calls the open
 * drawLabel, drawValue and drawIcon hooks that subclasses override. Blending is on for the whole
 * pass and switched off at the end.
 */
package app.level

import android.content.Context
import android.graphics.Typeface
import app.atlas.Textures
import app.core.App
import app.core.ThemeColor
import app.graphics.TextRenderer
import graphics.sprites.ScrollContainer.Orientation.VERTICAL
import app.locale.LocaleDirection
import app.text.PlainTextAlt
import app.text.TextDirection
import app.widget.BarElement
import javax.microedition.khronos.opengles.GL10
import java.util.Locale

/**
 * The y argument is an offset for the whole stack of rows, not this bar's center; init converts it
 * using level.levelNo.
 */
open class LevelMeter(
    context: Context, typeface: Typeface,
    width: Float, y: Float,
    val level: LevelKind
) : BarElement(
    context,
    0f,
    0f,
    width * .68f,
    width * .25f,
    VERTICAL,
    Textures.common
) {

    /**
     * Built from level.getTitle; after construction only its dirty flag is touched, by
     * updateLabel.
     */
    private val titleLabel: PlainTextAlt
    /**
     * Starts out holding the level's subtitle, which the progress setter replaces with a
     * one-decimal percentage.
     */
    private val percentLabel: PlainTextAlt

    /**
     * Drives both the fill length and the fill color in drawBars. fillEnd scales linearly with it
     * and is not clamped, so the layout assumes values from 0 to 100.
     */
    open var progress: Float = 0f
        set(value) {
            field = value
            // While interstitials are enabled the label keeps its previous text, but the value is
            // still stored and the bar still animates. Example: 7.04 formats as "7.0%" in an
            // English locale, and as "7,0%" in a locale that uses a decimal comma.
            if ( !App.getInstance().diContainer.isInterstitialEnabled ) {
                percentLabel.setText(String.format(
                    Locale.getDefault(), "%.1f", value) + '%')
                percentLabel.markDirty()
            }
            // Runs on every assignment, even when the value is unchanged.
            startAnimation(.2f)
        }

    init {

        // The title font is sized so its text height is 30 percent of the bar height; the percent
        // text uses 80 percent of that size.
        val fontSize = TextRenderer.measureFontSizeForHeight(typeface, .3f * getHeight())

        titleLabel = PlainTextAlt(
            level.getTitle(context),
            fontSize, typeface)
        percentLabel = PlainTextAlt(
            level.getSubTitle(context),
            .8f * fontSize, typeface)

        // Each row is preceded by a gap of 0.15 bar heights, and setPosition receives the row's
        // center.
        val spacing = .15f * getHeight()
        val levelNo = level.levelNo
        // Example: with height 100 and levelNo 2, the center y is y + 15 + 115 * 2 + 50 = y + 295,
        // and the center x is half the given width.
        setPosition(width * .5f, y + spacing + (spacing +
            getHeight()) * levelNo + getHeight() * .5f)

    }

    /**
     * Lays the bar out as three columns (left cap, middle, right cap), each with top, center and
     * bottom pieces, so only the middle column stretches lengthwise. Each column is drawn all
     * filled, all empty, or split at fillEnd. The enabled path uses the bar, mid, end and corner
     * regions; the disabled path uses the dim regions with the same geometry and the same drawing
     * order.
     */
    override fun drawBars(gl: GL10) {

        gl.glEnable(GL10.GL_BLEND)
        // A source factor of ONE expects premultiplied color, which is why every tint below is
        // multiplied by getAlpha().
        gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA)

        val textures = Textures.common

        val map = textures.textureId

        // x1 is the left edge and x2 the right edge.
        val x1 = getCenterX() - getWidth() * .5f
        // y1 is the top edge and y2 the bottom, so y grows upward; each top strip runs from y1
        // down to y1 - capSize.
        val y1 = getCenterY() + getHeight() * .5f
        val x2 = getCenterX() + getWidth() * .5f

        val y2 = getCenterY() - getHeight() * .5f
        // Sets the width of both cap columns and the height of the top and bottom rows; for
        // example, a height of 100 gives 18.
        val capSize = .18f * getHeight()

        val currentTheme = ThemeColor.getCurrentTheme()
        // The empty part of the bar is tinted with theme color 1.
        val warning0 = currentTheme.color1Red
        val warning1 = currentTheme.color1Green
        val warning2 = currentTheme.color1Blue

        val percent = progress
        val warning3: Float
        val warning4: Float
        val warning5: Float
        // Fill color changes by thirds: below 33.33 uses color 4, below 66.67 uses the color 8
        // variant, and anything else uses color 2. Example: 50 falls in the middle band, and 100
        // uses color 2.
        when {
            percent < 100f / 3f -> {
                warning3 = currentTheme.color4Red
                warning4 = currentTheme.color4Green
                warning5 = currentTheme.color4Blue
            }
            percent < 200f / 3f -> {
                warning3 = currentTheme.color8Red2
                warning4 = currentTheme.color8Green2
                warning5 = currentTheme.color8Blue2
            }
            else -> {
                warning3 = currentTheme.color2Red
                warning4 = currentTheme.color2Green
                warning5 = currentTheme.color2Blue
            }
        }

        // Premultiplied by alpha to match the blend function set above.
        val emptyRed = warning0 * getAlpha()
        val emptyGreen = warning1 * getAlpha()
        val emptyBlue = warning2 * getAlpha()

        // Fill tint, premultiplied in the same way.
        val fillRed = warning3 * getAlpha()
        val fillGreen = warning4 * getAlpha()
        val fillBlue = warning5 * getAlpha()

        // The fill starts a quarter cap (16/64 of capSize) inside x1 and ends at most a quarter
        // cap inside x2. Example: with x1 = 0, x2 = 400 and capSize 18 the inset is 4.5, so 0%
        // gives fillEnd 4.5 (inside the left cap), 50% gives 200, and 100% gives 395.5, which is
        // still inside the right cap because it lies past x2 - capSize = 382.
        val capSize2 = ((16f * capSize) / 64f) + x1

        // right edge of the filled part, inset from both ends of the bar
        val fillEnd = capSize2 + ((((x2 - ((16f * capSize) / 64f)) - capSize2)
                                    * percent)
                                    / 100f)
        TextRenderer.apply {

            // Both branches draw the same nine cells in the same order: left column, middle
            // column, right column, then the frame on top.
            if ( isEnabled ) {

                // The whole left column is filled once fillEnd passes the cap's right edge.
                if (x1 + capSize < fillEnd) {

                    drawTextureQuad(gl, x1, y1, x1 + capSize, (y1 - capSize), map,
                        textures.barTop, fillRed, fillGreen, fillBlue, getOpacity())

                    drawTextureQuad(
                        gl, x1, (y1 - capSize), x1 + capSize, (y2 + capSize), map,
                        textures.barCenter, fillRed, fillGreen, fillBlue, getOpacity()
                    )

                    drawTextureQuad(
                        gl, x1, (y2 + capSize), x1 + capSize, y2, map,
                        textures.barBottom, fillRed, fillGreen, fillBlue, getOpacity()
                    )

                } else {

                    // Otherwise the cap is split: cut is the number of texels of the region's
                    // width that lie left of fillEnd, truncated by toInt. Example: fillEnd - x1 =
                    // 4.5 with capSize 18 takes a quarter of the width. The same cut is applied to
                    // barCenter and barBottom, so the three pieces line up only if they share
                    // barTop's width.
                    val cut = (((fillEnd - x1)
                                        * textures.barTop.width)
                                        / capSize).toInt()
                    // The filled left piece samples texels x to x + cut of the region.
                    drawTextureRectQuad(
                        gl, x1, y1, fillEnd, (y1 - capSize),
                        map, textures.barTop.x, textures.barTop.y, cut,
                        textures.barTop.height, fillRed, fillGreen, fillBlue, getOpacity()
                    )

                    drawTextureRectQuad(
                        gl, x1, (y1 - capSize), fillEnd, (y2 + capSize),
                        map, textures.barCenter.x, textures.barCenter.y,
                        cut, textures.barCenter.height, fillRed, fillGreen, fillBlue, getOpacity()
                    )

                    drawTextureRectQuad(
                        gl, x1, (y2 + capSize), fillEnd, y2,
                        map, textures.barBottom.x, textures.barBottom.y,
                        cut, textures.barBottom.height, fillRed, fillGreen, fillBlue, getOpacity()
                    )

                    // The empty right piece samples the remaining width - cut texels, so the two
                    // pieces together cover the region exactly once.
                    drawTextureRectQuad(
                        gl, fillEnd, y1, x1 + capSize, (y1 - capSize),
                        map, textures.barTop.x + cut, textures.barTop.y,
                        textures.barTop.width - cut, textures.barTop.height,
                        emptyRed, emptyGreen, emptyBlue, getOpacity()
                    )

                    drawTextureRectQuad(gl, fillEnd, (y1 - capSize), x1 + capSize,
                        (y2 + capSize), map, textures.barCenter.x + cut,
                        textures.barCenter.y, textures.barCenter.width - cut,
                        textures.barCenter.height, emptyRed, emptyGreen, emptyBlue, getOpacity())

                    drawTextureRectQuad(gl, fillEnd, (y2 + capSize), x1 + capSize, y2,
                        map, textures.barBottom.x + cut,
                        textures.barBottom.y, textures.barBottom.width - cut,
                        textures.barBottom.height,
                        emptyRed, emptyGreen, emptyBlue, getOpacity())

                }

                // The middle column is all empty while fillEnd is still in the left cap, all filled
                // once fillEnd reaches the right cap, and otherwise split at fillEnd.
                if (fillEnd < x1 + capSize) {

                    // Empty case: every middle piece is drawn with the full mid region in the
                    // empty tint.
                    drawTextureQuad(gl, x1 + capSize, y1, x2 - capSize, (y1 - capSize), map,
                        textures.midTop, emptyRed, emptyGreen, emptyBlue, getOpacity())

                    drawTextureQuad(
                        gl, x1 + capSize, (y1 - capSize), x2 - capSize,
                        (y2 + capSize), map, textures.midCenter, emptyRed, emptyGreen, emptyBlue,
                        getOpacity())

                    drawTextureQuad(
                        gl, x1 + capSize, (y2 + capSize), x2 - capSize, y2,
                        map, textures.midBottom, emptyRed, emptyGreen, emptyBlue, getOpacity())

                } else if (x2 - capSize < fillEnd) {

                    drawTextureQuad(gl, x1 + capSize, y1, x2 - capSize,
                        (y1 - capSize), map, textures.midTop, fillRed,
                        fillGreen, fillBlue, getOpacity())

                    drawTextureQuad(
                        gl, x1 + capSize, (y1 - capSize), x2 - capSize,
                        (y2 + capSize), map, textures.midCenter, fillRed,
                        fillGreen, fillBlue, getOpacity())

                    drawTextureQuad(
                        gl, x1 + capSize, (y2 + capSize), x2 - capSize, y2,
                        map, textures.midBottom, fillRed, fillGreen, fillBlue, getOpacity())

                } else {

                    // Split case: both halves stretch the full mid region to their own width
                    // rather than cropping a sub-rectangle as the caps do, which works for a
                    // texture that is uniform along its length.
                    drawTextureQuad(
                        gl, x1 + capSize, y1, fillEnd,
                        (y1 - capSize), map, textures.midTop, fillRed, fillGreen, fillBlue,
                        getOpacity()
                    )

                    drawTextureQuad(
                        gl, x1 + capSize, (y1 - capSize),
                        fillEnd, (y2 + capSize), map, textures.midCenter,
                        fillRed, fillGreen, fillBlue, getOpacity()
                    )

                    drawTextureQuad(
                        gl, x1 + capSize,
                        (y2 + capSize), fillEnd, y2,
                        map, textures.midBottom,
                        fillRed, fillGreen, fillBlue, getOpacity()
                    )

                    drawTextureQuad(
                        gl, fillEnd, y1,
                        x2 - capSize,
                        (y1 - capSize), map,
                        textures.midTop, emptyRed,
                        emptyGreen, emptyBlue, getOpacity()
                    )

                    drawTextureQuad(
                        gl, fillEnd, (y1 - capSize),
                        x2 - capSize, (y2 + capSize), map,
                        textures.midCenter, emptyRed,
                        emptyGreen, emptyBlue, getOpacity()
                    )

                    drawTextureQuad(
                        gl, fillEnd, (y2 + capSize),
                        x2 - capSize, y2,
                        map, textures.midBottom, emptyRed, emptyGreen,
                        emptyBlue, getOpacity()
                    )

                }

                // The right cap stays fully empty until fillEnd reaches x2 - capSize. In the
                // example above that happens only at about 96.5 percent.
                if (fillEnd < x2 - capSize) {

                    drawTextureQuad(gl, x2 - capSize, y1, x2, (y1 - capSize), map,
                        textures.endTop, emptyRed, emptyGreen, emptyBlue, getOpacity())

                    drawTextureQuad(gl, x2 - capSize, (y1 - capSize),
                        x2, (y2 + capSize), map, textures.endCenter, emptyRed, emptyGreen, emptyBlue,
                        getOpacity())

                    drawTextureQuad(
                        gl, x2 - capSize, (y2 + capSize),
                        x2, y2, map, textures.endBottom, emptyRed, emptyGreen, emptyBlue,
                        getOpacity())

                } else {

                    // Split as on the left. At 100 percent fillEnd is a quarter cap inside x2, so
                    // cut is (395.5 - 382) / 18 = 0.75 of the width and the last quarter stays in
                    // the empty tint.
                    val cut = (((fillEnd - (x2
                                - capSize))
                                        * textures.endTop.width)
                                        / capSize).toInt()

                    drawTextureRectQuad(
                        gl, x2 - capSize, y1,
                        fillEnd, (y1 - capSize),
                        map, textures.endTop.x, textures.endTop.y, cut,
                        textures.endTop.height, fillRed, fillGreen, fillBlue, getOpacity()
                    )

                    drawTextureRectQuad(
                        gl, x2 - capSize,
                        (y1 - capSize), fillEnd,
                        (y2 + capSize), map,
                        textures.endCenter.x, textures.endCenter.y,
                        cut, textures.endCenter.height,
                        fillRed, fillGreen, fillBlue, getOpacity()
                    )

                    drawTextureRectQuad(
                        gl,
                        x2 - capSize,
                        (y2 + capSize),
                        fillEnd, y2,
                        map,
                        textures.endBottom.x,
                        textures.endBottom.y,
                        cut,
                        textures.endBottom.height,
                        fillRed, fillGreen, fillBlue, getOpacity()
                    )

                    drawTextureRectQuad(
                        gl,
                        fillEnd, y1,
                        x2, (y1 - capSize),
                        map, textures.endTop.x + cut,
                        textures.endTop.y,
                        textures.endTop.width - cut,
                        textures.endTop.height,
                        emptyRed, emptyGreen, emptyBlue, getOpacity()
                    )

                    drawTextureRectQuad(
                        gl, fillEnd,
                        (y1 - capSize),
                        x2, (y2 + capSize), map,
                        textures.endCenter.x + cut,
                        textures.endCenter.y,
                        textures.endCenter.width - cut,
                        textures.endCenter.height,
                        emptyRed, emptyGreen, emptyBlue, getOpacity()
                    )

                    drawTextureRectQuad(
                        gl, fillEnd,
                        (y2 + capSize), x2, y2, map,
                        textures.endBottom.x + cut,
                        textures.endBottom.y,
                        textures.endBottom.width - cut,
                        textures.endBottom.height,
                        emptyRed, emptyGreen, emptyBlue, getOpacity()
                    )

                }

                // The frame is drawn last so it covers the fill and the empty pieces. Its tint
                // uses getAlpha() on all three channels, which is white premultiplied by alpha.
                val frameAlpha = getAlpha()

                drawTextureQuad(
                    gl, x1, y1, x1 + capSize, (y1 - capSize), map,
                    textures.cornerTopLeft, frameAlpha, frameAlpha, frameAlpha, getOpacity()
                )

                drawTextureQuad(
                    gl, x1 + capSize, y1, x2 - capSize, (y1 - capSize), map,
                    textures.cornerTopCenter, frameAlpha, frameAlpha, frameAlpha, getOpacity()
                )

                drawTextureQuad(
                    gl, x2 - capSize, y1, x2, (y1 - capSize), map,
                    textures.cornerTopRight, frameAlpha, frameAlpha, frameAlpha, getOpacity()
                )

                drawTextureQuad(
                    gl, x1, (y1 - capSize), x1 + capSize, (y2 + capSize), map,
                    textures.cornerMidLeft, frameAlpha, frameAlpha, frameAlpha, getOpacity()
                )

                drawTextureQuad(
                    gl, x1 + capSize, (y1 - capSize), x2 - capSize, (y2 + capSize), map,
                    textures.cornerCenter, frameAlpha, frameAlpha, frameAlpha, getOpacity()
                )

                drawTextureQuad(
                    gl, x2 - capSize, (y1 - capSize), x2, (y2 + capSize), map,
                    textures.cornerMidRight, frameAlpha, frameAlpha, frameAlpha, getOpacity()
                )

                drawTextureQuad(
                    gl, x1, (y2 + capSize), x1 + capSize, y2, map,
                    textures.cornerBottomLeft, frameAlpha, frameAlpha, frameAlpha, getOpacity()
                )

                drawTextureQuad(
                    gl, x1 + capSize, (y2 + capSize), x2 - capSize, y2, map,
                    textures.cornerBottomCenter, frameAlpha, frameAlpha, frameAlpha, getOpacity()
                )

                drawTextureQuad(
                    gl, x2 - capSize, (y2 + capSize), x2, y2, map,
                    textures.cornerBottomRight, frameAlpha, frameAlpha, frameAlpha, getOpacity()
                )

            } else {

                // Disabled path: the same column logic as above, using the dim regions.
                if (x1 + capSize < fillEnd) {

                    drawTextureQuad(gl, x1, y1, x1 + capSize, (y1 - capSize), map,
                        textures.dimTop, fillRed, fillGreen, fillBlue, getOpacity())

                    drawTextureQuad(
                        gl, x1, (y1 - capSize), x1 + capSize, (y2 + capSize), map,
                        textures.dimCenter, fillRed, fillGreen, fillBlue, getOpacity()
                    )

                    drawTextureQuad(
                        gl, x1, (y2 + capSize), x1 + capSize, y2, map,
                        textures.dimBottom, fillRed, fillGreen, fillBlue, getOpacity()
                    )

                } else {

                    // The cut taken from dimTop.width is reused for dimCenter and dimBottom.
                    val cut = (((fillEnd - x1)
                                        * textures.dimTop.width)
                                        / capSize).toInt()
                    drawTextureRectQuad(
                        gl, x1, y1, fillEnd,
                        (y1 - capSize), map, textures.dimTop.x,
                        textures.dimTop.y, cut,
                        textures.dimTop.height,
                        fillRed, fillGreen, fillBlue, getOpacity()
                    )

                    drawTextureRectQuad(
                        gl, x1, (y1 - capSize),
                        fillEnd, (y2 + capSize), map,
                        textures.dimCenter.x, textures.dimCenter.y,
                        cut,
                        textures.dimCenter.height, fillRed, fillGreen, fillBlue, getOpacity()
                    )

                    drawTextureRectQuad(
                        gl, x1, (y2 + capSize),
                        fillEnd, y2,
                        map, textures.dimBottom.x,
                        textures.dimBottom.y,
                        cut,
                        textures.dimBottom.height,
                        fillRed, fillGreen, fillBlue, getOpacity()
                    )

                    drawTextureRectQuad(
                        gl, fillEnd, y1,
                        x1 + capSize, (y1 - capSize),
                        map, textures.dimTop.x + cut,
                        textures.dimTop.y,
                        textures.dimTop.width - cut,
                        textures.dimTop.height, emptyRed, emptyGreen, emptyBlue, getOpacity()
                    )

                    drawTextureRectQuad(
                        gl, fillEnd, (y1 - capSize),
                        x1 + capSize, (y2 + capSize),
                        map, textures.dimCenter.x + cut,
                        textures.dimCenter.y,
                        textures.dimCenter.width - cut,
                        textures.dimCenter.height, emptyRed, emptyGreen, emptyBlue, getOpacity()
                    )

                    drawTextureRectQuad(
                        gl, fillEnd, (y2 + capSize),
                        x1 + capSize, y2,
                        map, textures.dimBottom.x + cut,
                        textures.dimBottom.y,
                        textures.dimBottom.width - cut,
                        textures.dimBottom.height, emptyRed, emptyGreen, emptyBlue, getOpacity()
                    )

                }
                // Middle column for the dim regions: all empty, all filled, or split at fillEnd,
                // matching the enabled branch.
                if (fillEnd < x1 + capSize) {

                    drawTextureQuad(gl, x1 + capSize, y1, x2 - capSize,
                        (y1 - capSize), map,
                        textures.dimMidTop, emptyRed, emptyGreen, emptyBlue, getOpacity())

                    drawTextureQuad(
                        gl, x1 + capSize, (y1 - capSize),
                        x2 - capSize, (y2 + capSize), map,
                        textures.dimMidCenter,
                        emptyRed, emptyGreen, emptyBlue, getOpacity()
                    )

                    drawTextureQuad(
                        gl, x1 + capSize, (y2 + capSize),
                        x2 - capSize, y2, map,
                        textures.dimMidBottom, emptyRed, emptyGreen, emptyBlue, getOpacity()
                    )

                } else if (x2 - capSize < fillEnd) {

                    drawTextureQuad(
                        gl, x1 + capSize, y1,
                        x2 - capSize, (y1 - capSize),
                        map, textures.dimMidTop, fillRed,
                        fillGreen, fillBlue, getOpacity()
                    )

                    drawTextureQuad(
                        gl, x1 + capSize,
                        (y1 - capSize), x2 - capSize,
                        (y2 + capSize), map,
                        textures.dimMidCenter, fillRed, fillGreen,
                        fillBlue, getOpacity()
                    )

                    drawTextureQuad(
                        gl, x1 + capSize, (y2 + capSize),
                        x2 - capSize, y2,
                        map, textures.dimMidBottom, fillRed,
                        fillGreen, fillBlue, getOpacity()
                    )

                } else {

                    drawTextureQuad(gl, x1 + capSize, y1, fillEnd,
                        (y1 - capSize), map, textures.dimMidTop, fillRed,
                        fillGreen, fillBlue, getOpacity())

                    drawTextureQuad(
                        gl, x1 + capSize, (y1 - capSize), fillEnd,
                        (y2 + capSize), map, textures.dimMidCenter, fillRed,
                        fillGreen, fillBlue, getOpacity()
                    )

                    drawTextureQuad(
                        gl, x1 + capSize, (y2 + capSize), fillEnd, y2,
                        map, textures.dimMidBottom, fillRed,
                        fillGreen, fillBlue, getOpacity()
                    )

                    drawTextureQuad(
                        gl, fillEnd, y1, x2 - capSize,
                        (y1 - capSize), map, textures.dimMidTop,
                        emptyRed, emptyGreen, emptyBlue, getOpacity()
                    )

                    drawTextureQuad(
                        gl, fillEnd,
                        (y1 - capSize),
                        x2 - capSize, (y2 + capSize),
                        map, textures.dimMidCenter,
                        emptyRed, emptyGreen, emptyBlue, getOpacity()
                    )

                    drawTextureQuad(
                        gl, fillEnd,
                        (y2 + capSize),
                        x2 - capSize,
                        y2, map,
                        textures.dimMidBottom,
                        emptyRed, emptyGreen, emptyBlue, getOpacity()
                    )

                }

                // Tests >= where the enabled branch tests <, so the order of the branches is
                // swapped but the split point is the same.
                if (fillEnd >= x2 - capSize) {

                    val cut = (((fillEnd - (x2
                                - capSize))
                                        * textures.dimEndTop.width)
                                        / capSize).toInt()
                    drawTextureRectQuad(
                        gl, x2 - capSize, y1, fillEnd,
                        (y1 - capSize), map,
                        textures.dimEndTop.x,
                        textures.dimEndTop.y,
                        cut,
                        textures.dimEndTop.height,
                        fillRed, fillGreen, fillBlue, getOpacity()
                    )

                    drawTextureRectQuad(gl, x2 - capSize, (y1 - capSize), fillEnd,
                        (y2 + capSize), map, textures.dimEndCenter.x,
                        textures.dimEndCenter.y, cut,
                        textures.dimEndCenter.height, fillRed, fillGreen, fillBlue, getOpacity())

                    drawTextureRectQuad(gl, x2 - capSize, (y2 + capSize), fillEnd,
                        y2, map,
                        textures.dimEndBottom.x, textures.dimEndBottom.y,
                        cut, textures.dimEndBottom.height,
                        fillRed, fillGreen, fillBlue, getOpacity())

                    drawTextureRectQuad(gl, fillEnd, y1, x2, (y1 - capSize),
                        map, textures.dimEndTop.x + cut,
                        textures.dimEndTop.y, textures.dimEndTop.width - cut,
                        textures.dimEndTop.height, emptyRed, emptyGreen, emptyBlue, getOpacity())

                    drawTextureRectQuad(gl, fillEnd, (y1 - capSize), x2,
                        (y2 + capSize), map,
                        textures.dimEndCenter.x + cut,
                        textures.dimEndCenter.y,
                        textures.dimEndCenter.width - cut,
                        textures.dimEndCenter.height, emptyRed, emptyGreen, emptyBlue, getOpacity())

                    drawTextureRectQuad(gl, fillEnd, (y2 + capSize), x2, y2,
                        map, textures.dimEndBottom.x + cut,
                        textures.dimEndBottom.y, textures.dimEndBottom.width - cut,
                        textures.dimEndBottom.height, emptyRed, emptyGreen, emptyBlue, getOpacity())
                } else {
                    drawTextureQuad(gl, x2 - capSize, y1, x2, (y1 - capSize), map,
                        textures.dimEndTop, emptyRed, emptyGreen, emptyBlue, getOpacity())

                    drawTextureQuad(gl, x2 - capSize,
                        (y1 - capSize), x2, (y2 + capSize), map,
                        textures.dimEndCenter, emptyRed, emptyGreen, emptyBlue, getOpacity())

                    drawTextureQuad(gl, x2 - capSize, (y2 + capSize),
                        x2, y2, map,
                        textures.dimEndBottom, emptyRed, emptyGreen, emptyBlue, getOpacity())
                }

                // Unlike the enabled frame, the dim frame tint is fixed at full white and ignores
                // getAlpha(); only opacity fades it.
                drawTextureQuad(gl, x1, y1, x1 + capSize, (y1 - capSize), map,
                        textures.dimCornerTopLeft, 1f, 1f, 1f, getOpacity())

                drawTextureQuad(gl, x1 + capSize,
                        y1, x2 - capSize, (y1 - capSize), map,
                        textures.dimCornerTopCenter,
                        1f, 1f, 1f, getOpacity())

                drawTextureQuad(gl, x2 - capSize,
                        y1, x2, (y1 - capSize), map,
                        textures.dimCornerTopRight,
                        1f, 1f, 1f, getOpacity())

                drawTextureQuad(gl, x1,
                        (y1 - capSize), x1 + capSize, (y2 + capSize), map,
                        textures.dimCornerMidLeft,
                        1f, 1f, 1f, getOpacity())

                drawTextureQuad(gl, x1 + capSize,
                        (y1 - capSize), x2 - capSize,
                        (y2 + capSize), map,
                        textures.dimCornerCenter,
                        1f, 1f, 1f, getOpacity())

                drawTextureQuad(gl, x2 - capSize,
                        (y1 - capSize), x2, (y2 + capSize), map,
                        textures.dimCornerMidRight,
                        1f, 1f, 1f, getOpacity())

                drawTextureQuad(gl, x1,
                        (y2 + capSize), x1 + capSize, y2, map,
                        textures.dimCornerBottomLeft,
                        1f, 1f, 1f, getOpacity())

                drawTextureQuad(gl,
                    x1 + capSize,
                        (y2 + capSize), x2 - capSize, y2, map,
                        textures.dimCornerBottomCenter,
                        1f, 1f, 1f, getOpacity())

                drawTextureQuad(gl,
                    x2 - capSize,
                        (y2 + capSize), x2, y2, map,
                        textures.dimCornerBottomRight,
                        1f, 1f, 1f, getOpacity())

            }

        }

        // Text sits slightly above the bar's center, by 5/64 of capSize when enabled and 15/64
        // when disabled. Example: capSize 18 gives 1.41 or 4.22.
        val textY = ((capSize * (if (isEnabled) 5f else 15f)) / 64f) + getCenterY()
        // Text fades with both the element's alpha and the theme's alpha.
        val textAlpha = getAlpha() * currentTheme.alpha

        // The three hooks run after the bar, so text and icon draw over it; subclasses change
        // these hooks rather than the bar.
        drawLabel(gl, getCenterX(), textY, getHeight(), textAlpha, getOpacity())

        drawValue(gl, getCenterX(), textY, getHeight(), textAlpha, getOpacity())

        // map, the texture id, is passed as the color argument, and the base drawIcon forwards it
        // in the texture-id position of drawTextureRegionAt.
        drawIcon(gl, textY, x1, x2, getHeight(), map, textAlpha, getOpacity())

        // Blending is switched off unconditionally, whatever state it was in before drawBars.
        gl.glDisable(GL10.GL_BLEND)

    }

    /**
     * Only the title is marked dirty here; the percent text is refreshed through the progress
     * setter.
     */
    override fun updateLabel() {
        titleLabel.markDirty()
    }

    /**
     * Being final, this cannot be overridden, so the call in init always runs this version instead
     * of dispatching to a subclass whose fields are not yet initialized.
     */
    final override fun setPosition(x: Float, y: Float) {
        super.setPosition(x, y)
    }

    open fun drawIcon(
        gl: GL10, y: Float,
        x1: Float, x2: Float,
        h: Float,
        color: Int,
        alpha: Float,
        opacity: Float
    ) {

        // The arrow is 28 percent of the bar height; for example, a height of 100 gives size 28
        // and a position 33.6 in from the edge.
        val iconSize = h * 0.28f

        val textures = Textures.common

        // Left-to-right locales put arrowLeft near the right edge x2; right-to-left locales put
        // arrowRight near the left edge x1.
        val arrow = if ( LocaleDirection.isRtl() )
            textures.arrowRight else textures.arrowLeft

        val iconX = if ( LocaleDirection.isRtl() ) x1 + 1.2f * iconSize else x2 - 1.2f * iconSize

        TextRenderer.drawTextureRegionAt(
            gl, iconX, y, iconSize, iconSize,
            color, arrow, alpha, alpha, alpha, opacity)
    }

    open fun drawLabel(gl: GL10, x: Float, y: Float, height: Float, alpha: Float, opacity: Float) {
        // The two offsets combine to place the title at y + 0.18 * height.
        titleLabel.drawScaled(gl, x, (y - .02f * height) + .2f * height,
            1f, 1f, 0f, TextDirection.CENTER, alpha,
            alpha, alpha, opacity)
    }

    open fun drawValue(gl: GL10, x: Float, y: Float, height: Float, alpha: Float, opacity: Float) {

        // The percent text sits 0.2 heights below y. Green and blue are scaled to 0.9 and 0.8 of
        // red, which shifts the text toward red.
        percentLabel.drawScaled(gl, x, y - .2f * height,
            1f, 1f, 0f, TextDirection.CENTER, alpha, alpha * .9f,
            alpha * .8f, opacity)

    }

    companion object

}
