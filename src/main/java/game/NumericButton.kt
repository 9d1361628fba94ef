/*
 * Draws an assist-tool button: its icon and, while enabled, a badge near the icon's corner. The
 * badge shows the remaining use count, a plus sign when none are left, or an infinity sign. Its
 * content is chosen on each draw from AssistType limits, unless setInfiniteMode has fixed it to
 * infinity. Subclasses add to the badge through drawUnderlay, painted beneath the badge content,
 * and drawOverlay, painted last at the button center.
 */
package game

import android.content.Context
import app.atlas.Textures
import app.core.App
import app.font.FontFamily
import app.graphics.TextRenderer
import app.property.AssistType
import game.GameButtonPict.ItemKind
import javax.microedition.khronos.opengles.GL10
import ranges.MathUtil

open class NumericButton(
    context: Context,
    zOrder: Int,
    wrapper: Int,
    x: Float,
    y: Float,
    width: Float,
    height: Float,
    gameButtonPict: GameButtonPict,
    _numericType: FontFamily
) : GameButton(context, zOrder, wrapper, x, y, width, height, gameButtonPict) {
    private val fontFamily: FontFamily = _numericType

    open fun drawUnderlay(gl: GL10, centerX: Float, centerY: Float, width: Float, opacity: Float) {}
    open fun drawOverlay(gl: GL10, centerX: Float, centerY: Float, size: Float, opacity: Float) {}

    /**
     * Recomputed on every enabled draw unless it is INFINITY, which only setInfiniteMode can
     * clear.
     */
    private var markerMode = MarkerMode.NUMERIC

    private enum class MarkerMode {
        NUMERIC, PLUS, INFINITY
    }

    override fun drawButtonContent(gl: GL10, centerX: Float, centerY: Float, width: Float, height: Float, opacity: Float) {
        // Pressing forces full brightness whatever opacity is passed in. r also tints the badge
        // and its contents below.
        var r = opacity
        val iconSize = MathUtil.minSide(width, height)
        if (isPressed()) {
            r = 1f
        }
        var cy1 = centerY
        // The CHECK_MISTAKE icon is shifted by 5% of the icon size on the y axis; every other kind
        // stays centered.
        cy1 += if (gameButtonPict.itemKind == ItemKind.CHECK_MISTAKE) -iconSize * 0.05f else 0f
        TextRenderer.drawer.drawTextureRegionAt(
            gl,
            centerX, cy1, iconSize * 0.75f, iconSize * 0.75f,
            gameButtonPict.bitmapRes.textureId,
            gameButtonPict.texture,
            r, r, r, getOpacity()
        )

        if (isEnabled()) {
            var number = 0
            // Each listed kind shows its AssistType limit; a limit of zero or less switches to the
            // plus sign with number 0. Kinds not listed, such as NOT_ITEM, stay NUMERIC with
            // number 0.
            if (markerMode != MarkerMode.INFINITY) {
                markerMode = MarkerMode.NUMERIC
                when (gameButtonPict.itemKind) {
                    ItemKind.AUTO_PENCILMARK -> {
                        // A disabled auto-note setting adds 1 to the limit. A limit of 0 therefore
                        // shows 1 with auto notes off, but the plus sign with them on.
                        number = AssistType.AUTO_PENCILMARK.limit
                            .plus(if (App.getInstance().diContainer.isAutoNoteEnabled) 0 else 1)
                        if (number <= 0) {
                            markerMode = MarkerMode.PLUS
                            number = 0
                        }
                    }
                    ItemKind.TECHNIQUE_HINT -> {
                        number = AssistType.TECHNIQUE_HINT.limit
                        if (number <= 0) {
                            markerMode = MarkerMode.PLUS
                            number = 0
                        }
                    }
                    ItemKind.CHECK_MISTAKE -> {
                        number = AssistType.CHECK_MISTAKE.limit
                        if (number <= 0) {
                            markerMode = MarkerMode.PLUS
                            number = 0
                        }
                    }
                    ItemKind.MARKER_OFF, ItemKind.MARKER_LEVEL1, ItemKind.MARKER_LEVEL2, ItemKind.MARKER_PAUSE -> {
                        number = AssistType.MARKER.limit
                        if (number <= 0) {
                            markerMode = MarkerMode.PLUS
                            number = 0
                        }
                    }
                    else -> {
                    }
                }
            }
            // The badge is half the icon size and is centered 30% of the icon size from the button
            // center on both axes. The glyph inside it is 60% of the badge.
            val numberCircleSize = iconSize * 0.5f
            val fontSize = numberCircleSize * 0.6f
            val iconX = centerX - iconSize * 0.3f
            val iconY = centerY + iconSize * 0.3f

            TextRenderer.drawer.drawTextureRegionAt(
                gl, iconX, iconY, numberCircleSize, numberCircleSize,
                Textures.common.textureId,
                Textures.common.rewardBadge(),
                r, r, r, getOpacity()
            )
            // The underlay gets the brightness r as its opacity, so marker arcs also brighten
            // while the button is pressed.
            drawUnderlay(gl, iconX, iconY, numberCircleSize, r)
            when (markerMode) {
                MarkerMode.NUMERIC -> {
                    // Digits are tinted at a tenth of r, so they stay dark even at full
                    // brightness.
                    val numberAlpha = 0.1f * r
                    TextRenderer.drawer.drawNumericInt(
                        gl, iconX, iconY,
                        fontSize, fontSize,
                        fontFamily.smallStyle,
                        number, -0.45f, true,
                        TextRenderer.NumberAlign.CENTER, false,
                        numberAlpha, numberAlpha, numberAlpha, getOpacity()
                    )
                }
                MarkerMode.PLUS -> {
                    // The plus sign is tinted green by scaling r per channel; the infinity sign
                    // below uses a purple mix the same way.
                    TextRenderer.drawer.drawTextureRegionAt(
                        gl,
                        iconX, iconY,
                        fontSize, fontSize,
                        Textures.common.textureId,
                        Textures.common.plusRegion,
                        r * 0.0f, r * 0.5f, r * 0.2f, getOpacity()
                    )
                }
                MarkerMode.INFINITY -> {
                    TextRenderer.drawer.drawTextureRegionAt(
                        gl, iconX, iconY,
                        fontSize, fontSize,
                        Textures.common.textureId,
                        Textures.common.infinityRegion,
                        r * 0.9f, r * 0.2f, r * 0.9f, getOpacity()
                    )
                }
            }
            // Unlike the underlay, the overlay gets the original opacity and the full icon size at
            // the button center.
            drawOverlay(gl, centerX, centerY, iconSize, opacity)
        }
    }

    /**
     * true locks the badge to the infinity sign; false lets the next draw recompute it from the
     * limits.
     */
    fun setInfiniteMode(infinite: Boolean) {
        markerMode = if (infinite) MarkerMode.INFINITY else MarkerMode.NUMERIC
    }
}
