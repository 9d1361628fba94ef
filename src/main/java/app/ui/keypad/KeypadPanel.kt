/*
 * Lays out a bottom bar of height frameHeight that holds a highlight background and three equally
 * wide keys in a row. The keys are the localized value key, then a key with the large numeric
 * style, then one with the small style. The highlight flag is pushed into the highlight part just
 * before super.onLayout runs, through onLayout, applyLayout or onClose. onClose skips this while
 * suppressed is set. onFrameEnd clears suppressed and sets pendingFocus back to true.
 */
package app.ui.keypad

import android.content.Context
import android.graphics.Typeface
import app.menu.MenuScreen
import app.font.FontFamily
import app.ui.scroll.GlScreen
import language.Language
import animation.Anchor

class KeypadPanel(context: Context, characterFont: Typeface, numericType: FontFamily,
                  lang: Language,
                  width: Int, height: Int, frameHeight: Int)
	: GlScreen(context), MenuScreen.CloseListener {

	/**
	 * This is the y at which the bar begins. isInBounds accepts a touch only when its y is at or
	 * above this value.
	 */
	private val bottomLimit: Int = height - frameHeight
	private val highlight: HighlightPart
	val valuePart: LocalizedNumericKeyPart
	val leftKey: NumericKeyPart
	val rightKey: NumericKeyPart

	private var suppressed: Boolean = false
	private var pendingFocus: Boolean = false

	init {
		this.highlight = HighlightPart(context, width, height, 0, height, width, bottomLimit)
		highlight.addFrameInput(Anchor.TOP)
		addChild(highlight)
		// The three keys share the width left after four 1% gaps. A width of 1000 gives a
		// valueWidth of (1000 - 40) / 3 = 320, and the first key is centred at 10 + 160 = 170.
		// With a keyStep of 330, the other keys are centred at 500 and 830.
		val valueWidth = (width - 0.01f * width * 4f) / 3f
		val valueLeft = 0.01f * width + valueWidth / 2f

		this.valuePart = LocalizedNumericKeyPart(context, characterFont, numericType,
				lang, width, height,
				valueLeft, height - frameHeight / 2f,
				valueWidth, frameHeight * 0.70f)
		addChild(valuePart)

		// horizontal distance between the centers of neighbouring keys
		val keyStep = 0.01f * width + valueWidth
		val leftKeyX = valueLeft + keyStep
		this.leftKey = NumericKeyPart(context, numericType,
				width, height, leftKeyX, height - frameHeight / 2f,
				valueWidth, frameHeight * 0.70f, NumericStyle.largeStyle())
		addChild(this.leftKey)

		this.rightKey = NumericKeyPart(context, numericType,
				width, height, leftKeyX + keyStep, height - frameHeight / 2f,
				valueWidth, frameHeight * 0.70f, NumericStyle.smallStyle())
		addChild(this.rightKey)

		setFocusable(true)
	}

	/**
	 * Layout runs only while the panel is inactive. pendingFocus is set to true afterwards in both
	 * cases, so the next layout highlights unless setPendingFocus(false) is called before it.
	 */
	override fun onLayout() {
		if (!isActive()) {
			highlight.setHighlighted(pendingFocus)
			super.onLayout()
		}
		pendingFocus = true
	}

	override fun onShow() {
		setEnabled(false)
	}

	protected override fun isInBounds(x: Float, y: Float): Boolean {
		return bottomLimit <= y
	}

	override fun onFrameEnd() {
		suppressed = false
		pendingFocus = true
	}

	fun applyLayout() {
		this.highlight.setHighlighted(pendingFocus)
		super.onLayout()
	}

	fun setPendingFocus(value: Boolean) {
		this.pendingFocus = value
	}

	fun setSuppressed(value: Boolean) {
		this.suppressed = value
	}

	fun setHighlightAlpha(value: Int) {
		highlight.setTintColor(value)
	}

	fun setAlpha(value: Int) {
		valuePart.setTintColor(value)

		leftKey.setTintColor(value)

		rightKey.setTintColor(value)
	}

	/**
	 * This follows the same steps as applyLayout, but it is skipped while setSuppressed(true) is
	 * in effect. Only onFrameEnd or setSuppressed(false) lifts that.
	 */
	override fun onClose() {
		if (!this.suppressed) {
			highlight.setHighlighted(pendingFocus)
			super.onLayout()
		}
	}
}
