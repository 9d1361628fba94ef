/*
 * Draws texture regions from a bitmap as quads stretched over fixed bounds, tinted and faded by
 * the scene opacity. The secondary constructor supplies a single region built from the bounds
 * themselves. Texture state sits in the TextureGroup, reached through the GlLifecycle calls.
 * drawScene chooses which regions to draw from the TextureAtlas.
 */
package graphics.sprites

import android.content.Context
import app.color.MutableColor
import app.graphics.TextRenderer
import app.texture.BitmapRes
import app.texture.GlLifecycle
import app.texture.TextureAtlas
import app.texture.TextureGroup
import app.texture.TextureRegion
import javax.microedition.khronos.opengles.GL10

open class TiledSprite constructor(context: Context, private var left: Float, private var top: Float, private var right: Float,
							  private var bottom: Float, bitmapRes: BitmapRes, vararg textures: TextureRegion): GlScene(context), GlLifecycle {
	private val bitmapSource: TextureGroup = TextureGroup(bitmapRes)
	private val textureSet: TextureAtlas = TextureAtlas(*textures)
	/**
	 * Created with no arguments and never written in this class, so the tint comes from
	 * MutableColor's initial values unless a subclass overrides the inset getters.
	 */
	private val insets: MutableColor = MutableColor()

	// Uses a single region built from the bounds and the bitmap.
	constructor(context: Context, left: Float, top: Float, right: Float, bottom: Float, bitmapRes: BitmapRes):
			this(context, left, top, right, bottom, bitmapRes, TextureRegion.create(context, left, top, right, bottom, bitmapRes))

	override fun drawScene(gl: GL10) {
		gl.glEnable(GL10.GL_BLEND)
		gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA)
		val red: Float = getInsetBottom()
		val green: Float = getInsetEnd()
		val blue: Float = getInsetTop()
		val alpha: Float = getInsetStart() * getOpacity()
		// A count of 0 draws every region over the same bounds. A count n above 0 draws only
		// region n - 1, so a count of 2 draws regions[1].
		if (getTextureCount() == 0) {
			for (region in getTextures()!!) {
				TextRenderer.drawTextureQuad(gl, left, top, right, bottom, getBitmapIndex(0), region!!, red, green, blue, alpha)
			}
		} else {
			TextRenderer.drawTextureQuad(gl, left, top, right, bottom, getBitmapIndex(0),
					getTextures()!![getTextureCount() - 1]!!, red, green, blue, alpha)
		}
		gl.glDisable(GL10.GL_BLEND)
	}

	override fun unload(gl: GL10) {
		bitmapSource.unload(gl)
	}

	override fun load(context: Context, gl: GL10) {
		bitmapSource.load(context, gl)
	}

	override fun clear() {
		bitmapSource.clear()
	}

	open fun getBitmapIndex(index: Int): Int {
		return bitmapSource.getTextureId(index)
	}

	open fun getTextureCount(): Int {
		return textureSet.index
	}

	open fun getTextures(): Array<TextureRegion> {
		return textureSet.regions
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
