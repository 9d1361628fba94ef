/*
 * Loads and unloads a fixed set of BitmapRes objects together, in constructor order, as one
 * GlLifecycle.
 */
package app.texture

import android.content.Context
import javax.microedition.khronos.opengles.GL10

/**
 * 読み込みをグループ化するためのクラス
 */
class TextureGroup(vararg bitmapRes: BitmapRes) : GlLifecycle {

    private val bitmapRes: Array<BitmapRes>

    /**
     * index is 0-based into the constructor arguments; the result is 0 while that image is not
     * loaded.
     */
    fun getTextureId(index: Int): Int {
        return bitmapRes[index].textureId
    }

    /**
     * テクスチャを解放する
     */
    override fun unload(gl: GL10) {
        for (b in bitmapRes) {
            b.unload(gl)
        }
    }

    override fun load(context: Context, gl: GL10) {
        for (b in bitmapRes) {
            b.load(context, gl)
        }
    }

    override fun clear() {}

    init {
        this.bitmapRes = arrayOf(*bitmapRes)
    }
}
