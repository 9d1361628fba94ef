/*
 * Draws a spinning texture at the screen centre as an overlay. The direction field picks a
 * WipeStyle, which sets the texture, whether the base panel is drawn under it, and the rotation
 * step and rate. TRANSPARENT draws nothing. setTint stores an ARGB tint in colorValues, which the
 * red, green and blue getters read back for each draw. init centres the spinner, sizes it from the
 * shorter side and sets half alpha.
 */
package app.screen

import android.content.Context
import app.animation.ScaleSettings
import app.atlas.Textures
import app.color.ColorValues
import app.graphics.TextRenderer
import app.texture.BitmapRes
import app.texture.TextureRegion
import graphics.sprites.FramePanel
import javax.microedition.khronos.opengles.GL10

class TimerOverlay(context: Context, width: Int, height: Int) : FramePanel(context, width, height, 1f, 1f, 1f, Textures.common) {
	val red: Float
		get() = this.colorValues.getRed()
	val green: Float
		get() = this.colorValues.getGreen()
	val blue: Float
		get() = this.colorValues.getBlue()
	var radius: Float;
	private var centerX: Float;
	private var centerY: Float;
	/**
	 * Advances only on frames that are actually drawn and is never reset, so the angle keeps
	 * growing.
	 */
	private var frameCount: Int = 0;
	var direction: WipeStyle;
	private val colorValues: ColorValues = ColorValues();

	enum class WipeStyle(
			val palette: BitmapRes,
			val texture: TextureRegion,
			val clockwise: Boolean,
			val frames: Int,
			val angleStep: Int,
	) {
		TRANSPARENT(Textures.common, Textures.common.spinnerA(), true, 1, 8),
		A_DIM_CLOCKWISE(Textures.common, Textures.common.spinnerA(), false, 1, 8),
		A_DIM_COUNTER_CLOCKWISE(Textures.common, Textures.common.spinnerAReverse(), false, 1, -8),
		A_CLOCKWISE(Textures.common, Textures.common.spinnerA(), true, 1, 8),
		A_COUNTER_CLOCKWISE(Textures.common, Textures.common.spinnerAReverse(), true, 1, -8),
		B_DIM_CLOCKWISE(Textures.common, Textures.common.spinnerB(), false, 3, 30),
		B_DIM_COUNTER_CLOCKWISE(Textures.common, Textures.common.spinnerBReverse(), false, 3, -30),
		B_CLOCKWISE(Textures.common, Textures.common.spinnerB(), true, 3, 30),
		B_COUNTER_CLOCKWISE(Textures.common, Textures.common.spinnerBReverse(), true, 3, -30),
	}

	override fun drawScene(gl: GL10): Unit {
		val style: WipeStyle = this.direction;
		if (style === WipeStyle.TRANSPARENT) return;
		// Styles with clockwise false draw the base panel as a backdrop before the spinner.
		if (!style.clockwise) super.drawScene(gl);
		gl.glEnable(GL10.GL_BLEND);
		gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
		// Rotation advances in steps of angleStep every `frames` frames
		val angle = (++frameCount / style.frames).toFloat() * style.angleStep / ScaleSettings.state.scale;
		// radius is passed as both width and height, so the texture is square. For B styles
		// (frames 3, step 30), frameCount 7 gives 7 / 3 = 2 by integer division, so 60 divided by
		// scale.
		TextRenderer.drawTextureRegion(gl, this.centerX, this.centerY, this.radius, this.radius, angle, style.palette.textureId, style.texture, this.red, this.green, this.blue, alpha);
		gl.glDisable(GL10.GL_BLEND);
	}

	fun setTint(i: Int): Unit {
		this.colorValues.setArgb(i);
	}
	init {
		this.centerX = width.toFloat() / 2f;
		this.centerY = height.toFloat() / 2f;
		// One seventh of the shorter side, e.g. 1080 wide by 1920 high gives about 154.3.
		this.radius = if (width < height) (width.toFloat() / 7f) else (height.toFloat() / 7f);
		this.direction = WipeStyle.A_CLOCKWISE;
		alpha = 0.5f;
		setColor(-16777216);
		setInteractionLocked(true);
	}
}
