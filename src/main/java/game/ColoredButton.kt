/*
 * Draws a button icon tinted by a chosen ButtonColor, and swaps to the current digit highlight
 * color while pressed. setColor stores the tint channels and a flag. drawButtonContent reads them
 * on every draw, so a tint holds until the next setColor call.
 */
package game

import android.content.Context
import app.graphics.TextRenderer
import sudoku.DigitColor
import ranges.MathUtil
import javax.microedition.khronos.opengles.GL10

class ColoredButton(
    context: Context,
    zOrder: Int,
    wrapper: Int,
    x: Float,
    y: Float,
    width: Float,
    height: Float,
    gameButtonPict: GameButtonPict,
) :
    GameButton(context, zOrder, wrapper, x, y, width, height, gameButtonPict) {
    /**
     * Tint channels start at 1 and colorEnabled starts false, so before any setColor call an
     * enabled button draws at plain opacity and can show the pressed highlight.
     */
    private var tintR = 1f
    private var tintG = 1f
    private var tintB = 1f
    private var colorEnabled = false

    /**
     * isColored becomes colorEnabled. WHITE is the only entry where it is false, so only WHITE
     * keeps the pressed highlight active.
     */
    enum class ButtonColor(val red: Float, val green: Float, val blue: Float, val isColored: Boolean) {
        TRANSPARENT(
            1f, 1f, 1f,
            true
        ),
        WHITE(1f, 1f, 1f, false), RED(
            220.0f / 255.0f,
            6.0f / 255.0f,
            6.0f / 255.0f,
            true
        ),
        GRAY(
            0.4f, 0.4f, 0.4f,
            true
        );
    }

    override fun drawButtonContent(gl: GL10, centerX: Float, centerY: Float, width: Float, height: Float, opacity: Float) {
        // Enabled buttons scale opacity by the tint: RED at opacity 1 gives r about 0.86 and g, b
        // about 0.02. Disabled buttons ignore the tint and draw gray at the opacity level.
        var r = if (isEnabled()) opacity * tintR else opacity
        var g = if (isEnabled()) opacity * tintG else opacity
        var b = if (isEnabled()) opacity * tintB else opacity
        if ((pressed || isPressed()) && gameButtonPict.isHighlightable && !colorEnabled) {
            r = DigitColor.current.lightRed
            g = DigitColor.current.lightGreen
            b = DigitColor.current.lightBlue
        }
        // The icon is square, at 70% of the shorter side; its alpha comes from getOpacity(), not
        // the opacity argument.
        val iconSize = MathUtil.minSide(width, height) * 0.7f
        TextRenderer.drawer.drawTextureRegionAt(
            gl,
            centerX, centerY, iconSize, iconSize,
            gameButtonPict.bitmapRes.textureId,
            gameButtonPict.texture,
            r, g, b, getOpacity()
        )
    }

    fun setColor(numColor: ButtonColor) {
        tintR = numColor.red
        tintG = numColor.green
        tintB = numColor.blue
        colorEnabled = numColor.isColored
    }
}
