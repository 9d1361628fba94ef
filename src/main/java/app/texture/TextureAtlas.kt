package app.texture

/**
 * 数字から 1 スタートで [TextureRegion] を呼び出せるクラス
 */
class TextureAtlas(vararg textures: TextureRegion) {

    /**
     * 定義された TextureRegion の配列 配列の0スタートなので注意
     */
    val regions: Array<TextureRegion> = arrayOf(*textures)

    /**
     * index
     */
    val index: Int = 0

    /**
     * The index is 1-based: getRegion(1) returns regions[0], and 0 throws
     * ArrayIndexOutOfBoundsException.
     */
    fun getRegion(index: Int): TextureRegion {
        return regions[index - 1]
    }
}
