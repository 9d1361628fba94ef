/*
 * Builds sprite-bitmap font sources from image assets and wraps each one in a
 * TextRenderer.NumericFont, which FontFamily groups by script. The sources are private, so callers
 * reach them only through the styles. Companion fields are created in declaration order when the
 * companion is first used, so each source already exists when the style that wraps it is built.
 */
package app.font

import app.atlas.Textures
import app.graphics.TextRenderer
import app.texture.BitmapRes
import app.texture.SpriteBitmapRes

class FontPresets {
    companion object {
        private val notoSansFont = SpriteBitmapRes(
            BitmapRes.StreamLoader.assetLoader,
            BitmapRes.FileType.NORMAL,
            Textures.imageDir + "noto_sans.png",
            512,
        )
        private val notoSansBoldFont = SpriteBitmapRes(
            BitmapRes.StreamLoader.assetLoader,
            BitmapRes.FileType.NORMAL,
            Textures.imageDir + "noto_sans_bold.png",
            512,
        )
        /**
         * The small variants pass 256 where the regular and bold ones pass 512.
         */
        private val notoSansSmallFont = SpriteBitmapRes(
            BitmapRes.StreamLoader.assetLoader,
            BitmapRes.FileType.NORMAL,
            Textures.imageDir + "noto_sans_s.png",
            256,
        )
        private val amiriFont = SpriteBitmapRes(
            BitmapRes.StreamLoader.assetLoader,
            BitmapRes.FileType.NORMAL,
            Textures.imageDir + "num_amiri.png",
            512,
        )
        private val amiriBoldFont = SpriteBitmapRes(
            BitmapRes.StreamLoader.assetLoader,
            BitmapRes.FileType.NORMAL,
            Textures.imageDir + "num_amiri_bold.png",
            512,
        )
        private val amiriSmallFont = SpriteBitmapRes(
            BitmapRes.StreamLoader.assetLoader,
            BitmapRes.FileType.NORMAL,
            Textures.imageDir + "num_amiri_s.png",
            256,
        )

        /**
         * Every style passes the same 1.35f, 0f, null and font file name; only the sprite source
         * differs, so the Amiri styles also carry the Noto Sans file name.
         */
        val notoSansStyle = TextRenderer.NumericFont(notoSansFont, 1.35f, 0f, null, "NotoSans-Regular.ttf")
        val notoSansBoldStyle = TextRenderer.NumericFont(notoSansBoldFont, 1.35f, 0f, null, "NotoSans-Regular.ttf")
        val notoSansSmallStyle = TextRenderer.NumericFont(notoSansSmallFont, 1.35f, 0f, null, "NotoSans-Regular.ttf")
        val amiriStyle = TextRenderer.NumericFont(amiriFont, 1.35f, 0f, null, "NotoSans-Regular.ttf")
        val amiriBoldStyle = TextRenderer.NumericFont(amiriBoldFont, 1.35f, 0f, null, "NotoSans-Regular.ttf")
        val amiriSmallStyle = TextRenderer.NumericFont(amiriSmallFont, 1.35f, 0f, null, "NotoSans-Regular.ttf")
    }
}
