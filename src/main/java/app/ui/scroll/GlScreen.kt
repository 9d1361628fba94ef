/*
 * Holds an ordered list of parts and routes the renderer's calls through it. draw renders every
 * part in list order while the screen is both active and visible, then calls onFrameEnd. onTouch
 * first checks the enabled, limitedScroll and focusable flags, then turns the event's action into
 * TouchHandler calls. Each of those walks the parts from last to first until one takes the event,
 * and back presses follow the same walk, falling back to the back listener. onLayout, onResume and
 * onPause go to every part in list order.
 */
package app.ui.scroll

import android.content.Context
import android.view.MotionEvent
import app.input.EventDispatcher
import app.input.TouchHandler
import graphics.sprites.GlScene
import java.util.concurrent.CopyOnWriteArrayList
import javax.microedition.khronos.opengles.GL10

/**
 * One layer of the renderer's screen list. It draws its parts in add order and hands touches to
 * the parts that take them, newest first. Screen messages (back, close) go to the back listener.
 */
open class GlScreen(val context: Context) : Iterable<GlScene>, TouchHandler {

	/**
	 * Copy-on-write, so the GL thread can iterate while parts are added from another thread.
	 */
	private val parts: MutableList<GlScene> = CopyOnWriteArrayList<GlScene>()

	/**
	 * active is combined with isVisible by isActive and isShown; while it is false, draw renders
	 * no parts.
	 */
	private var active: Boolean = true
	/**
	 * When false, onTouch returns false before any other check.
	 */
	private var enabled: Boolean = true

	/** A touch inside isInBounds that no part takes is still reported as handled. */
	private var focusable: Boolean = false

	/** Touches outside isInBounds are not given to the parts. */
	private var limitedScroll: Boolean = false

	private var backListener: EventDispatcher? = null

	/** Hidden screens are neither drawn nor touched. */
	open var isVisible: Boolean = true

	// Callers set it in setter form (setVisible(..)); the JVM name keeps clear of the property's setter.
	@JvmName("updateVisible")
	fun setVisible(value: Boolean) {
		isVisible = value
	}

	/** True while the screen is both visible and active. */
	open val isShown: Boolean
		get() = isVisible && active

	override fun iterator(): Iterator<GlScene> {
		return parts.iterator()
	}

	/**
	 * Duplicates are kept, so a part added twice is drawn twice and asked twice.
	 */
	open fun addChild(glParts: GlScene) {
		parts.add(glParts)
	}

	/** Removes every part, so the screen can be filled again. */
	open fun clearChildren() {
		parts.clear()
	}

	open fun addParts(c: Collection<GlScene>) {
		for (part in c) {
			// Goes through addChild, so a subclass that overrides addChild sees every part.
			addChild(part)
		}
	}

	/**
	 * Called by the renderer once per frame.
	 */
	fun draw(gl: GL10) {
		renderContent(gl)
		// Runs every frame, even when the screen is inactive and drew nothing.
		onFrameEnd()
	}

	open fun renderContent(gl: GL10) {
		if (isActive()) {
			for (part in parts) {
				part.render(gl)
			}
		}
	}

	/** Runs after every frame has been drawn. */
	open fun onFrameEnd() {}

	/**
	 * Entry from the renderer (y already in GL space, origin bottom-left).
	 */
	open fun onTouch(event: MotionEvent): Boolean {
		if (!isEnabled()) {
			return false
		}
		// Worked out once and used for both the limitedScroll check and the focusable result.
		val inBounds = isInBounds(event.x, event.y)
		if (limitedScroll && !inBounds) {
			return false
		}
		val handled = handleTouch(event)
		// On a focusable screen, a touch inside the bounds that no part takes still returns true.
		return handled || (focusable && inBounds)
	}

	/**
	 * Turns the event into the TouchHandler calls. A cancel ends the gesture like a still fling.
	 */
	open fun handleTouch(event: MotionEvent): Boolean {
		val x = event.x
		val y = event.y
		return when (event.actionMasked) {
			MotionEvent.ACTION_DOWN -> onTouchDown(x, y)
			MotionEvent.ACTION_MOVE -> onTouchMove(x, y)
			MotionEvent.ACTION_UP -> onTouchUp(x, y)
			// Parts see a cancel as a fling with zero speed.
			MotionEvent.ACTION_CANCEL -> onFling(0f, 0f)
			else -> false
		}
	}

	/**
	 * The default is true, so limitedScroll has no effect, and focusable applies to every touch,
	 * unless a subclass overrides this.
	 */
	protected open fun isInBounds(x: Float, y: Float): Boolean = true

	/**
	 * Visible parts that handle touches are asked newest first; the first that takes the event
	 * ends the loop.
	 */
	private inline fun firstHandler(action: (TouchHandler) -> Boolean): Boolean {
		// Walks from the last index down to 0, so the part added most recently is asked first.
		for (i in parts.indices.reversed()) {
			val part = parts[i]
			// Parts that are hidden or do not handle touches are skipped, and a part that returns
			// false passes the event on to the one before it.
			if (part is TouchHandler && part.isVisible && action(part)) {
				return true
			}
		}
		return false
	}

	override fun onTouchDown(x: Float, y: Float): Boolean = firstHandler { it.onTouchDown(x, y) }

	override fun onTouchMove(x: Float, y: Float): Boolean = firstHandler { it.onTouchMove(x, y) }

	override fun onTouchUp(x: Float, y: Float): Boolean = firstHandler { it.onTouchUp(x, y) }

	override fun onFling(velocityX: Float, velocityY: Float): Boolean =
		firstHandler { it.onFling(velocityX, velocityY) }

	/**
	 * Parts get the back press first, newest first; if none takes it, the back listener gets a
	 * click (-1000) from this screen.
	 */
	override fun onBackPressed(): Boolean {
		if (firstHandler { it.onBackPressed() }) {
			return true
		}
		// With no back listener the press is reported as not handled.
		val listener = backListener ?: return false
		listener.dispatch(this, -1000)
		return true
	}

	open fun onPauseRequested(): Boolean = false

	open fun setBackListener(listener: EventDispatcher?) {
		backListener = listener
	}

	override fun isEnabled(): Boolean = enabled

	open fun setEnabled(value: Boolean) {
		enabled = value
	}

	open fun isActive(): Boolean = active && isVisible

	open fun setActive(value: Boolean) {
		active = value
	}

	open fun isLazyLoading(): Boolean = false

	fun setFocusable(value: Boolean) {
		focusable = value
	}

	fun setLimitedScroll(value: Boolean) {
		limitedScroll = value
	}

	/**
	 * True while onLayout is laying out the parts; a screen that checks it drops a layout asked
	 * for in the meantime.
	 */
	var isLayoutPending: Boolean = false
		private set

	/** Lays out every part again. */
	open fun onLayout() {
		// The finally block clears the flag even if a part's onLayout throws.
		isLayoutPending = true
		try {
			for (part in parts) {
				part.onLayout()
			}
		} finally {
			isLayoutPending = false
		}
	}

	open fun onShow() {
		// Changes only visibility; active keeps its value, so isShown still depends on it.
		isVisible = true
	}

	open fun onHide() {
		isVisible = false
	}

	open fun onResume() {
		for (part in parts) {
			part.onResume()
		}
	}

	open fun onPause() {
		for (part in parts) {
			part.onPause()
		}
	}

	protected fun getString(resId: Int): String = context.getString(resId)

	companion object {
		/**
		 * Sends a screen message (the id) from the screen to its back listener, the screen
		 * controller.
		 */
		fun closeDialog(screen: GlScreen, id: Int) {
			// Does nothing without a back listener. Unlike onBackPressed, it asks no parts and
			// returns nothing.
			screen.backListener?.dispatch(screen, id)
		}
	}
}
