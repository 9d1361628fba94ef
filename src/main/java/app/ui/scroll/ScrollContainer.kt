/*
 * Keeps a view rectangle, viewArea, moving over content along one axis and draws the screen's
 * parts through it. Each drag moves the rectangle by the touch delta. On release, a fling starts
 * ScrollAnimator, a main-looper Handler that ticks once every GlConstants.frameDelayMs and passes
 * eased positions through changeViewArea into updateViewArea. Every move is clamped into the
 * content and ends in applyViewArea, which stores the rectangle and calls subclass hooks with
 * positions given as fractions of the content length. Each frame, renderContent refreshes
 * viewAreaBounds, the Rect2 given to every added Part, before drawing.
 */
package app.ui.scroll

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.MotionEvent
import app.animation.GlConstants
import graphics.sprites.GlScene
import h3.Part
import h3.ScrollAwarePart
import javax.microedition.khronos.opengles.GL10
import kotlin.math.abs
import animation.Anchor
import animation.Easing
import graphics.sprites.FrameView
import animation.Frameable
import app.graphics.Rect2

/**
 * Screen whose parts are shown through a view area that scrolls in one direction.
 */
abstract class ScrollContainer(context: Context, private val viewWidth: Int, private val viewHeight: Int,
                               private val scrollDirection: ScrollDirection,
                               contentSize: Float = if (scrollDirection == ScrollDirection.VERTICAL) viewHeight.toFloat() else viewWidth.toFloat())
	: GlScreen(context), Frameable {
	/**
	 * When the view is narrower than it is tall, touchSlop is based on the width; otherwise it is
	 * based on the height. In both cases it is 40% of the shorter side.
	 */
	private val horizontalFlag: Boolean
	private var tracking: Boolean = true
	private var scrollEnabled: Boolean = true
	/**
	 * The rectangle is held as left, top, right, bottom with top above bottom, so it starts at 0,
	 * viewHeight, viewWidth, 0.
	 */
	private val viewArea: Rect2
	private val viewAreaBounds: Rect2
	private val scrollState: FrameView
	private val touchSlop: Float
	private val changeViewArea: (Float, Float) -> Any
	private val animator: ScrollAnimator

	private var contentWidth: Float = 0f
	private var contentHeight: Float = 0f

	private var dragging = false

	private var startX = 0f
	private var startY = 0f

	private var lastX = 0f
	private var lastY = 0f

	private var curX = 0f
	private var curY = 0f

	private var lastNanos = 0L

	init {
		this.horizontalFlag = (viewWidth < viewHeight)
		this.viewArea = Rect2(0f, viewHeight.toFloat(), viewWidth.toFloat(), 0f)
		this.viewAreaBounds = Rect2()
		this.scrollState = FrameView(context, viewWidth, viewHeight, viewWidth / 2f, viewHeight / 2f, viewWidth.toFloat(), viewHeight.toFloat())

		this.setViewSize(contentSize)
		this.touchSlop = if (horizontalFlag) viewWidth*0.4f else viewHeight*0.4f

		// Animator ticks go through this lambda so that animated positions are clamped in exactly
		// the same way as direct moves.
		this.changeViewArea = { x, y ->
			updateViewArea(x, y)
		}
		this.setScrollAnchor(Anchor.LEFT)

		this.animator = ScrollAnimator(changeViewArea)
	}

	protected fun getMaxWidth(): Int {
		return viewWidth
	}

	protected fun getMaxHeight(): Int {
		return viewHeight
	}

	/**
	 * Along the scroll axis, the content size is the larger of the view size and the argument; on
	 * the other axis it equals the view. For a vertical view of 800, passing 2000 sets
	 * contentHeight to 2000, and passing 500 sets it to 800. Because content is never smaller than
	 * the view, the clamps elsewhere never produce a negative position.
	 */
	fun setViewSize(width: Float) {
		this.contentWidth = if (scrollDirection == ScrollDirection.HORIZONTAL) if (viewWidth >= width) viewWidth.toFloat() else width else viewWidth.toFloat()
		this.contentHeight = if (scrollDirection == ScrollDirection.VERTICAL) if (viewHeight >= width) viewHeight.toFloat() else width else viewHeight.toFloat()
	}

	fun setFrameIndex(index: Int) {
		scrollState.setFrameIndex(index)
	}

	override fun update() {
		scrollState.update()
	}

	fun setFrameMode(frameMode: Int) {
		scrollState.setFrameMode(frameMode)
	}

	/**
	 * Every Part added, whether in bulk here or singly in addChild, gets viewAreaBounds, and every
	 * ScrollAwarePart gets the scroll direction before it is handed to GlScreen.
	 */
	override fun addParts(c: Collection<GlScene>) {
		for (nextPart: GlScene in c) {
			if (nextPart is Part) {
				nextPart.setViewBounds(this.viewAreaBounds)
			}
			if (nextPart is ScrollAwarePart) {
				nextPart.setScrollDirection(this.scrollDirection)
			}
		}
		super.addParts(c)
	}

	override fun addChild(glParts: GlScene) {
		if (glParts is Part) {
			glParts.setViewBounds(this.viewAreaBounds)
		}
		if (glParts is ScrollAwarePart) {
			glParts.setScrollDirection(this.scrollDirection)
		}
		super.addChild(glParts)
	}

	fun isScrollingDirectly(): Boolean {
		return scrollState.isAnimating()
	}

	/**
	 * The rectangle is centred on the point and then clamped. With a contentHeight of 2000, a
	 * viewHeight of 800 and y = 1900, bottom starts at 1500, is clamped to 1200, and top becomes
	 * 2000.
	 */
	protected fun centerViewAt(x: Float, y: Float) {
		val width = viewArea.getWidth()
		val height = viewArea.getHeight()
		var left = x - width/2f
		var bottom = y - height/2f
		if (left < 0) {
			left = 0f
		}
		if (contentWidth < left + viewWidth) {
			left = contentWidth - viewWidth
		}
		if (bottom < 0) {
			bottom = 0f
		}
		if (contentHeight < bottom + viewHeight) {
			bottom = contentHeight - viewHeight
		}
		applyViewArea(left, bottom + height, left + width, bottom)
	}

	/**
	 * Refreshes scrollState and copies its frame values into the two edges across the scroll axis:
	 * top and bottom when horizontal, left and right when vertical. The scrolled edges stay as
	 * touch or fling set them.
	 */
	protected fun syncViewArea() {
		this.update()
		when (scrollDirection) {
			ScrollDirection.HORIZONTAL -> {
				viewArea.top = scrollState.getFrameTop()
				viewArea.bottom = scrollState.getFrameX()
			}
			ScrollDirection.VERTICAL -> {
				viewArea.left = scrollState.getFrameScaleY()
				viewArea.right = scrollState.getFrameLeft()
			}
		}
	}
	private fun updateViewArea(left: Float, bottom: Float) {
		val width = viewArea.getWidth()
		val height = viewArea.getHeight()
		var x = left
		if (x < 0) {
			x = 0f
		}
		if (contentWidth < x + viewWidth) {
			x = contentWidth - viewWidth
		}
		var y = bottom
		if (y < 0) {
			y = 0f
		}
		if (contentHeight < y + viewHeight) {
			y = contentHeight - viewHeight
		}
		applyViewArea(x, y + height, x + width, y)
	}

	/**
	 * Moves the rectangle along the scroll axis only, by a delta in view pixels, then applies the
	 * same clamping as updateViewArea.
	 */
	private fun moveByFling(vx: Float, vy: Float) {
		val width = viewArea.getWidth()
		val height = viewArea.getHeight()
		var fX = 0f; var fY = 0f
		when(scrollDirection) {
			ScrollDirection.HORIZONTAL -> {
				fX = viewArea.getLeft() + vx
				fY = viewArea.getBottom()
			}
			else -> {
				fX = viewArea.getLeft()
				fY = vy + viewArea.getBottom()
			}
		}
		if (fX < 0) {
			fX = 0f
		}
		if (contentWidth < fX + viewWidth) {
			fX = contentWidth - viewWidth
		}
		if (fY < 0) {
			fY = 0f
		}
		if (contentHeight < fY + viewHeight) {
			fY = contentHeight - viewHeight
		}
		applyViewArea(fX, fY + height, fX + width, fY)
	}

	/**
	 * startX and startY keep the position before the latest move, so startFling measures only the
	 * final movement over the time since that move.
	 */
	private fun recordTouch(x:Float, y:Float) {
		startX = curX
		startY = curY
		curX = x
		curY = y
		lastNanos = System.nanoTime()
	}

	/**
	 * For example, a final move of 20 px taken 16 ms before release gives 20 / 16e6 * 1e8 = 125.
	 */
	private fun startFling(x:Float, y:Float) {
		val interval = (System.nanoTime() - lastNanos).toFloat()
		// movement per 0.1 s
		val speedX = (startX - x)/interval*1.0E8f
		val speedY = (startY - y)/interval*1.0E8f
		var speed = abs(speedX)
		val speedDown = abs(speedY)
		// Speeds of 10 or less along the scroll axis start no fling. In vertical mode, any x delta
		// still passed on is clamped back to 0, because contentWidth equals viewWidth.
		if (scrollDirection == ScrollDirection.HORIZONTAL && speed > 10 || scrollDirection == ScrollDirection.VERTICAL && speedDown > 10) {
			if (scrollDirection != ScrollDirection.HORIZONTAL) {
				speed = speedDown
			}
			var speedRatio = 1f

			if (speed > touchSlop) {
				speedRatio = touchSlop/speed
			}
			// speed is capped at touchSlop
			this.startScroll(viewArea.getLeft(), viewArea.getBottom(), speedX*speedRatio, speedY*speedRatio, 350f, Easing.OUT_CUBIC)
		}
	}

	/**
	 * While tracking is off, events are not handled and the result follows isEnabled. Otherwise
	 * every event is reported as consumed.
	 */
	override fun handleTouch(event: MotionEvent): Boolean {
		if (!this.tracking) {
			return this.isEnabled()
		}
		var x:Float
		var y:Float
		when (event.actionMasked) {
			MotionEvent.ACTION_DOWN -> {
				dragging = true
				// Stopping a running fling keeps it from moving the view against the new drag. All
				// positions and the timestamp reset, so the first delta is measured from the down
				// point.
				stopAnimator()
				x = event.x
				y = event.y
				this.lastX = x
				this.lastY = y
				this.startX = x
				this.startY = y
				this.curX = x
				this.curY = y
				this.lastNanos = System.nanoTime()
				this.onTouchDown(x, y)
			}
			// A fling starts only when onTouchUp does not take the release, scrolling is enabled
			// and a drag began with ACTION_DOWN.
			MotionEvent.ACTION_UP -> {
				x = event.x
				y = event.y
				if (!this.onTouchUp(x, y)) {
					if (scrollEnabled && dragging) {
						startFling(x, y)
					}
				}
				dragging = false
			}
			MotionEvent.ACTION_CANCEL -> {
				dragging = false
				onFling(0f, 0f)
			}
			MotionEvent.ACTION_MOVE -> {
				x = event.x
				y = event.y
				this.onTouchMove(x, y)
				if (scrollEnabled) {
					// The finger delta is reversed, so the content follows the finger. lastX and
					// lastY update even when scrolling is off.
					moveByFling(lastX - x, lastY - y)
					recordTouch(x, y)
				}
				this.lastX = x
				this.lastY = y
			}
		}
		return true
	}

	/**
	 * Nothing is drawn while the screen is inactive. Parts outside the view get onLayout instead
	 * of render, while scenes that are not Parts are always rendered.
	 */
	override fun renderContent(gl: GL10) {
		if (isActive()) {
			if (isFrameMoving() && isScrollingDirectly()) {
				syncViewArea()
			}

			viewAreaBounds.copyFrom(viewArea)

			for (nextPart: GlScene in this) {
				if (nextPart is Part) {
					if (nextPart.isInView()) {
						nextPart.render(gl)
					} else {
						nextPart.onLayout()
					}
				} else {
					nextPart.render(gl)
				}
			}
		}
	}

	/**
	 * Runs on the main looper, so changeViewArea is always called on the main thread. At most one
	 * tick message, with id 0, is pending at a time.
	 */
	private class ScrollAnimator(private val changeViewArea: (Float, Float) -> Any)
		: Handler(Looper.getMainLooper()) {

		private var running: Boolean = false
		private var step: Int = 0
		private var interval: Float = 0f

		private var startX: Float = 0f
		private var startY: Float = 0f
		private var deltaX: Float = 0f
		private var deltaY: Float = 0f
		private var easing: Easing = Easing.OUT_CUBIC

		fun start(fromX: Float, fromY: Float, toX: Float, toY: Float, aniDuration: Float, easing: Easing) {
			this.running = true
			this.step = 0
			this.startX = fromX
			this.startY = fromY
			this.deltaX = toX
			this.deltaY = toY
			// This is the fraction of the animation done per tick. For example, if frameDelayMs
			// were 16, a duration of 350 would give about 0.046. Ticks would then stop after step
			// 21 reaches about 0.96, because step 22 exceeds 1.
			this.interval = GlConstants.frameDelayMs / aniDuration
			this.easing = easing
			handleMessage(Message())
		}

		fun stop() {
			this.running = false
		}

		override fun handleMessage(msg: Message) {
			// start calls this directly, so clearing queued ticks first keeps an older fling from
			// ticking alongside the new one. After stop, the next queued tick just ends the chain.
			removeMessages(0)
			if (running) {
				val delta = step * interval
				if (delta > 1f) {
					running = false
					return
				} else {
					val tween: Float = this.easing.ease(delta)
					val x = this.startX + this.deltaX * tween
					val y = this.startY + tween * this.deltaY
					changeViewArea(x, y)
				}
				val message = obtainMessage(0)
				sendMessageDelayed(message, GlConstants.frameDelayMs)
				step++
			}
		}
	}

	protected open fun drawChild(gl: GL10, part: GlScene) {
		part.render(gl)
	}
	protected open fun layoutChild(part: GlScene) {
		part.onLayout()
	}
	fun isFrameMoving(): Boolean {
		return scrollState.isFrameMoving()
	}
	private fun stopAnimator() {
		this.animator.stop()
	}

	protected fun startScroll(startX: Float, startY: Float, deltaX: Float, deltaY: Float, aniDuration: Float, easing: Easing) {
		this.animator.start(startX, startY, deltaX, deltaY, aniDuration, easing)
	}
	/**
	 * In horizontal mode, the hooks receive left and right divided by contentWidth. For a content
	 * width of 3000 and a view of 1000 at left 500, they receive about 0.167 and 0.5. In vertical
	 * mode, they receive top and bottom divided by contentHeight. onViewOffset gets the raw left
	 * or bottom.
	 */
	private fun applyViewArea(left: Float, top:Float, right:Float, bottom:Float) {
		viewArea.left = left
		viewArea.top = top
		viewArea.right = right
		viewArea.bottom = bottom
		when (scrollDirection) {
			ScrollDirection.HORIZONTAL -> {
				onViewOffset(viewArea.getLeft())
				val scaleX = viewArea.getLeft() / contentWidth
				val scaleY = viewArea.getRight() / contentWidth
				onScaleX(scaleX)
				onScaleY(scaleY)
				onScaleXY(scaleX, scaleY)
			}
			ScrollDirection.VERTICAL -> {
				onViewOffset(viewArea.getBottom())
				val scaleY = viewArea.getTop() / contentHeight
				val offsetY = viewArea.getBottom() / contentHeight
				onScaleYVertical(scaleY)
				onOffsetY(offsetY)
				onScaleVertical(scaleY, offsetY)
			}
		}
	}

    protected open fun canHandle(part:Part): Boolean {
        return part.isInView()
    }

    protected open fun onScrollTick() {
        viewAreaBounds.copyFrom(viewArea)
    }

    /**
     * These hooks do nothing here. applyViewArea calls them after every move, so subclasses
     * override them to follow the view position.
     */
    protected open fun onScaleYVertical(scaleY:Float) {}
    protected open fun onOffsetY(offsetY:Float) {}
    protected open fun onViewOffset(offset:Float) {}
    protected open fun onScaleX(scaleX:Float) {}
    protected open fun onScaleXY(scaleX:Float, scaleY:Float) {}
    protected open fun onScaleY(scaleY:Float) {}
    protected open fun onScaleVertical(scaleY:Float, offsetY:Float) {}

	/**
	 * The anchor must lie across the scroll axis; any other value falls back to TOP when
	 * horizontal and to LEFT when vertical. init passes LEFT, which a horizontal container
	 * replaces with TOP.
	 */
	fun setScrollAnchor(frameIoDirection: Anchor) {
		val frameAnchor: Anchor
		if (scrollDirection == ScrollDirection.HORIZONTAL) {
			frameAnchor = if (frameIoDirection === Anchor.TOP || frameIoDirection === Anchor.BOTTOM) frameIoDirection else Anchor.TOP
		} else {
			frameAnchor = if (frameIoDirection === Anchor.LEFT || frameIoDirection === Anchor.RIGHT) frameIoDirection else Anchor.LEFT
		}

		scrollState.addFrameOutput(frameAnchor.getOpposite())
	}

	enum class ScrollDirection {
		HORIZONTAL,
		VERTICAL
	}

	companion object
}
