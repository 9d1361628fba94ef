/*
 * A TextButton that draws its icon through TextRenderer.drawTextureRegionAt, passing the stored
 * config of a VolumeSetting with the texture. setVolumeSetting swaps that config, and the next
 * draw uses it.
 */
package app.menu

import android.content.Context
import android.graphics.Typeface
import app.graphics.TextRenderer
import app.sound.VolumeSetting
import javax.microedition.khronos.opengles.GL10

class VolumeButton(
    context: Context,
    width: Int,
    height: Int,
    offsetX: Float,
    offsetY: Float,
    textSize: Int,
    typeface: Typeface,
    labelRes: Int,
    initialVolume: VolumeSetting,
) : TextButton(
    context,
    width,
    height,
    offsetX,
    offsetY,
    textSize,
    typeface,
    labelRes,
) {

    /**
     * Only the config is kept, not the VolumeSetting itself.
     */
    private var volumeLevel = initialVolume.config

    override fun drawTextures(
        gl: GL10,
        x: Float,
        y: Float,
        size: Float,
        offset: Float,
        scale: Float,
    ) {
        // Width is textureScale × size × edgeScale and height is size × edgeScale; scale goes to
        // all three colour channels and alpha is tintAlpha × opacity.
        TextRenderer.drawTextureRegionAt(
            gl,
            x,
            y + offset,
            textureScale * size * edgeScale,
            size * edgeScale,
            getTexture(0),
            volumeLevel,
            scale,
            scale,
            scale,
            tintAlpha * opacity,
        )
    }

    fun setVolumeSetting(value: VolumeSetting) {
        this.volumeLevel = value.config
    }
}
