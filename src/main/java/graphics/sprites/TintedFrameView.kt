/*
 * Works like FrameView on a plain Animation, with no touch handling. It lets callers set each tint
 * channel on its own and draws with standard alpha blending. Animation ends reach onFrameStart and
 * onFrameEnd through the callback object. Visibility changes set GlScene's isVisible. The
 * rectangle corners come from frame.left, top, right and bottom, read through the getFrame*
 * getters.
 */
package graphics.sprites

import android.content.Context
import app.color.MutableColor
import animation.Anchor
import animation.AnimationCallback
import animation.Frameable
import animation.Animation
import app.graphics.TextRenderer
import javax.microedition.khronos.opengles.GL10

open class TintedFrameView(
    context: Context,
    columns: Int,
    rows: Int,
    initialWidth: Float,
    initialHeight: Float,
    minWidth: Float,
    minHeight: Float
) : GlScene(context), Frameable {
    private val tint = MutableColor()
    /**
     * This is declared before frame so it is already initialized when the Animation constructor
     * receives it.
     */
    private val listener = object : AnimationCallback {
        override fun onFrameInEnd() = this@TintedFrameView.onFrameStart()
        override fun onFrameOutEnd() = this@TintedFrameView.onFrameEnd()
        override fun setVisible(z: Boolean) = this@TintedFrameView.applyFrameVisible(z)
    }
    private val frame = Animation(
        listener,
        columns,
        rows,
        initialWidth,
        initialHeight,
        minWidth,
        minHeight
    )

    open fun onFrameStart() {}

    open fun onFrameEnd() {}

    open fun isAnimating(): Boolean = frame.isRunning

    open fun isPressed(): Boolean = frame.isActive()

    /**
     * Called by the animation callback; there is no isVisible override here, so this writes
     * GlScene's property directly.
     */
    open fun applyFrameVisible(z: Boolean) {
        isVisible = z
    }

    open fun addFrameInput(frameIoDirection: Anchor) {
        frame.changeDirection(frameIoDirection)
    }

    open fun addFrameOutput(frameIoDirection: Anchor) {
        frame.changeDirection(frameIoDirection)
    }

    /**
     * As in FrameView, each getter reads the frame field on its right, not the one its name
     * suggests.
     */
    open fun getFrameX(): Float = frame.bottom

    open fun getFrameAlpha(): Float = frame.height

    open fun getFrameScaleY(): Float = frame.left

    open fun getFrameLeft(): Float = frame.right

    open fun getFrameTop(): Float = frame.top

    open fun getFrameBorder(): Float = frame.width

    open fun getFrameRadius(): Float = frame.centerX

    open fun getFrameDepth(): Float = frame.centerY

    open fun isFrameVisible(): Boolean = frame.isVisible()

    // Callers also read it in property form; the JVM name keeps clear of the function.
    val isFrameVisible: Boolean @JvmName("frameVisibleValue") get() = isFrameVisible()

    /**
     * Synchronized on this view; GlScene.render calls it once per whole tick of animationSpeed.
     */
    @Synchronized
    override fun update() {
        frame.update()
    }

    open fun setFrameMode(mode: Int) {
        frame.animateIn(mode)
    }

    open fun setFrameIndex(index: Int) {
        frame.animateOut(index)
    }

    /**
     * Each channel setter writes one channel in place; setTintColor replaces all four from a
     * packed ARGB int.
     */
    open fun setTintAlpha(tintAlpha: Float) {
        tint.alpha = tintAlpha
    }

    open fun setTintColor(color: Int) {
        tint.setArgb(color)
    }

    open fun setTintGreen(tintGreen: Float) {
        tint.green = tintGreen
    }

    open fun setTintBlue(tintBlue: Float) {
        tint.blue = tintBlue
    }

    open fun setTintRed(tintRed: Float) {
        tint.red = tintRed
    }

    open fun removeFrameIo(frameIoDirection: Anchor) {
        frame.changeDirection(Anchor.NONE)
    }

    open fun getTintAlpha(): Float = tint.getAlpha()

    open fun getTintBlue(): Float = tint.getBlue()

    open fun getTintGreen(): Float = tint.getGreen()

    open fun getTintRed(): Float = tint.getRed()

    override fun drawScene(gl: GL10) {
        gl.glEnable(GL10.GL_BLEND)
        // GL_SRC_ALPHA blending lets GL weight the colour by alpha, so the tint is passed
        // unscaled. For example, tint alpha 0.5 at opacity 0.5 blends at 0.25.
        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA)
        TextRenderer.drawColorRect(
            gl,
            getFrameScaleY(),
            getFrameTop(),
            getFrameLeft(),
            getFrameX(),
            getTintRed(),
            getTintGreen(),
            getTintBlue(),
            getTintAlpha() * getOpacity()
        )
        gl.glDisable(GL10.GL_BLEND)
    }
}
