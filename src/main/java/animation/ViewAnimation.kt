/*
 * An Animation whose position lives in a SideSprite delegate instead of in the base class fields.
 * The super constructor gets zero edges, and the edge, center and size getters read the delegate's
 * x, y, width and height. Each update first refreshes the delegate, then eases frameIndex /
 * frameCount as Animation does. It then moves the delegate's center by direction between a start
 * position and the pivot, and calls the callback when the frames run out. Touch events reach the
 * delegate only while no frame run is active. Several setters and getters simply pass through to
 * delegate members.
 */
package animation

import app.input.EventDispatcher
import app.input.TaskControl
import app.input.TouchHandler
import app.sprite.SideSprite

//View animation that moves a [SideSprite]
class ViewAnimation(
    callback: AnimationCallback,
    originX: Int, originY: Int,
    val pivotX: Float, val pivotY: Float,
    width: Float, height: Float
) : Animation(
    callback, originX, originY,
    left = 0f, top = 0f, right = 0f, bottom = 0f //The edges are read from the delegate
), TouchHandler {

    /**
     * Created centered on the pivot with no regions; update writes its x and y, so it is the only
     * place the current position is held.
     */
    private val delegate = SideSprite(
        centerX = pivotX, centerY = pivotY,
        width = width, height = height,
        regions = emptyArray()
    )


    /**
     * Reads the delegate's flag, not frameState; isRunning reports the frame run instead.
     */
    val animating: Boolean
        get() = delegate.isAnimation

    override fun onTouchDown(eventX: Float, eventY: Float): Boolean {
        // While frameState is not NONE, the && short-circuits, so the delegate never sees the
        // event and false is returned; the same gate applies to move, up and fling.
        return !isRunning && delegate.onTouchDown(eventX, eventY)
    }

    override fun onTouchMove(eventX: Float, eventY: Float): Boolean {
        return !isRunning && delegate.onTouchMove(eventX, eventY)
    }

    override fun onTouchUp(eventX: Float, eventY: Float): Boolean {
        return !isRunning && delegate.onTouchUp(eventX, eventY)
    }

    override fun onFling(velocityX: Float, velocityY: Float): Boolean {
        return !isRunning && delegate.onFling(velocityX, velocityY)
    }

    /**
     * Not gated on isRunning, so back presses reach the delegate even mid-run.
     */
    override fun onBackPressed(): Boolean {
        return delegate.onBackPressed()
    }

    /**
     * Derived from the delegate's center minus half its width, so the edge follows the moving
     * sprite.
     */
    override val left: Float
        get() = delegate.x - delegate.width / 2f //Screen coordinates follow the delegate

    override val right: Float
        get() = delegate.x + delegate.width / 2f

    override val bottom: Float
        get() = delegate.y - delegate.height / 2f

    override val top: Float
        get() = delegate.y + delegate.height / 2f

    override fun isEnabled(): Boolean =
        delegate.isEnabled()

    /**
     * Uses pivotY and displayedHeight rather than delegate.y, so this gives the resting edge, not
     * the current one as bottom does; the other Edge getters work the same way.
     */
    val bottomEdge: Float
        get() = pivotY - delegate.displayedHeight / 2f

    val shapeHeight: Float
        get() = delegate.displayedHeight

    val leftEdge: Float
        get() = pivotX - delegate.displayedWidth / 2f

    val rightEdge: Float
        get() = pivotX + delegate.displayedWidth / 2f

    val topEdge: Float
        get() = pivotY + delegate.displayedHeight / 2f

    override val centerX: Float
        get() = delegate.x

    override val centerY: Float
        get() = delegate.y

    override val width: Float
        get() = delegate.width

    override val height: Float
        get() = delegate.height

    /**
     * tension, damping, mass and speed return the delegate's alpha, displayScale, widthScale and
     * displayedWidth in that order.
     */
    val tension: Float
        get() = delegate.alpha

    val damping: Float
        get() = delegate.displayScale

    val mass: Float
        get() = delegate.widthScale

    val speed: Float
        get() = delegate.displayedWidth

    /**
     * setLooping writes delegate.touchable and setAutoStart writes delegate.pressable.
     */
    fun setLooping(looping: Boolean) {
        delegate.touchable = looping
    }

    fun setAutoStart(autoStart: Boolean) {
        delegate.pressable = autoStart
    }

    fun setDampingRatio(dampingRatio: Float) {
        delegate.setDefaultPressScale(dampingRatio)
    }

    /**
     * Passes the handler, null included, straight to delegate.setParent.
     */
    fun setUpdateListener(updateListener: TouchHandler?) {
        delegate.setParent(updateListener)
    }

    fun setFrameCallback(listener: TaskControl?) {
        delegate.setDragListener(listener)
    }

    fun setEndListener(finishListener: EventDispatcher?) {
        delegate.setListener(finishListener)
    }

    fun setStiffness(stiffness: Float) {
        delegate.setDefaultInitPressAlpha(stiffness)
    }

    fun setMass(mass: Float) {
        delegate.scaleMultiplier = mass
    }

    /**
     * Returns the delegate's pressed flag.
     */
    val isLocked: Boolean
        get() = delegate.pressed

    @Synchronized
    override fun update() {
        // Runs before the idle check, so the delegate is refreshed on every call, even with no
        // frame run active.
        delegate.setAnimationForResume() //Update the delegate first
        if (frameState == FrameState.NONE) {
            return
        }
        val ratio = frameIndex.toFloat() / frameCount
        val func = when (frameState) {
            FrameState.FRAME_IN -> frameInEasing.ease(ratio)
            FrameState.FRAME_OUT -> 1f - frameOutEasing.ease(ratio) //Reversed
            FrameState.NONE -> 0f
        }

        when (direction) {
            Anchor.NONE -> {
                delegate.x =
                    pivotX
                delegate.y =
                    pivotY
                frameState =
                    FrameState.NONE
            }
            Anchor.LEFT -> {
                // The center starts at minus half the displayed width, putting the right edge at
                // 0, and ends at pivotX. With pivotX 540 and width 200 it runs from -100 to 540.
                delegate.x =
                    func * (pivotX + delegate.displayedWidth / 2f) - delegate.displayedWidth / 2f //Left anchor
                delegate.y = pivotY
            }
            Anchor.RIGHT -> {
                // Starts with the left edge at originX, that is center originX + w/2, and ends at
                // pivotX. With originX 1080 and w 200 it runs from 1180 to 540.
                delegate.x =
                    func * (pivotX - originX - delegate.displayedWidth / 2f) + (originX + delegate.displayedWidth / 2f) //Right anchor
                delegate.y = pivotY
            }
            Anchor.TOP -> {
                delegate.x = pivotX
                // Vertical counterpart of RIGHT: the center runs from originY + h/2 to pivotY.
                delegate.y =
                    func * (pivotY - originY - delegate.displayedHeight / 2f) + (originY + delegate.displayedHeight / 2f) //Top anchor
            }
            Anchor.BOTTOM -> {
                delegate.x = pivotX
                // Vertical counterpart of LEFT: starts with the top edge at 0 and ends centered on
                // pivotY.
                delegate.y =
                    func * (pivotY + delegate.displayedHeight / 2f) - delegate.displayedHeight / 2f //Bottom anchor
            }
            // Diagonal cases reuse the single-axis formulas, one for x and one for y.
            Anchor.LEFT_TOP -> {
                delegate.x =
                    (pivotX + delegate.displayedWidth / 2f) * func - delegate.displayedWidth / 2f //Left anchor
                delegate.y =
                    func * (pivotY - originY - delegate.displayedHeight / 2f) + (originY + delegate.displayedHeight / 2f) //Top anchor
            }
            Anchor.RIGHT_TOP -> {
                delegate.x =
                    (pivotX - originX - delegate.displayedWidth / 2f) * func + (originX + delegate.displayedWidth / 2f) //Right anchor
                delegate.y =
                    func * (pivotY - originY - delegate.displayedHeight / 2f) + (originY + delegate.displayedHeight / 2f) //Top anchor
            }
            Anchor.LEFT_BOTTOM -> {
                delegate.x =
                    (pivotX + delegate.displayedWidth / 2f) * func - delegate.displayedWidth / 2f //Left anchor
                delegate.y =
                    func * (pivotY + delegate.displayedHeight / 2f) - delegate.displayedHeight / 2f //Bottom anchor
            }
            Anchor.RIGHT_BOTTOM -> {
                delegate.x =
                    (pivotX - originX - delegate.displayedWidth / 2f) * func + (originX + delegate.displayedWidth / 2f) //Right anchor
                delegate.y =
                    func * (pivotY + delegate.displayedHeight / 2f) - delegate.displayedHeight / 2f //Bottom anchor
            }
        }
        // Completion works as in Animation: after frameCount + 1 updates the callbacks run, then
        // frameState returns to NONE.
        frameIndex++
        if (frameIndex > frameCount) {
            if (frameState == FrameState.FRAME_IN) {
                callback.onFrameInEnd()
            } else if (frameState == FrameState.FRAME_OUT) {
                callback.setVisible(false)
                callback.onFrameOutEnd()
            }
            frameState =
                FrameState.NONE
        }
    }

}
