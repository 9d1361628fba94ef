/*
 * Opens an asset by its path for BitmapRes; a missing asset surfaces as the IOException thrown by
 * the asset manager.
 */
package app.texture

import android.content.Context
import app.texture.BitmapRes.StreamLoader
import java.io.IOException
import java.io.InputStream

/**
 * Asset ファイルを BitmapRes でロードするためのローダー
 */
class AssetStreamLoader : StreamLoader {
    @Throws(IOException::class)
    override fun open(context: Context, fileName: String): InputStream {
        return context.resources.assets.open(
            fileName
        )
    }
}
