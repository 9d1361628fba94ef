/*
 * Draws a spinning loading wheel centred on the screen, with a radius of a seventh of the shorter
 * side, tinted by the colour held in color. Each drawScene call advances a frame counter that sets
 * the rotation angle. setRadius overrides the size.
 */
package app.screen

import android.content.Context
import app.atlas.Textures
import app.color.ColorValues
import app.graphics.TextRenderer
import app.animation.ScaleSettings
import graphics.sprites.FramePanel
import javax.microedition.khronos.opengles.GL10

class LoadingScreen(context: Context, screenWidth: Int, screenHeight: Int) : FramePanel(context, screenWidth, screenHeight, 1f, 1f, 1f, Textures.loadingWheel) {
    /**
     * Counts drawn frames and is never reset.
     */
    private var frame: Int = 0
    private val color: ColorValues = ColorValues()
    private var centerX: Float = 0f
    private var centerY: Float = 0f
    private var radius: Float = 0f

    init {
        centerX = screenWidth / 2f
        centerY = screenHeight / 2f
        radius = if (screenWidth < screenHeight) screenWidth / 7f else screenHeight / 7f

        alpha = 0.5f
        setColor(-0x1000000)
        setInteractionLocked(false)
    }

    override fun drawScene(gl: GL10) {
        gl.glEnable(GL10.GL_BLEND)
        gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA)
        // Each frame adds 8/frameRate to the angle; at a frameRate of 60 that is about 0.133 per
        // frame, or 8 per 60 frames.
        val angle: Float = ++frame * 8 / ScaleSettings.state.frameRate.toFloat()
        TextRenderer.drawTexturedQuad(gl, centerX, centerY, radius, radius, angle,
                Textures.loadingWheel.textureId, 0f, 0f, 1f, 1f,
                red, green, blue, opacity)
        gl.glDisable(GL10.GL_BLEND)
    }

    val red: Float
        get() = color.red
    val green: Float
        get() = color.green
    val blue: Float
        get() = color.blue

    /**
     * Passes the int straight to setArgb.
     */
    fun setAlpha(alpha: Int) {
        color.setArgb(alpha)
    }

    fun setRadius(newRadius: Float) {
        radius = newRadius
    }
}
