/*
 * Draws one block of plain text at a position and angle, tinted by four color values and faded by
 * the scene opacity. The text, size and typeface live in a PlainTextHolderImpl exposed through
 * textModel. clear() marks that model dirty rather than freeing anything, while load and unload
 * act on a TextureGroup created with no arguments.
 */
package graphics.sprites

import android.content.Context
import android.graphics.Typeface
import app.color.ReadOnlyColor
import app.text.PlainTextAlt
import app.text.PlainTextHolder
import app.text.PlainTextHolderImpl
import app.text.TextDirection
import app.texture.GlLifecycle
import app.texture.TextureGroup
import javax.microedition.khronos.opengles.GL10

open class TextLabel constructor(context: Context, private var left: Float, private var top: Float, text: String = "",
							size: Float = 0f, typeface: Typeface? = null, direction: TextDirection = TextDirection.CENTER,
							private var angle: Float = 0f, r: Float = 1f, g: Float = 1f, b: Float = 1f, a: Float = 1f):
		GlScene(context), GlLifecycle, PlainTextHolder {
	private val bitmapSource: TextureGroup = TextureGroup()
	private val bounds: ReadOnlyColor
	private val textBox: PlainTextHolderImpl
	private var align: TextDirection = direction

	override fun drawScene(gl: GL10) {
		gl.glEnable(GL10.GL_BLEND)
		gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA)
		// The bottom, right, top and left getters read red, green, blue and alpha from bounds, in
		// that order. Only the fourth value is multiplied by opacity, so the default a of 1f at
		// opacity 0.3 passes 0.3.
		textModel.drawAtDefaultScale(gl, left, top, angle, align, getBoundsBottom(), getBoundsRight(),
				getBoundsTop(), getBoundsLeft() * getOpacity())
		gl.glDisable(GL10.GL_BLEND)
	}

	override fun clear() {
		textModel.markDirty()
	}

	open fun getBoundsLeft(): Float {
		return bounds.getAlpha()
	}

	open fun getBoundsTop(): Float {
		return bounds.getBlue()
	}

	open fun getBoundsRight(): Float {
		return bounds.getGreen()
	}

	open fun getBoundsBottom(): Float {
		return bounds.getRed()
	}

	open fun setText(text: String, size: Float, typeface: Typeface?) {
		textBox.updateText(text, size, typeface)
	}

	override val textModel: PlainTextAlt
		get() = textBox.textModel

	override fun unload(gl: GL10) {
		bitmapSource.unload(gl)
	}

	override fun load(context: Context, gl: GL10) {
		bitmapSource.load(context, gl)
	}

	init {
		bounds = ReadOnlyColor(r, g, b, a)
		textBox = PlainTextHolderImpl(text, size, typeface)
	}
}
