package app.menu

import android.content.Context
import android.view.MotionEvent
import animation.Anchor
import app.input.EventDispatcher
import app.ui.scroll.GlScreen
import graphics.sprites.TintedFrameView

/**
 * Full-width screen that hosts the panel and the menu buttons. It accepts touches only in the band
 * from the top down to menuHeight.
 */
class MenuScreen(
    context: Context,
    back: TextButton,
    share: TextButton,
    adsVolume: VolumeButton,
    seVolume: VolumeButton,
    setting: TextButton,
    screenWidth: Int,
    screenHeight: Int,
    private val menuHeight: Int,
    private val closeListener: CloseListener,
) : GlScreen(context) {

    interface CloseListener {
        fun onClose()
    }

    /**
     * The panel starts at y = menuHeight with zero view height, so it begins with nothing visible.
     */
    private val panel = TintedFrameView(
        context,
        screenWidth,
        screenHeight,
        initialWidth = 0f,
        initialHeight = menuHeight.toFloat(),
        minWidth = screenWidth.toFloat(),
        minHeight = 0f,
    ).apply {
        removeFrameIo(Anchor.BOTTOM)
    }

    private var closing = false
    private var backListener: EventDispatcher? = null

    override fun isEnabled(): Boolean
        = true

    init {
        addChild(panel)
        addChild(back)
        addChild(share)
        addChild(adsVolume)
        addChild(seVolume)
        addChild(setting)
        setFocusable(true)
        // This calls the base directly, so the base screen never holds a back listener and
        // backListener stays null until one is set.
        super.setBackListener(null)
    }

    /**
     * While a layout is pending, further layout requests are dropped.
     */
    override fun onLayout() {
        if (!isLayoutPending) {
            super.onLayout()
        }
    }

    /**
     * This always deactivates the screen, but the close listener is notified only while closing is
     * false. Nothing here sets closing, so callers use setClosing(true) to stop repeat
     * notifications.
     */
    fun onCloseRequested() {
        setActive(false)
        if (!closing) {
            closeListener.onClose()
            onLayout()
        }
    }

    /**
     * Only the y coordinate is tested, so any x inside the menu band counts.
     */
    override fun isInBounds(x: Float, y: Float): Boolean = y <= menuHeight

    /**
     * While the panel frame is sliding, the event is reported as handled and never reaches the
     * base handler. (The frame's own visible flag never drops, so it would hold every touch.)
     */
    override fun onTouch(event: MotionEvent): Boolean =
        panel.isAnimating() || super.onTouch(event)

    fun onOpened() {
        closing = false
    }

    // The listener is kept here and handled in onBackPressed instead of by the base screen.
    override fun setBackListener(listener: EventDispatcher?) {
        backListener = listener
        super.setBackListener(null)
    }

    /**
     * This skips the pending-layout check in onLayout above.
     */
    fun dismissNow() {
        super.onLayout()
    }

    /**
     * Back is always reported as handled. The listener is called only while the panel frame is
     * at rest.
     */
    override fun onBackPressed(): Boolean {
        if (!panel.isAnimating()) {
            backListener?.dispatch(this, -1000)
        }
        return true
    }

    fun setClosing(value: Boolean) {
        closing = value
    }

    fun setPanelOffset(i: Int) {
        panel.setTintColor(i)
    }
}
