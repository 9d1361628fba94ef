/*
 * Draws language-aware text at a position and angle, tinted by four values and faded by the scene
 * opacity. The horizontal direction and vertical position are passed at each draw. Line breaking,
 * alignment, offset angle and offset ratio go into a LanguageTextHolderImpl once, in init. The
 * text property and setText both write through to that holder, and clear() only marks its text
 * model dirty. load and unload act on a TextureGroup created with no arguments.
 */
package graphics.sprites

import android.content.Context
import android.graphics.Typeface
import app.color.ReadOnlyColor
import app.text.HorizontalAlign
import app.text.LanguageTextHolder
import app.text.LanguageTextHolderImpl
import app.text.SimpleLanguageText
import app.text.TextDirection
import app.text.VerticalPosition
import app.text2.LineBreakerBase
import app.texture.GlLifecycle
import app.texture.TextureGroup
import javax.microedition.khronos.opengles.GL10

/**
 * Text laid out for a language and alignment, drawn at a position with a tint color.
 */
open class TextSprite constructor(context: Context, private var left: Float, private var top: Float, text: String,
		size: Float, typeface: Typeface?, language: LineBreakerBase, align: HorizontalAlign, offsetAngle: Float,
		offsetRatio: Float, direction: TextDirection, wrap: VerticalPosition, private var angle: Float,
		boundsLeft: Float, boundsTop: Float, boundsRight: Float, boundsBottom: Float):
		GlScene(context), GlLifecycle, LanguageTextHolder {
	private val bitmapSource: TextureGroup = TextureGroup()
	private val bounds: ReadOnlyColor
	private val textLayout: LanguageTextHolderImpl
	private var align: TextDirection = direction
	private var verticalAlign: VerticalPosition = wrap
	override fun drawScene(gl: GL10) {
		gl.glEnable(GL10.GL_BLEND)
		gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA)
		// The bounds getters return red, green, blue and alpha of a color built from boundsLeft,
		// boundsTop, boundsRight and boundsBottom. Only the fourth value passed here is multiplied
		// by opacity.
		textModel.drawAtDefaultScale(gl, left, top, angle, align, verticalAlign, getBoundsBottom(), getBoundsRight(), getBoundsTop(),
				getBoundsLeft() * getOpacity())
		gl.glDisable(GL10.GL_BLEND)
	}

	override fun clear() {
		textModel.markDirty()
	}

	override val textModel: SimpleLanguageText
		get() = textLayout.textModel

	override var text: String
		get() = textLayout.text
		set(text) {
		textLayout.text = text
	}

	// Callers set the text in setter form as well (setText(..)); the JVM name keeps clear of the
	// property's own setter.
	@JvmName("updateText")
	fun setText(value: String) {
		text = value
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



	override fun unload(gl: GL10) {
		bitmapSource.unload(gl)
	}

	override fun load(context: Context, gl: GL10) {
		bitmapSource.load(context, gl)
	}

	init {
		bounds = ReadOnlyColor(boundsLeft, boundsTop, boundsRight, boundsBottom)
		// Here align is the HorizontalAlign constructor parameter, which shadows the TextDirection
		// property of the same name inside init.
		textLayout = LanguageTextHolderImpl(text, size, typeface, language, align, offsetAngle, offsetRatio)
	}
}
