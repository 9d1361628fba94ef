/*
 * Draws one alpha-blended colored rectangle over its fixed bounds, faded by the scene opacity. The
 * four inset values are kept in a MutableColor, and drawScene reads them back only through the
 * open getters, so a subclass that overrides a getter changes the color passed to drawColorRect.
 */
package graphics.sprites

import android.content.Context
import app.color.MutableColor
import app.graphics.TextRenderer
import javax.microedition.khronos.opengles.GL10

open class BoxSprite constructor(context: Context, private var left: Float, private var top: Float, private var right: Float, private var bottom: Float,
							insetStart: Float, insetTop: Float, insetEnd: Float, insetBottom: Float): GlScene(context) {
	private val insets: MutableColor = MutableColor(insetStart, insetTop, insetEnd, insetBottom)

	override fun drawScene(gl: GL10) {
		gl.glEnable(GL10.GL_BLEND)
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA)
		// Only the last color argument is scaled by opacity, so under the SRC_ALPHA blend an inset
		// start of 0.8 at opacity 0.5 passes 0.4 and draws half as strongly.
		TextRenderer.drawColorRect(gl, left, top, right, bottom, getInsetBottom(), getInsetEnd(), getInsetTop(),
				getInsetStart() * getOpacity())
		gl.glDisable(GL10.GL_BLEND)
	}

	open fun getInsetStart(): Float {
		return insets.getAlpha()
	}

	open fun getInsetTop(): Float {
		return insets.getBlue()
	}

	open fun getInsetEnd(): Float {
		return insets.getGreen()
	}

	open fun getInsetBottom(): Float {
		return insets.getRed()
	}
}
