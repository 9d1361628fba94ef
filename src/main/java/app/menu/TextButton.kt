/*
 * An icon button that also draws a localized text label centred below its icon, coloured with the
 * icon's tint so the two change together.
 */
package app.menu

import android.content.Context
import android.graphics.Typeface
import app.graphics.TextRenderer
import app.text.PlainTextAlt
import app.text.TextDirection
import app.texture.TextureRegion
import app.ui.TexturedIcon
import javax.microedition.khronos.opengles.GL10

open class TextButton(
    context: Context,
    width: Int,
    height: Int,
    offsetX: Float,
    offsetY: Float,
    textSize: Int,
    typeface: Typeface,
    labelRes: Int,
    vararg frames: TextureRegion,
) : TexturedIcon(
    context,
    width,
    height,
    offsetX,
    offsetY,
    textSize.toFloat(),
    0.68f,
    *frames,
) {

    /**
     * The font size is the one TextRenderer measures for a height of textSize × 0.28, e.g. a
     * height of 28 for textSize 100.
     */
    private val label = PlainTextAlt(
        getString2(labelRes),
        TextRenderer.measureFontSizeForHeight(typeface, textSize * 0.28f),
        typeface,
    )

    override fun drawOverlay(
        gl: GL10,
        x: Float,
        y: Float,
        size: Float,
        offset: Float,
        scale: Float,
    ) {
        // The label sits 0.76 × size below y + offset. Red, green and blue are the tint channels
        // times scale, and alpha is tint alpha times opacity, so the text dims and fades with the
        // icon.
        label.drawAtDefaultScale(
            gl,
            x,
            y + offset - 0.76f * size,
            0f,
            TextDirection.CENTER,
            u1 = getTintRed() * scale,
            v1 = getTintGreen() * scale,
            u2 = getTintBlue() * scale,
            v2 = getTintAlpha() * getOpacity(),
        )
    }
}
