package graphics.sprites

import android.content.Context
import app.color.MutableColor
import animation.Anchor
import app.frame.FrameCallbacks
import app.frame.FrameControl
import app.frame.InteractiveFrame
import app.graphics.TextRenderer
import app.input.EventDispatcher
import app.input.TaskControl
import app.input.TouchHandler
import javax.microedition.khronos.opengles.GL10

/**
 * Scene that delegates touch, frame state and geometry to an InteractiveFrame and draws a tinted
 * quad.
 */
open class FrameView(
    context: Context,
    gridColumns: Int,
    gridRows: Int,
    cellSize: Float,
    cellHeight: Float,
    gapX: Float,
    gapY: Float
) : GlScene(context), FrameCallbacks, FrameControl, TouchHandler {
    private val tint = MutableColor()
    private var visibleFlag: Boolean

    /**
     * Adapter so the frame's callbacks reach this view's overridable methods.
     */
    private val frameListener = object : FrameCallbacks {
        override fun onFrameStart() = this@FrameView.onFrameStart()
        override fun onFrameEnd() = this@FrameView.onFrameEnd()
        override fun applyFrameVisible(z: Boolean) = this@FrameView.applyFrameVisible(z)
    }
    private val frame = InteractiveFrame(
        frameListener,
        gridColumns,
        gridRows,
        cellSize,
        cellHeight,
        gapX,
        gapY
    )

    /**
     * Property initializers run first, so the frame exists before this view registers itself as
     * its touch target. The visible flag starts from the value GlScene holds.
     */
    init {
        attachToFrame()
        visibleFlag = super.isVisible
    }

    private fun attachToFrame() {
        setTargetListener(this)
    }

    open fun setTouchListener(taskControl: TaskControl?) {
        frame.setStateListener(taskControl)
    }

    open fun setClickListener(dispatcher: EventDispatcher?) {
        frame.setClickListener(dispatcher)
    }

    open fun setDragThreshold(threshold: Float) {
        frame.setDragThreshold(threshold)
    }

    open fun setFadeSpeed(speed: Float) {
        frame.setFadeSpeed(speed)
    }

    open fun setScrollSpeed(speed: Float) {
        frame.setScrollSpeed(speed)
    }

    open override fun onFrameStart() {}
    open override fun onFrameEnd() {}

    override fun isAnimating(): Boolean = frame.isAnimating()

    override fun isPressed(): Boolean = frame.isPressed()

    /**
     * Keeps GlScene's value and the local flag in step. GlScene.render reads isVisible through
     * this getter.
     */
    override var isVisible: Boolean
        get() = visibleFlag
        set(visible) {
            super.isVisible = visible
            visibleFlag = visible
        }

    open fun addFrameInput(frameIoDirection: Anchor) {
        frame.addInput(frameIoDirection)
    }

    override fun onTouchMove(x: Float, y: Float): Boolean = frame.onTouchMove(x, y)

    open fun addFrameOutput(frameIoDirection: Anchor) {
        frame.addOutput(frameIoDirection)
    }

    open fun getFrameX(): Float = frame.getX()

    override fun onFling(x: Float, y: Float): Boolean = frame.onFling(x, y)

    open fun isFrameReady(): Boolean = frame.isReady()

    open fun getFrameScaleX(): Float = frame.getScaleX()

    open fun getFrameHeight(): Float = frame.getHeight()

    open fun getFrameOffsetX(): Float = frame.getOffsetX()

    open fun getFrameOffsetY(): Float = frame.getOffsetY()

    open fun getFrameOffsetZ(): Float = frame.getOffsetZ()

    open fun getFrameRotation(): Float = frame.getRotation()

    open fun getFrameAlpha(): Float = frame.getAlpha()

    open fun getFrameWidth(): Float = frame.getWidth()

    open fun getFrameScaleY(): Float = frame.getScaleY()

    open fun getFrameLeft(): Float = frame.getLeft()

    open fun getFrameTop(): Float = frame.getTop()

    open fun isFrameFlipped(): Boolean = frame.isFlipped()

    open fun getFrameZoom(): Float = frame.getZoom()

    override fun onBackPressed(): Boolean = frame.onBackPressed()

    open fun getFrameBorder(): Float = frame.getBorder()

    open fun getFrameRadius(): Float = frame.getRadius()

    open fun getFrameSpacing(): Float = frame.getSpacing()

    /**
     * Synchronized on the view, so frame updates from different threads do not interleave.
     */
    @Synchronized
    override fun updateFrame() {
        frame.updateFrame()
    }

    open fun getFrameDepth(): Float = frame.getDepth()

    open fun isFrameVisible(): Boolean = frame.isShown()

    override fun setFrameMode(mode: Int) {
        frame.setMode(mode)
    }

    override fun setFrameIndex(index: Int) {
        frame.setIndex(index)
    }

    open fun setTintColor(color: Int) {
        tint.setArgb(color)
    }

    open fun setTint(r: Float, g: Float, b: Float, a: Float) {
        tint.setRgba(r, g, b, a)
    }

    open fun removeFrameIo(frameIoDirection: Anchor) {
        frame.removeIo(frameIoDirection)
    }

    /**
     * Replaces the frame's touch target, which init sets to this view.
     */
    open fun setTargetListener(listener: TouchHandler?) {
        frame.setTarget(listener)
    }

    override fun onTouchUp(x: Float, y: Float): Boolean = frame.onTouchUp(x, y)

    override fun onTouchDown(x: Float, y: Float): Boolean = frame.onTouchDown(x, y)

    override fun isEnabled(): Boolean = frame.isEnabled()

    open fun getTintRed(): Float = tint.getAlpha()

    open fun setFrameLocked(locked: Boolean) {
        frame.setLocked(locked)
    }

    open fun getTintGreen(): Float = tint.getBlue()

    open fun getTintBlue(): Float = tint.getGreen()

    open fun getTintAlpha(): Float = tint.getRed()

    /**
     * Frame-driven visibility goes through the isVisible setter, so both stored copies change
     * together.
     */
    override fun applyFrameVisible(z: Boolean) {
        isVisible = z
    }

    open fun setFrameLooping(loop: Boolean) {
        frame.setLooping(loop)
    }

    override fun drawScene(gl: GL10) {
        gl.glEnable(GL10.GL_BLEND)
        // The source colour is not multiplied by its alpha here. The three colour arguments are
        // each multiplied by scale and the last one by opacity.
        gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA)
        // For example, scaleX 0.5 and zoom 2 give a scale of 1, so the tint passes through
        // unchanged.
        val scale = getFrameScaleX() * getFrameZoom()
        TextRenderer.fontUtil.drawQuad(
            gl,
            getFrameScaleY(),
            getFrameTop(),
            getFrameLeft(),
            getFrameX(),
            getTintAlpha() * scale,
            getTintBlue() * scale,
            getTintGreen() * scale,
            getTintRed() * getOpacity()
        )
        // Blending is switched off again so that later draws in the same GL context start without
        // it.
        gl.glDisable(GL10.GL_BLEND)
    }
}
