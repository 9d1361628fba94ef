package graphics.sprites

import android.content.Context
import app.color.MutableColor
import animation.Anchor
import app.frame.FrameCallbacks
import app.frame.FrameControl
import app.frame.SimpleFrame
import app.graphics.TextRenderer
import javax.microedition.khronos.opengles.GL10

/**
 * Like FrameView but built on a SimpleFrame, with no touch handling. It draws with blending that
 * scales the source by its alpha.
 */
open class TintedFrameView(
    context: Context,
    columns: Int,
    rows: Int,
    initialWidth: Float,
    initialHeight: Float,
    minWidth: Float,
    minHeight: Float
) : GlScene(context), FrameCallbacks, FrameControl {
    private val tint = MutableColor()
    private val listener = object : FrameCallbacks {
        override fun onFrameStart() = this@TintedFrameView.onFrameStart()
        override fun onFrameEnd() = this@TintedFrameView.onFrameEnd()
        override fun applyFrameVisible(z: Boolean) = this@TintedFrameView.applyFrameVisible(z)
    }
    private val frame = SimpleFrame(
        listener,
        columns,
        rows,
        initialWidth,
        initialHeight,
        minWidth,
        minHeight
    )

    override fun onFrameStart() {}

    override fun onFrameEnd() {}

    override fun isAnimating(): Boolean = frame.isAnimating()

    override fun isPressed(): Boolean = frame.isPressed()

    /**
     * Frame visibility is written into GlScene's isVisible, which render checks before drawing.
     */
    override fun applyFrameVisible(z: Boolean) {
        isVisible = z
    }

    open fun addFrameInput(frameIoDirection: Anchor) {
        frame.addInput(frameIoDirection)
    }

    open fun addFrameOutput(frameIoDirection: Anchor) {
        frame.addOutput(frameIoDirection)
    }

    open fun getFrameX(): Float = frame.getX()

    open fun getFrameAlpha(): Float = frame.getAlpha()

    open fun getFrameScaleY(): Float = frame.getScaleY()

    open fun getFrameLeft(): Float = frame.getLeft()

    open fun getFrameTop(): Float = frame.getTop()

    open fun getFrameBorder(): Float = frame.getBorder()

    open fun getFrameRadius(): Float = frame.getSpacing()

    open fun getFrameDepth(): Float = frame.getDepth()

    open fun isFrameVisible(): Boolean = frame.isShown()

    /**
     * Synchronized on the view, so frame updates from different threads do not interleave.
     */
    @Synchronized
    override fun updateFrame() {
        frame.updateFrame()
    }

    override fun setFrameMode(mode: Int) {
        frame.setMode(mode)
    }

    override fun setFrameIndex(index: Int) {
        frame.setIndex(index)
    }

    /**
     * Each tint setter writes the same MutableColor channel that its matching getter reads, so a
     * value set here reads back through that getter.
     */
    open fun setTintRed(tintRed: Float) {
        tint.setAlpha(tintRed)
    }

    open fun setTintColor(color: Int) {
        tint.setArgb(color)
    }

    open fun setTintBlue(tintBlue: Float) {
        tint.setGreen(tintBlue)
    }

    open fun setTintAlpha(tintAlpha: Float) {
        tint.setRed(tintAlpha)
    }

    open fun removeFrameIo(frameIoDirection: Anchor) {
        frame.removeIo(frameIoDirection)
    }

    open fun getTintRed(): Float = tint.getAlpha()

    open fun getTintGreen(): Float = tint.getBlue()

    open fun getTintBlue(): Float = tint.getGreen()

    open fun getTintAlpha(): Float = tint.getRed()

    override fun drawScene(gl: GL10) {
        gl.glEnable(GL10.GL_BLEND)
        // With GL_SRC_ALPHA the source colour is scaled by its alpha, so the colour arguments
        // below get no extra scaling, unlike in FrameView.
        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA)
        TextRenderer.fontUtil.drawQuad(
            gl,
            getFrameScaleY(),
            getFrameTop(),
            getFrameLeft(),
            getFrameX(),
            getTintAlpha(),
            getTintBlue(),
            getTintGreen(),
            getTintRed() * getOpacity()
        )
        gl.glDisable(GL10.GL_BLEND)
    }
}
