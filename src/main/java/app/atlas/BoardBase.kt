/*
 * Loads one board base bitmap through BitmapRes and exposes a single bounds region built from
 * offset 0,0, extent 960 and texture size 1024.
 */
package app.atlas

import app.texture.BitmapRes
import app.texture.BitmapRes.FileType
import app.texture.BitmapRes.StreamLoader
import app.texture.TextureRegion

class BoardBase(bitmapInterface: StreamLoader, fileType: FileType, fileName: String) :
    BitmapRes(bitmapInterface, fileType, fileName) {
    private val textureSize: Int = 1024

    val bounds: TextureRegion = TextureRegion(0, 0, 960, 960, textureSize)
}
