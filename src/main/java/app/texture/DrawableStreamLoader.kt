/*
 * Opens a drawable resource by file name for BitmapRes, looking it up by the name without its
 * extension.
 */
package app.texture

import android.content.Context
import app.texture.BitmapRes.StreamLoader
import java.io.FileNotFoundException
import java.io.InputStream

/**
 * Drawable ファイルを BitmapRes でロードするためのローダー
 */
class DrawableStreamLoader : StreamLoader {

    @Throws(FileNotFoundException::class)
    override fun open(context: Context, fileName: String): InputStream {
        var name = fileName
        // "icon.png" becomes "icon"; a dot in first position is kept, so ".png" stays whole.
        val index = name.indexOf('.')
        if (index > 0) {
            name = name.substring(0, index)
        }
        val resId = context.resources.getIdentifier(name, "drawable", context.packageName)
        // A resource id of 0 means no drawable has that name.
        if (resId == 0) {
            throw FileNotFoundException()
        }
        return context.resources.openRawResource(resId)
    }
}
