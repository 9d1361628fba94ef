/*
 * A shaded bar key that, when it has a NumericStyle, draws the style's icon from the bar's first
 * texture and the style's current size as a right-aligned number. drawLabel turns the frame values
 * into a label height of 70% of frameTop, a number size of 60% of that, and two horizontal
 * positions. It then passes these to drawValue, which subclasses override to draw other content.
 */
package app.ui.keypad

import android.content.Context
import app.font.FontFamily
import app.ui.ShadedBar
import javax.microedition.khronos.opengles.GL10
import animation.Anchor
import app.graphics.TextRenderer

open class NumericKeyPart(context: Context, val numericType: FontFamily,
                          width: Int, height: Int,
                          x: Float, frameCenterY: Float, scaleX: Float, scaleY: Float,
                          private val style: NumericStyle?): ShadedBar(context, width, height, x, frameCenterY, scaleX, scaleY) {

	init {
		// The TOP frame anchor is removed for every key. removeFrameIo is final here, so
		// subclasses cannot change what this call does.
		this.removeFrameIo(Anchor.TOP)
	}

	override fun drawLabel(gl: GL10, frameX: Float, frameScaleY: Float, frameLeft: Float, frameTop: Float, scaleX: Float, scaleY: Float) {
		val numericSizeRatio = 0.7f
		val labelHeight = frameTop*numericSizeRatio
		// With a frameTop of 100, the label height is 70 and the number size is 42. The icon is
		// placed at frameX - frameLeft/2 + 35 + 2/3 of scaleX.
		drawValue(gl, frameScaleY, labelHeight, labelHeight*0.6f,
				-frameLeft/2f + labelHeight/2f + frameX + scaleX*2f/3f,
				frameLeft/2f + frameX - 0.8f*scaleX, scaleY)
	}

	protected open fun drawValue(gl: GL10,
				  frameX: Float, labelTop: Float, height: Float, left1: Float, left2: Float,
	                             alpha: Float) {
		// A null style draws nothing here. LocalizedNumericKeyPart passes null and draws its own
		// content in its override.
		if (style != null) {
			val drawer = TextRenderer

			drawer.drawTextureRegionAt(gl, left1, frameX, labelTop, labelTop,
					this.getTexture(0), style.source, alpha, alpha, alpha, this.getOpacity())
			drawer.drawNumericInt(gl, left2, frameX, height, height, numericType.regularStyle,
					style.size,
					-0.46f,
					false, TextRenderer.NumberAlign.RIGHT,
					false, alpha, alpha, alpha, this.getOpacity())
		}
	}

	final override fun removeFrameIo(frameIoDirection: Anchor) {
		super.removeFrameIo(frameIoDirection)
	}
}
