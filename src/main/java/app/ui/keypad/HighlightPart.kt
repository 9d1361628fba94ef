/*
 * Draws a keypad bar with GL blending turned on. While the flag from setHighlighted is set, it
 * first draws a tinted highlight texture quad and a white gloss quad. It then always draws a flat
 * tinted rectangle over the frame. Every alpha used is the tint alpha multiplied by the view
 * opacity.
 */
package app.ui.keypad

import android.content.Context
import app.atlas.Textures
import graphics.sprites.TintedFrameView
import app.graphics.TextRenderer
import javax.microedition.khronos.opengles.GL10

class HighlightPart(context: Context, width: Int, height: Int, x:Int, y:Int, frameWidth: Int, frameHeight: Int)
	: TintedFrameView(context, width, height, x.toFloat(), y.toFloat(), frameWidth.toFloat(), frameHeight.toFloat()) {

	private var highlighted: Boolean = false

	override fun drawScene(gl: GL10) {
		gl.glEnable(GL10.GL_BLEND)
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA)
		if (highlighted) {
			// The textured quads stop short by a tenth of the span from getFrameX to getFrameTop.
			// For example, a top of 100 and an x of 40 give a delta of 6, so the quads end at 34.
			val delta = (this.getFrameTop() - this.getFrameX()) * 0.1f
			val drawer = TextRenderer
			drawer.drawTextureQuad(gl,
					this.getFrameScaleY(), this.getFrameX(), this.getFrameLeft(), this.getFrameX() - delta,
					Textures.common.textureId, Textures.common.highlightTint,
					this.getTintRed(), this.getTintGreen(), this.getTintBlue(), this.getTintAlpha()*this.getOpacity())
			drawer.drawTextureQuad(gl,
					this.getFrameScaleY(), this.getFrameX(), this.getFrameLeft(), this.getFrameX() - delta,
					Textures.common.textureId, Textures.common.highlightGloss,
					1f, 1f, 1f, this.getTintAlpha()*this.getOpacity())
		}
		val drawer = TextRenderer
		drawer.drawColorRect(gl,
				this.getFrameScaleY(), this.getFrameTop(), this.getFrameLeft(), this.getFrameX(),
				getTintRed(), getTintGreen(), getTintBlue(), getTintAlpha()*getOpacity())
		// Blending is switched off again so that later GL drawing does not inherit the blend state
		// set above.
		gl.glDisable(GL10.GL_BLEND)
	}

	fun setHighlighted(value: Boolean) {
		this.highlighted = value
	}
}
