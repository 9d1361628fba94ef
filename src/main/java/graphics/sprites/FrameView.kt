/*
 * Wraps a ViewAnimation, forwards touch, back and update calls to it, and draws a tinted rectangle
 * from its edges. The anonymous AnimationCallback routes animation ends to onFrameStart and
 * onFrameEnd, and visibility changes to applyFrameVisible. The rectangle corners come from
 * getFrameScaleY, getFrameTop, getFrameLeft and getFrameX. Those getters read frame.left, top,
 * right and bottom, not the fields their names suggest. isVisible is mirrored in visibleFlag so
 * subclasses see every change made by the animation or by callers.
 */
package graphics.sprites

import android.content.Context
import app.color.MutableColor
import animation.Anchor
import animation.AnimationCallback
import animation.Frameable
import animation.ViewAnimation
import app.graphics.TextRenderer
import app.input.EventDispatcher
import app.input.TaskControl
import app.input.TouchHandler
import javax.microedition.khronos.opengles.GL10

open class FrameView(
    context: Context,
    gridColumns: Int,
    gridRows: Int,
    cellSize: Float,
    cellHeight: Float,
    gapX: Float,
    gapY: Float
) : GlScene(context), Frameable, TouchHandler {
    /**
     * Colour for drawScene's rectangle; it is written only by setTintColor and setTint.
     */
    private val tint = MutableColor()
    private var visibleFlag: Boolean

    /**
     * This is declared before frame so it is already built when the ViewAnimation constructor
     * receives it; swapping the two declarations would pass null.
     */
    private val frameListener = object : AnimationCallback {
        override fun onFrameInEnd() = this@FrameView.onFrameStart()
        override fun onFrameOutEnd() = this@FrameView.onFrameEnd()
        override fun setVisible(z: Boolean) = this@FrameView.applyFrameVisible(z)
    }
    private val frame = ViewAnimation(
        frameListener,
        gridColumns,
        gridRows,
        cellSize,
        cellHeight,
        gapX,
        gapY
    )

    /**
     * Runs after frame is built, because property initializers run in declaration order.
     * super.isVisible reads GlScene's own field, which starts true.
     */
    init {
        attachToFrame()
        visibleFlag = super.isVisible
    }

    private fun attachToFrame() {
        // Registers this view as the frame's update listener at construction; a later
        // setTargetListener call replaces it.
        setTargetListener(this)
    }

    open fun setTouchListener(taskControl: TaskControl?) {
        frame.setFrameCallback(taskControl)
    }

    open fun setClickListener(dispatcher: EventDispatcher?) {
        frame.setEndListener(dispatcher)
    }

    /**
     * These three setters forward to the frame's stiffness, damping ratio and mass, whatever their
     * own names say.
     */
    open fun setDragThreshold(threshold: Float) {
        frame.setStiffness(threshold)
    }

    open fun setFadeSpeed(speed: Float) {
        frame.setDampingRatio(speed)
    }

    open fun setScrollSpeed(speed: Float) {
        frame.setMass(speed)
    }

    open fun onFrameStart() {}
    open fun onFrameEnd() {}

    open fun isAnimating(): Boolean = frame.animating

    open fun isPressed(): Boolean = frame.isLocked

    /**
     * The setter writes both GlScene's field and visibleFlag, so GlScene.render, which reads the
     * overridden getter, and any base-class reader agree.
     */
    override var isVisible: Boolean
        get() = visibleFlag
        set(visible) {
            super.isVisible = visible
            visibleFlag = visible
        }

    open fun addFrameInput(frameIoDirection: Anchor) {
        frame.changeDirection(frameIoDirection)
    }

    override fun onTouchMove(x: Float, y: Float): Boolean = frame.onTouchMove(x, y)

    open fun addFrameOutput(frameIoDirection: Anchor) {
        frame.changeDirection(frameIoDirection)
    }

    open fun getFrameX(): Float = frame.bottom

    override fun onFling(x: Float, y: Float): Boolean = frame.onFling(x, y)

    open fun isFrameReady(): Boolean = frame.isActive()

    open fun isFrameMoving(): Boolean = frame.isRunning

    open fun getFrameScaleX(): Float = frame.tension

    open fun getFrameHeight(): Float = frame.height

    open fun getFrameOffsetX(): Float = frame.leftEdge

    open fun getFrameOffsetY(): Float = frame.bottomEdge

    open fun getFrameOffsetZ(): Float = frame.topEdge

    open fun getFrameRotation(): Float = frame.rightEdge

    open fun getFrameAlpha(): Float = frame.shapeHeight

    open fun getFrameWidth(): Float = frame.width

    open fun getFrameScaleY(): Float = frame.left

    open fun getFrameLeft(): Float = frame.right

    open fun getFrameTop(): Float = frame.top

    open fun isFrameFlipped(): Boolean = frame.isLocked

    open fun getFrameZoom(): Float = frame.damping

    override fun onBackPressed(): Boolean = frame.onBackPressed()

    open fun getFrameBorder(): Float = frame.speed

    open fun getFrameRadius(): Float = frame.mass

    open fun getFrameSpacing(): Float = frame.centerX

    /**
     * Synchronized on this view, so a frame step cannot interleave with GlScene's synchronized
     * lifecycle setters on the same object.
     */
    @Synchronized
    override fun update() {
        frame.update()
    }

    open fun getFrameDepth(): Float = frame.centerY

    open fun isFrameVisible(): Boolean = frame.isVisible()

    /**
     * setFrameMode starts the frame's in-animation and setFrameIndex its out-animation; the Int is
     * passed through unchanged.
     */
    open fun setFrameMode(mode: Int) {
        frame.animateIn(mode)
    }

    open fun setFrameIndex(index: Int) {
        frame.animateOut(index)
    }

    open fun setTintColor(color: Int) {
        tint.setArgb(color)
    }

    open fun setTint(r: Float, g: Float, b: Float, a: Float) {
        tint.setRgba(r, g, b, a)
    }

    open fun removeFrameIo(frameIoDirection: Anchor) {
        frame.changeDirection(Anchor.NONE)
    }

    open fun setTargetListener(listener: TouchHandler?) {
        frame.setUpdateListener(listener)
    }

    override fun onTouchUp(x: Float, y: Float): Boolean = frame.onTouchUp(x, y)

    override fun onTouchDown(x: Float, y: Float): Boolean = frame.onTouchDown(x, y)

    override fun isEnabled(): Boolean = frame.isEnabled()

    open fun getTintAlpha(): Float = tint.getAlpha()

    open fun setFrameLocked(locked: Boolean) {
        frame.setAutoStart(locked)
    }

    open fun getTintBlue(): Float = tint.getBlue()

    open fun getTintGreen(): Float = tint.getGreen()

    open fun getTintRed(): Float = tint.getRed()

    // Subclasses and callers read these in property form (tintRed, frameTop, ...); each one reads
    // its open getter above, and the JVM names keep clear of those getters.
    val tintAlpha: Float @JvmName("tintAlphaValue") get() = getTintAlpha()
    val tintBlue: Float @JvmName("tintBlueValue") get() = getTintBlue()
    val tintGreen: Float @JvmName("tintGreenValue") get() = getTintGreen()
    val tintRed: Float @JvmName("tintRedValue") get() = getTintRed()
    val frameX: Float @JvmName("frameXValue") get() = getFrameX()
    val frameScaleX: Float @JvmName("frameScaleXValue") get() = getFrameScaleX()
    val frameHeight: Float @JvmName("frameHeightValue") get() = getFrameHeight()
    val frameOffsetX: Float @JvmName("frameOffsetXValue") get() = getFrameOffsetX()
    val frameOffsetY: Float @JvmName("frameOffsetYValue") get() = getFrameOffsetY()
    val frameOffsetZ: Float @JvmName("frameOffsetZValue") get() = getFrameOffsetZ()
    val frameRotation: Float @JvmName("frameRotationValue") get() = getFrameRotation()
    val frameAlpha: Float @JvmName("frameAlphaValue") get() = getFrameAlpha()
    val frameScaleY: Float @JvmName("frameScaleYValue") get() = getFrameScaleY()
    val frameLeft: Float @JvmName("frameLeftValue") get() = getFrameLeft()
    val frameTop: Float @JvmName("frameTopValue") get() = getFrameTop()
    val frameZoom: Float @JvmName("frameZoomValue") get() = getFrameZoom()
    val frameBorder: Float @JvmName("frameBorderValue") get() = getFrameBorder()
    val frameSpacing: Float @JvmName("frameSpacingValue") get() = getFrameSpacing()
    val frameDepth: Float @JvmName("frameDepthValue") get() = getFrameDepth()
    val isFrameFlipped: Boolean @JvmName("frameFlippedValue") get() = isFrameFlipped()
    val isFrameVisible: Boolean @JvmName("frameVisibleValue") get() = isFrameVisible()

    /**
     * Called by frameListener.setVisible; it goes through the isVisible setter so visibleFlag
     * stays in step.
     */
    open fun applyFrameVisible(z: Boolean) {
        isVisible = z
    }

    open fun setFrameLooping(loop: Boolean) {
        frame.setLooping(loop)
    }

    override fun drawScene(gl: GL10) {
        // GL_ONE with ONE_MINUS_SRC_ALPHA blends as premultiplied colour, which is why the RGB
        // values below are scaled but not multiplied by alpha.
        gl.glEnable(GL10.GL_BLEND)
        gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA)
        // The colour factor is tension times damping; for example, a red tint of 1 with tension
        // 0.5 and damping 1 draws red 0.5, while alpha is scaled only by the scene opacity.
        val scale = getFrameScaleX() * getFrameZoom()
        TextRenderer.drawColorRect(
            gl,
            getFrameScaleY(),
            getFrameTop(),
            getFrameLeft(),
            getFrameX(),
            getTintRed() * scale,
            getTintGreen() * scale,
            getTintBlue() * scale,
            getTintAlpha() * getOpacity()
        )
        // Blending is switched off again so later draws in the same GL pass start from the default
        // state.
        gl.glDisable(GL10.GL_BLEND)
    }
}
