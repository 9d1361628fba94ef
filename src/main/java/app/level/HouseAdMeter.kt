/*
 * Shows a level meter that always reads 100 percent. Any value written to progress is discarded
 * and only restarts the animation, so the base drawBars always draws a full bar in its top color
 * band. It draws a centered house icon in place of the arrow, moves the title down and draws no
 * percentage text.
 */
package app.level

import android.content.Context
import android.graphics.Typeface
import app.graphics.TextRenderer
import app.atlas.Textures
import javax.microedition.khronos.opengles.GL10

class HouseAdMeter(
    context: Context, typeface: Typeface, width: Float, y: Float
) : LevelMeter(context, typeface, width, y, LevelKind.HOUSE_AD) {

    private var fixedProgress: Float = 100f

    override var progress: Float
        get() = fixedProgress
        set(value) {
            // Not calling super skips the base setter, so the base percent label text is never
            // updated here.
            fixedProgress = 100f
            startAnimation(.2f)
        }

    override fun drawIcon(
        gl: GL10, y: Float, x1: Float, x2: Float, h: Float,
        color: Int, alpha: Float, opacity: Float
    ) {

        // The icon is centered between x1 and x2 and raised by 0.4 icon sizes; the color argument
        // is ignored in favor of textures.textureId.
        val iconSize = h * 0.38f
        val textures = Textures.common
        TextRenderer.drawTextureRegionAt(
            gl, (x1 + x2) / 2f, y + 0.4f * iconSize,
            iconSize, iconSize, textures.textureId, textures.houseIcon,
            alpha, alpha, alpha, opacity)
    }

    /**
     * Net title y is y - 0.4h here plus 0.18h in the base, so y - 0.22h.
     */
    override fun drawLabel(gl: GL10, x: Float, y: Float, height: Float, alpha: Float, opacity: Float) =
        super.drawLabel(gl, x, y -
                .2f * height * 2,
        height, alpha, opacity)

    override fun drawValue(
        gl: GL10, x: Float, y: Float, height: Float, alpha: Float, opacity: Float) {

        // nothing to do
    }

}
