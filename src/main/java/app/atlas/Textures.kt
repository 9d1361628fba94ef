/*
 * Holds the app's shared bitmap resources as companion-object singletons. logo, loadingWheel,
 * common, particles and effect are built when the companion first initializes. title and the three
 * board resources are built on first read through Kotlin's synchronized lazy delegate. All files
 * except the logo come through the asset loader from the img directory.
 */
package app.atlas

import app.texture.BitmapRes
import app.texture.BitmapRes.FileType
import app.texture.BitmapRes.StreamLoader
import java.io.File

class Textures {

    companion object {
        /**
         * Uses the platform separator, so it yields "img/" on Android.
         */
        val imageDir = "img" + File.separator
        /**
         * The only resource loaded through the drawable loader rather than from the image
         * directory.
         */
        val logo = BitmapRes(StreamLoader.drawableLoader, FileType.NORMAL, "cilogo.png")

        val loadingWheel = BitmapRes(StreamLoader.assetLoader, FileType.NORMAL, imageDir + "loading_wheel.png")

        val common = TextureAtlas(StreamLoader.assetLoader, FileType.NORMAL, imageDir + "common.png")

        // Some callers read it in getter form (Textures.getCommon()); the JVM name keeps clear of
        // the property's own getter.
        @JvmName("commonAtlas")
        fun getCommon(): TextureAtlas = common

        // ... and in call form (Textures.common()).
        fun common(): TextureAtlas = common

        val particles =
                ParticleAtlas(StreamLoader.assetLoader, FileType.NORMAL, imageDir + "particles.png")

        val effect = BitmapRes(StreamLoader.assetLoader, FileType.NORMAL, imageDir + "effect.png")

        private val title: TitleAtlas by lazy {
            TitleAtlas(StreamLoader.assetLoader, FileType.NORMAL, imageDir + "title.png")
        }

        /**
         * The board atlases load on first access, so a board screen pays the load cost only when
         * it first reads them.
         */
        val boardBase: BoardBase by lazy {
            BoardBase(StreamLoader.assetLoader, FileType.NORMAL, imageDir + "board_base.png")
        }

        val boardFrame: BoardFrame by lazy {
            BoardFrame(StreamLoader.assetLoader, FileType.NORMAL, imageDir + "board_frame.png")
        }

        val boardZigzag: BoardZigzag by lazy {
            BoardZigzag(StreamLoader.assetLoader, FileType.NORMAL, imageDir + "board_zigzag.png")
        }
    }
}
