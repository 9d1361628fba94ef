/*
 * A GlScreen that holds one FpsCounterView and has limited scroll and focus turned on. The short
 * constructor places the counter at 30, 15 with a width of 30, a height of 0, scale 0 and fps
 * display off. setEnabled ignores its argument and always enables the panel.
 */
package app.ui.scroll

import android.content.Context
import app.graphics.TextRenderer
import render.overlay.FpsCounterView

class NumericScrollPanel: GlScreen {
	constructor(context: Context, numericFont: TextRenderer.NumericFont,
	                     x:Float, y:Float, width:Float, height:Float,
	                     scaleX:Float, scaleY:Float,
	                     showFps:Boolean): super(context) {
		addChild(FpsCounterView(context, numericFont, x, y, width, height,
				scaleX, scaleY)
				.setShowFps(showFps)
		)
        this.setLimitedScroll(true)
        this.setFocusable(true)
	}

	constructor(context: Context, numericFont: TextRenderer.NumericFont): this(context, numericFont, 30f, 15f, 30f, 0f, 0f, 0f, false)

	override fun isActive(): Boolean {
		return super.isActive()
	}

	override fun setEnabled(value:Boolean) {
		super.setEnabled(true)// always enabled
	}

}
