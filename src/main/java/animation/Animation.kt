/*
 * Moves a fixed-size rectangle between a start position and its resting edges over a set number of
 * frames, one step per update() call. startFrameIn or startFrameOut (reached directly, through
 * animateIn/animateOut, or through the Default variants) records the direction, resets frameIndex,
 * clamps frameCount and switches frameState. Each update then eases frameIndex / frameCount, uses
 * the direction to choose how currentLeft and currentBottom are set, and advances the frame.
 * Right, top and the centers are derived from that position plus the base size. The callback shows
 * the object when frame-in starts and hears when either run ends.
 */
package animation

import app.animation.GlConstants
import app.animation.ScaleSettings

//"Animate-in" movement
open class Animation(
    val callback: AnimationCallback,
    originX: Int, originY: Int,
    left: Float, top: Float,
    right: Float, bottom: Float
) : Animatable {

    val originX: Float = originX.toFloat()
    val originY: Float = originY.toFloat()

    /**
     * update passes frame-in progress straight through this curve, but uses 1 minus frameOutEasing
     * for frame-out, so frame-out runs the same formulas back toward the start position.
     */
    val frameInEasing = GlConstants.exitEasing //Entering animation
    val frameOutEasing = GlConstants.showEasing //Exiting animation

    var frameState: FrameState = FrameState.NONE

    //Animation direction
    var direction: Anchor =
        Anchor.NONE
        private set

    //Current position
    private var currentLeft = left
    /**
     * Only left and bottom move; the getters add the base width and height, so the size never
     * changes during a run.
     */
    private var currentBottom = bottom

    //Resting edges
    private var baseLeft = left
    /**
     * Set once from the constructor; update reads them as the resting target.
     */
    private var baseBottom = bottom
    private var baseRight = right
    private var baseTop = top

    private var visible = true
    private var active = true

    /**
     * Counts from 0 up to frameCount inclusive, so a run takes frameCount + 1 updates: with
     * frameCount 2 the ratios are 0, 0.5 and 1.
     */
    var frameIndex: Int = 0
    var frameCount: Int = 0
        private set

    open val isRunning: Boolean
        @Synchronized get() = frameState != FrameState.NONE


    //Current screen coordinates
    open val left: Float
        get() = currentLeft

    open val right: Float
        get() = currentLeft + (baseRight - baseLeft)

    open val bottom: Float
        get() = currentBottom

    open val top: Float
        get() = currentBottom + (baseTop - baseBottom)

    open val width: Float
        get() = baseRight - baseLeft

    open val height: Float
        get() = baseTop - baseBottom

    open val centerX: Float
        get() = currentLeft + (baseRight - baseLeft) / 2f

    open val centerY: Float
        get() = currentBottom + (baseTop - baseBottom) / 2f


    override fun isVisible(): Boolean = visible

    override fun isActive(): Boolean = active

    /**
     * Only stores the direction for later animateIn/animateOut calls; a run already in progress
     * keeps going and its formulas switch to the new direction on the next update.
     */
    open fun changeDirection(frameIoDirection: Anchor) {
        direction = frameIoDirection
    }

    override fun animateIn(frameCount: Int) = startFrameIn(direction, frameCount)

    open fun animateInDefault(direction: Anchor) =
        startFrameIn(direction = direction, frameCount = ScaleSettings.state.scaledFrames)

    @Synchronized
    open fun startFrameIn(direction: Anchor, frameCount: Int) {
        this.direction = direction
        this.frameIndex = 0
        // Zero or negative counts become 1, which keeps the division in update defined; a run then
        // takes two updates.
        this.frameCount = frameCount.coerceAtLeast(1)

        // Frame-in makes the object visible before its first frame, while frame-out hides it only
        // at the end.
        callback.setVisible(true)
        this.frameState =
            FrameState.FRAME_IN
    }

    override fun animateOut(frameCount: Int) = startFrameOut(direction, frameCount)

    open fun animateOutDefault(direction: Anchor) =
        startFrameOut(direction = direction, frameCount = ScaleSettings.state.scaledFrames)

    @Synchronized
    open fun startFrameOut(direction: Anchor, frameCount: Int) {
        this.direction = direction
        this.frameIndex = 0
        this.frameCount = frameCount.coerceAtLeast(1)

        this.frameState =
            FrameState.FRAME_OUT
    }

    @Synchronized
    override fun update() {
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
            // Snaps to rest and goes idle at once; the completion check below then sees NONE, so
            // no end callback fires for this direction.
            Anchor.NONE -> {
                currentLeft =
                    baseLeft
                currentBottom =
                    baseBottom
                frameState =
                    FrameState.NONE
            }
            Anchor.LEFT -> {
                // At func 0, currentLeft is minus the width, putting the right edge at 0; at func
                // 1 it equals baseLeft. With base 100..300 it runs from -200 to 100.
                currentLeft =
                    func * baseRight - (baseRight - baseLeft) //Left anchor
                currentBottom = baseBottom
            }
            Anchor.RIGHT -> {
                // Runs from originX at func 0 to baseLeft at func 1; with originX 1080 and
                // baseLeft 100 the left edge starts at 1080.
                currentLeft =
                    func * (baseLeft - originX) + originX //Right anchor
                currentBottom = baseBottom
            }
            Anchor.TOP -> {
                currentLeft = baseLeft
                // Vertical counterpart of the RIGHT case: runs from originY to baseBottom.
                currentBottom =
                    func * (baseBottom - originY) + originY //Top anchor
            }
            Anchor.BOTTOM -> {
                currentLeft = baseLeft
                // Vertical counterpart of LEFT: starts with the top edge at 0 and ends at
                // baseBottom.
                currentBottom =
                    func * baseTop - (baseTop - baseBottom) //Bottom anchor
            }
            Anchor.LEFT_TOP -> {
                currentLeft =
                    func * baseRight - (baseRight - baseLeft) //Left anchor
                currentBottom =
                    func * (baseBottom - originY) + originY //Top anchor
            }
            Anchor.RIGHT_TOP -> {
                currentLeft =
                    func * (baseLeft - originX) + originX //Right anchor
                currentBottom =
                    func * (baseBottom - originY) + originY //Top anchor
            }
            Anchor.LEFT_BOTTOM -> {
                currentLeft =
                    func * baseRight - (baseRight - baseLeft) //Left anchor
                currentBottom =
                    func * baseTop - (baseTop - baseBottom) //Bottom anchor
            }
            Anchor.RIGHT_BOTTOM -> {
                currentLeft =
                    func * (baseLeft - originX) + originX //Right anchor
                currentBottom =
                    func * baseTop - (baseTop - baseBottom) //Bottom anchor
            }
        }
        // Passing frameCount ends the run; frameState is cleared only after the callbacks return.
        frameIndex++
        if (frameIndex > frameCount) {
            if (frameState == FrameState.FRAME_IN) {
                callback.onFrameInEnd()
            } else if (frameState == FrameState.FRAME_OUT) {
                // Hidden before onFrameOutEnd runs, so the handler already sees the object as
                // invisible.
                callback.setVisible(false)
                callback.onFrameOutEnd()
            }
            frameState =
                FrameState.NONE
        }
    }

}
