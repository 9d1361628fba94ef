/*
 * A rectangular touch target centred on (x, y) that shrinks while pressed and grows back
 * afterwards. The touch handlers decide when a press starts, is lost or ends, and they call
 * setAnimation or startAnimation to record the size to animate from and the size to reach. Each
 * call to setAnimationForResume then moves the current size one step along the easing curve. A
 * release inside the bounds is dispatched to the EventDispatcher, while the optional TaskControl
 * is started, paused, resumed or cancelled as the press goes on.
 */
package app.sprite

import app.animation.GlConstants
import app.animation.ScaleSettings
import animation.Easing
import app.input.EventDispatcher
import app.input.TaskControl
import app.input.TouchHandler
import app.texture.TextureAtlas
import app.texture.TextureRegion

abstract class TouchableSprite(
    x: Float, y: Float, width: Float, height: Float,
    vararg textures: TextureRegion
) : TouchHandler {
    open var x: Float = x
    open var y: Float = y
    open var width: Float = width
    open val height: Float = height
    private val textures: TextureAtlas = TextureAtlas(*textures)
    /**
     * Top is the centre minus half the height, so y grows downward here: y 100 and height 20 give
     * top 90 and bottom 110.
     */
    open val top: Float
        get() = y - height / 2

    open val bottom: Float
        get() = y + height / 2

    open val baseHeight: Float
        get() = height

    /**
     * startWidth and startHeight hold the size the animation ends at, fromWidth and fromHeight the
     * size it starts from, and currentWidth and currentHeight the size reached so far.
     */
    private var startWidth: Float = 0f
    private var startHeight: Float = 0f
    private var fromWidth: Float = 0f
    private var fromHeight: Float = 0f
    private var currentWidth: Float = 0f
    private var currentHeight: Float = 0f

    open val left: Float
        get() = x - width / 2
    open val right: Float
        get() = x + width / 2

    private var listener: EventDispatcher? = null
    private var dragListener: TaskControl? = null

    /**
     * animationNum counts steps since the last start; both start methods set it back to 0.
     */
    private var interpolator: Easing
    private var animationNum = 0

    var isAnimation = false
        private set

    var visible = true
    open var touchable: Boolean = true
    open var pressed: Boolean = false

    // Callers also read the flags in the is-form (isTouchable / isTouchable(), isPressed /
    // isPressed(), isPressable); the JVM names keep the properties clear of the functions.
    val isTouchable: Boolean @JvmName("touchableValue") get() = touchable
    fun isTouchable(): Boolean = touchable
    var isPressed: Boolean
        @JvmName("pressedValue") get() = pressed
        @JvmName("updatePressed") set(value) { pressed = value }
    fun isPressed(): Boolean = pressed
    val isPressable: Boolean @JvmName("pressableValue") get() = pressable

    // Callers set these in setter form as well (setTouchable(..), setPressable(..), setY(..),
    // setVisible(..)) and read y as getY(); the JVM names keep clear of the properties' accessors.
    // setVisible shows or hides the sprite: touchable is what drawing and taps look at (visible
    // only decides the right-to-left mirroring).
    @JvmName("updateTouchable") fun setTouchable(value: Boolean) { touchable = value }
    @JvmName("updatePressable") fun setPressable(value: Boolean) { pressable = value }
    @JvmName("updateY") fun setY(value: Float) { y = value }
    @JvmName("yValue") fun getY(): Float = y
    @JvmName("updateVisible") fun setVisible(value: Boolean) { touchable = value }
    /**
     * Setting pressable also sets displayScale, to 1 when true or otherwise to the current
     * defaultPressScale.
     */
    open var pressable = true
        set(pressable) {
            field = pressable
            this.displayScale = if (pressable) 1f else defaultPressScale
        }
    open var draggable: Boolean = true

    private var parent: TouchHandler? = null
    var alpha: Float = 1f
        private set
    open var scaleMultiplier: Float = 1f
    private var defaultInitPressAlpha = 0f
    private var defaultPressScale = 0f
    private var animationSpeed: Float = 0f
    var displayScale: Float = 1f
        private set

    /**
     * Animated size over declared size: currentWidth 90 with width 100 gives 0.9 partway through a
     * press.
     */
    open val widthScale: Float
        get() = currentWidth / width
    open val heightScale: Float
        get() = currentHeight / height

    open val displayedWidth: Float
        get() = currentWidth * scaleMultiplier
    open val displayedHeight: Float
        get() = currentHeight * scaleMultiplier

    /**
     * Takes width and height from one side length and the first texture's aspect ratio through
     * SizeAxis; any other textures do not affect the size.
     */
    constructor(
        x: Float, y: Float, side: SizeAxis, length: Float, vararg textures: TextureRegion
    ) : this(
        x, y,
        SizeAxis.scaleWidth(side, length, textures[0]),
        SizeAxis.scaleHeight(side, length, textures[0]),
        *textures
    ) {
        if (textures.isEmpty()) {
            throw IllegalArgumentException("'Side and length' constructor was invoked in spite of having no textures.")
        }
    }

    private fun syncSize() {
        this.currentWidth = this.width
        this.currentHeight = this.height
    }

    /**
     * The sprite starts at rest at its full declared size. The press alpha, press scale, shrink
     * factor and easing curve come from GlConstants.access.
     */
    init {
        syncSize()
        val constants = GlConstants.access
        defaultInitPressAlpha = constants.stiffness
        defaultPressScale = constants.dampingRatio
        animationSpeed = constants.damping
        interpolator = constants.pressEasing
    }

    /**
     * The comparisons are strict, so a point on an edge is outside: with x 50 and width 20, only
     * 40 < x < 60 hits.
     */
    private fun containsChecked(x: Float, y: Float): Boolean {
        return if (this.x - this.width / 2 < x && x < this.x + this.width / 2 &&
            (this.y - height / 2 < y && y < this.y + height / 2)
        ) true else {
            false
        }
    }

    /**
     * Jumps straight to full size and stops the animation; pressed and the listeners are not
     * changed.
     */
    @Synchronized
    fun reset() {
        isAnimation = false
        currentWidth = width
        currentHeight = height
        alpha = 1f
    }

    /**
     * Grows back to full size from the size in effect now, so a release partway through the shrink
     * continues smoothly; alpha returns to 1 at once.
     */
    @Synchronized
    fun startAnimation() {
        this.startWidth = width
        this.startHeight = height
        this.fromWidth = currentWidth
        this.fromHeight = currentHeight
        alpha = 1f
        animationNum = 0x0
        isAnimation = true
    }

    /**
     * Shrinks toward the declared size times the damping constant, so width 100 with damping 0.9
     * aims for 90; alpha jumps to the press alpha.
     */
    @Synchronized
    fun setAnimation() {
        startWidth = width * animationSpeed
        startHeight = height * animationSpeed
        fromWidth = currentWidth
        fromHeight = currentHeight
        alpha = defaultInitPressAlpha
        animationNum = 0x0
        isAnimation = true
    }

    /**
     * Does nothing unless the sprite is touchable and an animation is running. t is
     * ease(animationNum / scaledColumns): with scaledColumns 10, step 5 uses ease(0.5), and once
     * the counter passes 10 t becomes 1 and the animation stops at the target size. These methods
     * lock the sprite, so a step cannot interleave with a touch that restarts the animation.
     */
    @Synchronized
    fun setAnimationForResume() {
        if (touchable && isAnimation) {
            var t = interpolator.ease(
                animationNum / ScaleSettings.state.scaledColumns
                    .toFloat()
            )
            if (animationNum > ScaleSettings.state.scaledColumns) {
                isAnimation = false
                t = 1f
            }
            currentWidth = (startWidth - fromWidth) * t + fromWidth
            currentHeight = t * (startHeight - fromHeight) + fromHeight
            animationNum++
        }
    }

    override fun isEnabled(): Boolean {
        return false
    }

    override fun onBackPressed(): Boolean {
        return false
    }

    override fun onTouchMove(x: Float, y: Float): Boolean {
        if (!touchable) {
            return false
        }
        // Carries on only when the sprite is pressable or not draggable; a sprite that is
        // draggable but not pressable ignores touches.
        if (!(pressable || !draggable)) {
            return false
        }
        if (!this.pressed) {
            return false
        }
        // Acts only when moved outside the bounds: the press is undone without dispatching.
        if (containsChecked(x, y)) {
            return false
        }

        // Because pressed is cleared here, the next touch up finds no press and dispatches
        // nothing.
        startAnimation()
        pressed = false
        if (dragListener != null) dragListener!!.resume()
        return true
    }

    override fun onTouchDown(x: Float, y: Float): Boolean {
        if (!touchable) {
            return false
        }
        if (!(pressable || !draggable)) {
            return false
        }
        // A touch inside starts the press animation from the current size.
        if (containsChecked(x, y)) {

            setAnimation()
            pressed = true
            // Move and fling act only while pressed is set, and touch up dispatches only while it
            // is set.
            if (dragListener != null) dragListener!!.start()
            return true
        }

        return false
    }

    override fun onTouchUp(x: Float, y: Float): Boolean {
        if (touchable && (pressable || !draggable) && pressed && containsChecked(x, y)) {
            // When a parent is set, the listener sees the parent as the source of the event.
            val handler = parent ?: this

            startAnimation()
            this.pressed = false
            if (dragListener != null) dragListener!!.pause()

            // -1000 is the event code handed to the listener
            if (listener != null) this.listener!!.dispatch(handler, -1000)
            return true
        }

        // Any other touch up, whether it missed or had no press, still grows the sprite back and
        // clears pressed, but it returns false and leaves the drag listener alone.
        startAnimation()
        pressed = false
        return false
    }

    override fun onFling(x: Float, y: Float): Boolean {
        if (!touchable) {
            return false
        }
        if (!(pressable || !draggable)) {
            return false
        }
        // A fling cancels the press wherever it ends, whereas a move cancels it only once the
        // pointer leaves the bounds.
        if (pressed) {

            startAnimation()
            pressed = false
            if (dragListener != null) dragListener!!.cancel()
            return true
        }
        return false
    }

    open fun getTexture(num: Int): TextureRegion {
        return textures.getRegion(num)
    }

    open fun getTextures(): Array<TextureRegion> {
        return textures.regions
    }

    open fun setParent(parent: TouchHandler?) {
        this.parent = parent
    }

    open fun setListener(listener: EventDispatcher?) {
        this.listener = listener
    }

    open fun setDragListener(listener: TaskControl?) {
        this.dragListener = listener
    }

    /**
     * This affects only later presses, because setAnimation reads the value each time a press
     * starts.
     */
    open fun setDefaultInitPressAlpha(alpha: Float) {
        this.defaultInitPressAlpha = alpha
    }

    /**
     * This is used the next time pressable is set and does not change displayScale now.
     */
    open fun setDefaultPressScale(scale: Float) {
        this.defaultPressScale = scale
    }
}
