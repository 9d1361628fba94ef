/*
 * Text model that also carries a line breaker, an alignment and offsets, and draws itself through
 * TextRenderer. Both public draw calls go through one visibility check. It returns false without
 * rendering when isVisible is off, and otherwise returns the renderer's result. drawAtDefaultScale
 * differs from draw only in fixing both scales at 1.
 */
package app.text

import android.graphics.Typeface
import app.graphics.TextRenderer
import app.text2.LineBreakerBase
import javax.microedition.khronos.opengles.GL10

abstract class LanguageTextModel(
    string: String,
    size: Float,
    typeface: Typeface?,
    val language: LineBreakerBase,
    val align: HorizontalAlign,
    var offsetX: Float,
    val offsetY: Float,
) : TextModel(string, size, typeface) {

    /**
     * Keeps the renderer's argument order in one place: the model itself goes after the scales and
     * before rotation, both alignments and the four u/v values.
     */
    private fun drawIfVisible(
        gl: GL10,
        centerX: Float,
        centerY: Float,
        scaleX: Float,
        scaleY: Float,
        rotationDegrees: Float,
        horizontalAlign: TextDirection,
        verticalAlign: VerticalPosition,
        u1: Float,
        v1: Float,
        u2: Float,
        v2: Float,
    ): Boolean = if (isVisible) TextRenderer.drawUglAlbumText(
        gl, centerX, centerY, scaleX, scaleY, this, rotationDegrees, horizontalAlign, verticalAlign, u1 , v1, u2, v2
    ) else false

    open fun draw(
        gl: GL10,
        centerX: Float,
        centerY: Float,
        scaleX: Float,
        scaleY: Float,
        rotationDegrees: Float,
        horizonZero: TextDirection,
        verticalZero: VerticalPosition,
        u1: Float,
        v1: Float,
        u2: Float,
        v2: Float,
    ): Boolean = drawIfVisible(
        gl, centerX, centerY, scaleX, scaleY, rotationDegrees, horizonZero, verticalZero, u1 , v1, u2, v2
    )

    /**
     * Same as draw with scaleX and scaleY of 1.
     */
    open fun drawAtDefaultScale(
        gl: GL10,
        centerX: Float,
        centerY: Float,
        rotationDegrees: Float,
        horizonZero: TextDirection,
        verticalZero: VerticalPosition,
        u1: Float,
        v1: Float,
        u2: Float,
        v2: Float,
    ): Boolean = drawIfVisible(
        gl, centerX, centerY, 1f, 1f, rotationDegrees, horizonZero, verticalZero, u1, v1, u2, v2
    )
}
