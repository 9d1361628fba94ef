package app.atlas

import app.texture.BitmapRes
import app.texture.BitmapRes.FileType
import app.texture.BitmapRes.StreamLoader
import app.texture.TextureRegion

/**
 * Loads a title bitmap on a 2048 texture and defines eight 1024-by-256 strips. They sit in two
 * columns at x 0 and x 1024, at y 0, 256, 512 and 1024.
 */
class TitleAtlas(bitmapInterface: StreamLoader, fileType: FileType, fileName: String) :
    BitmapRes(bitmapInterface, fileType, fileName) {
    private val textureSize: Int = 2048

    private val topLeft = TextureRegion(0, 0, 1024, 256, textureSize)

    private val midLeft = TextureRegion(0, 512, 1024, 256, textureSize)

    private val bottomLeft = TextureRegion(0, 1024, 1024, 256, textureSize)

    private val topRight = TextureRegion(1024, 0, 1024, 256, textureSize)

    private val midRight = TextureRegion(1024, 512, 1024, 256, textureSize)

    private val bottomRight = TextureRegion(1024, 1024, 1024, 256, textureSize)

    private val upperLeft = TextureRegion(0, 256, 1024, 256, textureSize)

    private val upperRight = TextureRegion(1024, 256, 1024, 256, textureSize)
}
