/*
 * Draws plain text through TextRenderer along two paths. draw goes through drawStyled, which takes
 * a rotation. drawScaled and drawAtDefaultScale go through drawPlain, which has no rotation and
 * uses the aligned renderer call. Each path returns false without rendering while isVisible is
 * off, and otherwise returns whatever the renderer returns.
 */
package app.text

import android.graphics.Typeface
import app.graphics.TextRenderer
import javax.microedition.khronos.opengles.GL10

abstract class PlainTextModel(
    string: String,
    size: Float,
    typeface: Typeface?,
) : TextModel(string, size, typeface) {

    /**
     * Here the model is passed after the rotation, while drawPlain passes it after the scales; the
     * two renderer calls take their arguments in different orders.
     */
    private fun drawStyled(
        gl: GL10,
        centerX: Float,
        centerY: Float,
        scaleX: Float,
        scaleY: Float,
        rotationDegrees: Float,
        letterSpacing: Float,
        horizontalAlign: TextDirection,
        u1: Float,
        v1: Float,
        u2: Float,
        v2: Float,
    ): Boolean = if (isVisible) TextRenderer.drawUglText(
        gl, centerX, centerY, scaleX, scaleY, rotationDegrees, this, letterSpacing, horizontalAlign, u1 , v1, u2, v2
    ) else false

    /**
     * Has no rotation parameter, so callers that need rotation must use draw.
     */
    private fun drawPlain(
        gl: GL10,
        centerX: Float,
        centerY: Float,
        scaleX: Float,
        scaleY: Float,
        letterSpacing: Float,
        horizontalAlign: TextDirection,
        u1: Float,
        v1: Float,
        u2: Float,
        v2: Float,
    ): Boolean = if (isVisible) TextRenderer.drawUglTextAligned(
        gl, centerX, centerY, scaleX, scaleY, this, letterSpacing, horizontalAlign, u1 , v1, u2, v2
    ) else false

    open fun draw(
        gl: GL10,
        centerX: Float,
        centerY: Float,
        scaleX: Float,
        scaleY: Float,
        rotationDegrees: Float,
        letterSpacing: Float,
        horizonZero: TextDirection,
        u1: Float,
        v1: Float,
        u2: Float,
        v2: Float,
    ): Boolean = drawStyled(
        gl, centerX, centerY, scaleX, scaleY, rotationDegrees, letterSpacing, horizonZero, u1 , v1, u2, v2
    )

    open fun drawScaled(
        gl: GL10,
        centerX: Float,
        centerY: Float,
        scaleX: Float,
        scaleY: Float,
        letterSpacing: Float,
        horizonZero: TextDirection,
        u1: Float,
        v1: Float,
        u2: Float,
        v2: Float,
    ): Boolean = drawPlain(
        gl, centerX, centerY, scaleX, scaleY, letterSpacing, horizonZero, u1 , v1, u2, v2
    )

    /**
     * Identical to drawScaled with both scales at 1: drawAtDefaultScale(gl, x, y, s, d, ...)
     * equals drawScaled(gl, x, y, 1f, 1f, s, d, ...).
     */
    open fun drawAtDefaultScale(
        gl: GL10,
        centerX: Float,
        centerY: Float,
        letterSpacing: Float,
        horizonZero: TextDirection,
        u1: Float,
        v1: Float,
        u2: Float,
        v2: Float,
    ): Boolean = drawPlain(
        gl, centerX, centerY, 1f, 1f, letterSpacing, horizonZero, u1, v1, u2, v2
    )
}
