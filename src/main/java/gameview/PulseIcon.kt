/*
 * Draws a two-layer icon, a back and a front region from Textures.common, whose layers bob in
 * opposite directions on a cosine cycle while the icon is not pressed. Both layers are tinted by
 * the frame's x scale, its zoom and the theme alpha. When GlScene.isDefaultEnabled() is true, the
 * inverted regions are used and the back layer gets a shadow shift. The cycle speed is divided by
 * ScaleSettings' scale and refreshed every 20 frames and on updatePulse.
 */
package gameview

import android.content.Context
import app.atlas.Textures
import app.core.ThemeColor
import app.graphics.TextRenderer
import app.animation.ScaleSettings
import graphics.sprites.GlScene
import graphics.sprites.TexturedFrameView
import javax.microedition.khronos.opengles.GL10
import kotlin.math.cos

class PulseIcon(
    context: Context,
    width: Int,
    height: Int,
    x: Float,
    y: Float,
    baseRadius: Float,
) : TexturedFrameView(context, width, height, x, y, baseRadius, baseRadius, Textures.common) {
    private var pulseSpeed = 0.06f
    private var offset = 0.0f
    private var frame = 0

    override fun drawScene(gl: GL10) {
        gl.glEnable(GL10.GL_BLEND)
        // Premultiplied-alpha blending: the source colour is added unscaled and the destination is
        // scaled by one minus the source alpha; it is disabled again after drawing.
        gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA)

        val glowAlpha = getFrameScaleX() * getFrameZoom() * ThemeColor.getCurrentTheme().alpha

        if (!isPressed() && isFrameReady()) {
            // Because cos lies in -1..1, offset stays between 1.2 and 3.2 times
            // 0.03*getFrameAlpha(); for example, 200 gives 7.2 to 19.2.
            offset = (cos((frame * pulseSpeed).toDouble()) + 1 + 1.2f).toFloat() * getFrameAlpha() * 0.03f
            frame++
            if (frame % 20 == 0) updatePulse()
        }

        // The shadow shift is -30/320 of getFrameAlpha(), applied to the back layer's y and,
        // negated, to its x.
        val shadowOffset = getFrameAlpha() * -30.0f / 320.0f
        val dx2 = getFrameSpacing() + offset + if (GlScene.isDefaultEnabled()) -shadowOffset else 0.0f
        val texLeft = if (GlScene.isDefaultEnabled()) Textures.common.pulseBackInverted() else Textures.common.pulseBack()
        val texRight = if (GlScene.isDefaultEnabled()) Textures.common.pulseFrontInverted() else Textures.common.pulseFront()

        TextRenderer.drawer.drawTextureRegionAt(
            gl, dx2, getFrameDepth() + shadowOffset - offset,
            getFrameBorder(), getFrameAlpha(),
            Textures.common.textureId, texLeft,
            glowAlpha, glowAlpha, glowAlpha, opacity
        )
        TextRenderer.drawer.drawTextureRegionAt(
            gl, getFrameSpacing(), getFrameDepth() + offset,
            getFrameBorder(), getFrameAlpha(),
            Textures.common.textureId, texRight,
            glowAlpha, glowAlpha, glowAlpha, opacity
        )
        gl.glDisable(GL10.GL_BLEND)
    }

    fun updatePulse() {
        pulseSpeed = 0.06f / ScaleSettings.state.scale
    }

    companion object
}
