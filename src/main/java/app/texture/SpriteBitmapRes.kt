/*
 * Treats the image as size by size pixels, split into a 4-by-4 grid of equal cells, and builds a
 * TextureRegion for every cell. The top two rows and the first two cells of the third row go into
 * SpriteLayout. The other six cells are private fields of the outer class. All regions use size as
 * the texture size, so their UV values are fractions of the whole image.
 */
package app.texture

import app.texture.BitmapRes.FileType
import app.texture.BitmapRes.StreamLoader
import java.util.Random

/**
 * sprite を扱いやすくするためのクラス
 */
class SpriteBitmapRes(
    loader: StreamLoader,
    fileType: FileType,
    fileName: String,
    level: Int
) :
    BitmapRes(loader, fileType, fileName) {

    /**
     * 画像の幅
     */
    val size: Int = level

    /**
     * 画像の幅の1/4
     */
    private val quarter = size / 4

    /**
     * sprite の各領域をまとめたクラス
     */
    class SpriteLayout(size: Int, quarter: Int) {

        private val random: Random = Random(System.currentTimeMillis())

        private val topLeft: TextureRegion = TextureRegion(0, 0, quarter, quarter, size)

        val topMidLeft: TextureRegion

        val topMidRight: TextureRegion

        val topRight: TextureRegion

        val midLeft: TextureRegion

        val center: TextureRegion

        val midRight: TextureRegion

        val bottomRight: TextureRegion

        val bottomLeft: TextureRegion

        val bottomMid: TextureRegion

        init {
            // Column and row times quarter give the pixel origin: for size 256, topMidRight starts
            // at x 128, so u0 is 0.5 and u1 is 0.25.
            topMidLeft = TextureRegion(quarter, 0, quarter, quarter, size)
            topMidRight = TextureRegion(quarter * 2, 0, quarter, quarter, size)
            topRight = TextureRegion(quarter * 3, 0, quarter, quarter, size)

            midLeft = TextureRegion(0, quarter, quarter, quarter, size)
            center = TextureRegion(quarter, quarter, quarter, quarter, size)
            midRight = TextureRegion(quarter * 2, quarter, quarter, quarter, size)
            bottomRight = TextureRegion(quarter * 3, quarter, quarter, quarter, size)

            bottomLeft = TextureRegion(0, quarter * 2, quarter, quarter, size)
            bottomMid = TextureRegion(quarter, quarter * 2, quarter, quarter, size)
        }
    }

    val layout: SpriteLayout

    /**
     * quarter is size / 4 in integer division, so size 256 gives 64-pixel cells and size 100 gives
     * 25. Any size below 4 gives 0, and this first region then throws IllegalArgumentException.
     */
    private val topLeft: TextureRegion = TextureRegion(quarter * 2, quarter * 2, quarter, quarter, size)

    private val topMidLeft: TextureRegion = TextureRegion(quarter * 3, quarter * 2, quarter, quarter, size)

    private val topMidRight: TextureRegion = TextureRegion(0, quarter * 3, quarter, quarter, size)

    private val midLeft: TextureRegion = TextureRegion(quarter, quarter * 3, quarter, quarter, size)

    private val center: TextureRegion = TextureRegion(quarter * 2, quarter * 3, quarter, quarter, size)

    private val midRight: TextureRegion = TextureRegion(quarter * 3, quarter * 3, quarter, quarter, size)

    /**
     * This runs after quarter is set, because property initializers and init blocks run in
     * declaration order.
     */
    init {
        layout = SpriteLayout(size, quarter)
    }
}
