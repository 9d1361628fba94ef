/*
 * Draws texture regions from a bitmap, tinted and faded, inside the frame set up by
 * TintedFrameView. The bounds come from a center point and a size, and the secondary constructor
 * derives that size from the first region along a chosen SizeAxis. The GlLifecycle calls load,
 * unload and clear only pass through to the TextureGroup that owns the texture memory, while
 * drawScene picks regions from the TextureAtlas.
 */
package graphics.sprites

import android.content.Context
import app.graphics.TextRenderer
import app.sprite.SizeAxis
import app.texture.BitmapRes
import app.texture.GlLifecycle
import app.texture.TextureAtlas
import app.texture.TextureGroup
import app.texture.TextureRegion
import javax.microedition.khronos.opengles.GL10

/**
 * Center and size become edges with top above bottom. For example, a center of (0, 0) with width 2
 * and height 4 gives left -1, top 2, right 1 and bottom -2.
 */
open class SideAlignedSprite constructor(context: Context, startAngle: Int, angleSweep: Int, centerX: Float, centerY: Float,
									width: Float, height: Float, bitmapRes: BitmapRes, vararg textures: TextureRegion):
		TintedFrameView(context, startAngle, angleSweep, centerX - width / 2, centerY + height / 2,
				centerX + width / 2, centerY - height / 2), GlLifecycle {
	private val bitmapSource: TextureGroup = TextureGroup(bitmapRes)
	private val textureSet: TextureAtlas = TextureAtlas(*textures)

	// Width and height are derived from the side and the first texture.
	constructor(context: Context, startAngle: Int, angleSweep: Int, centerX: Float, centerY: Float,
				sideAlign: SizeAxis, size: Float, bitmapRes: BitmapRes, vararg textures: TextureRegion):
			this(context, startAngle, angleSweep, centerX, centerY,
					SizeAxis.scaleWidth(sideAlign, size, textures[0]),
					SizeAxis.scaleHeight(sideAlign, size, textures[0]),
					bitmapRes, *textures)

	override fun drawScene(gl: GL10) {
		gl.glEnable(GL10.GL_BLEND)
		gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA)
		val red: Float = getTintRed()
		val green: Float = getTintGreen()
		val blue: Float = getTintBlue()
		val alpha: Float = getTintAlpha() * getOpacity()
		// A count of 0 draws every region in turn. A count n above 0 draws only region n - 1, so a
		// count of 3 draws regions[2], always using bitmap index 0.
		if (getTextureCount() == 0) {
			for (region in getTextures()!!) {
				TextRenderer.drawTextureRegionAt(gl, getFrameRadius(), getFrameDepth(), getFrameBorder(), getFrameAlpha(),
						getBitmapIndex(0), region!!, red, green, blue, alpha)
			}
		} else {
			TextRenderer.drawTextureRegionAt(gl, getFrameRadius(), getFrameDepth(), getFrameBorder(), getFrameAlpha(),
					getBitmapIndex(0), getTextures()!![getTextureCount() - 1]!!, red, green, blue, alpha)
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
}
