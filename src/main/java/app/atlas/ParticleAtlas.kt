package app.atlas

import app.deviceinfo.AppUtils
import app.texture.BitmapRes
import app.texture.BitmapRes.FileType
import app.texture.BitmapRes.StreamLoader
import app.texture.TextureRegion

/**
 * Maps named particle sprites onto fixed regions of a 512 texture loaded through BitmapRes. Some
 * properties always return the same fixed region. Others, such as group, starSheet and star(),
 * draw a random tile or dot from the nested ParticleTiles and ParticleDots sets on each call.
 * Particle code can then read u/v coordinates from whichever region it gets.
 */
class ParticleAtlas(bitmapInterface: StreamLoader, fileType: FileType, fileName: String) :
    BitmapRes(bitmapInterface, fileType, fileName) {
    val largeSprite = TextureRegion(0, 320, 192, 192, 512)
    val frameSprite = TextureRegion(0, 128, 64, 64, 512)
    private val bigSprite = TextureRegion(384, 384, 128, 128, 512)
    val wideSprite = TextureRegion(384, 0, 64, 64, 512)
    val cornerSprite = TextureRegion(448, 0, 64, 64, 512)
    private val midSprite = TextureRegion(256, 384, 128, 128, 512)

    /**
     * Created once per atlas, so repeated random picks reuse the same six region objects.
     */
    val tileSet = ParticleTiles()
    val dotSet = ParticleDots()

    // Named regions the effects use, each one of the sprites above.
    val circle: TextureRegion get() = bigSprite
    val ring: TextureRegion get() = midSprite
    val dust: TextureRegion get() = frameSprite
    val region: TextureRegion get() = frameSprite
    val glowRegion: TextureRegion get() = largeSprite
    val sparkRegion: TextureRegion get() = wideSprite
    val flareRegion: TextureRegion get() = cornerSprite
    val loadingWheel: TextureRegion get() = largeSprite
    val effects: TextureRegion get() = midSprite
    // A random tile or dot on every read, so each spawned particle can differ.
    val group: TextureRegion get() = tileSet.pickTile()
    val starSheet: TextureRegion get() = dotSet.pickDot()
    /**
     * Returns the tile set itself, not one tile, so the caller can pick again later.
     */
    fun getParticleSheet(): ParticleTiles = tileSet
    fun glow(): TextureRegion = largeSprite
    fun star(): TextureRegion = dotSet.pickDot()
    fun spark(): TextureRegion = wideSprite

    /**
     * Six 32-pixel tiles side by side in one row, starting at y 64, from x 0 to x 160.
     */
    class ParticleTiles {
        private val tile0 = TextureRegion(0, 64, 32, 32, 512)

        private val tile1 = TextureRegion(32, 64, 32, 32, 512)

        private val tile2 = TextureRegion(64, 64, 32, 32, 512)

        private val tile3 = TextureRegion(96, 64, 32, 32, 512)

        private val tile4 = TextureRegion(128, 64, 32, 32, 512)

        private val tile5 = TextureRegion(160, 64, 32, 32, 512)
        // One tile of the sheet, picked at random like pickTile.
        fun getRegion(): TextureRegion = pickTile()
        /**
         * Builds a fresh six-element array on each call. nextInt(6) yields 0..5, so every tile can
         * be chosen with equal odds.
         */
        fun pickTile(): TextureRegion {
            return arrayOf<TextureRegion>(tile0, tile1, tile2, tile3, tile4, tile5)[AppUtils.random.nextInt(6)]
        }
    }

    /**
     * Six 64-pixel dots across the top row of the texture, from x 0 to x 320.
     */
    class ParticleDots {
        private val dot0 = TextureRegion(0, 0, 64, 64, 512)

        private val dot1 = TextureRegion(64, 0, 64, 64, 512)

        private val dot2 = TextureRegion(128, 0, 64, 64, 512)

        private val dot3 = TextureRegion(192, 0, 64, 64, 512)

        private val dot4 = TextureRegion(256, 0, 64, 64, 512)

        private val dot5 = TextureRegion(320, 0, 64, 64, 512)
        /**
         * Same scheme as pickTile: a new array each call, indexed by nextInt(6).
         */
        fun pickDot(): TextureRegion {
            return arrayOf<TextureRegion>(dot0, dot1, dot2, dot3, dot4, dot5)[AppUtils.random.nextInt(6)]
        }
    }

    companion object
}
