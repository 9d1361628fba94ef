/*
 * Holds two title sprite sheets, loaded from PNG files in the asset image folder on first access;
 * Kotlin's default lazy is synchronized, so each file is read once and the same object is returned
 * to every thread.
 */
package app.ads2

import app.atlas.Textures
import app.texture.BitmapRes.FileType
import app.texture.BitmapRes.StreamLoader

/**
 * The two title sheets. Each holds the game's title in several languages, one 1024x170 strip per
 * language; GameConfigFactory picks the strips. Built on first use.
 */
object TitleImages {
    val titleOne: SpriteSheetFile by lazy {
        SpriteSheetFile(StreamLoader.assetLoader, FileType.NORMAL, Textures.imageDir + "title_one.png")
    }

    val titleTwo: SpriteSheetFile by lazy {
        SpriteSheetFile(StreamLoader.assetLoader, FileType.NORMAL, Textures.imageDir + "title_two.png")
    }
}
