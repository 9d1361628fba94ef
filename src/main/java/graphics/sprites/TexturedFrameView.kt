package graphics.sprites

import android.content.Context
import app.texture.BitmapRes
import app.texture.GlLifecycle
import app.texture.TextureAtlas
import app.texture.TextureGroup
import app.texture.TextureRegion
import javax.microedition.khronos.opengles.GL10

/**
 * Frame view that owns a texture group and a set of texture regions.
 *
 * @param context host context
 * @param columns frame columns
 * @param rows frame rows
 */
open class TexturedFrameView(
    context: Context,
    columns: Int,
    rows: Int,
    cellWidth: Float,
    cellHeight: Float,
    spacingX: Float,
    spacingY: Float,
    bitmapRes: BitmapRes,
    vararg textures: TextureRegion
) : FrameView(context, columns, rows, cellWidth, cellHeight, spacingX, spacingY), GlLifecycle {
    /**
     * load, unload and clear act only on this single-bitmap group, never on the atlas.
     */
    private val textureSet = TextureGroup(bitmapRes)
    private val textureArray = TextureAtlas(*textures)

    /**
     * The count comes from the atlas, not from the texture group.
     */
    open fun getTextureCount(): Int = textureArray.index

    /**
     * The index refers to the texture group, not to the atlas regions.
     */
    open fun getTexture(index: Int): Int {
        return textureSet.getTextureId(index)
    }

    open fun getTextures(): Array<TextureRegion> = textureArray.regions

    override fun unload(gl: GL10) {
        textureSet.unload(gl)
    }

    override fun load(context: Context, gl: GL10) {
        textureSet.load(context, gl)
    }

    override fun clear() {
        textureSet.clear()
    }
}
