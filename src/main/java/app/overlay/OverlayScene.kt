/*
 * A screen that stretches the logo texture over the whole screen and shows a loading indicator on
 * top of it; subclasses add their own reaction in onResume.
 */
package app.overlay

import android.content.Context
import app.atlas.Textures
import app.screen.LoadingScreen
import app.ui.scroll.GlScreen
import graphics.sprites.GlScene
import graphics.sprites.TiledSprite

/**
 * A Page with image
 */
open class OverlayScene(context: Context, screenWidth: Int, screenHeight: Int) : GlScreen(context) {
    init{
        addChild(
            TiledSprite(context, 0f, screenHeight.toFloat(),
            screenWidth.toFloat(), 0f, Textures.logo)
        )

        val loader = LoadingScreen(context, screenWidth, screenHeight)
        loader.setRadius(screenWidth * 0.1f)
        loader.setAlpha(0xd89b20)
        loader.isVisible = true
        addChild(loader)
    }

    /**
     * Final, so the addChild calls made in init cannot reach a subclass override.
     */
    final override fun addChild(glParts: GlScene) {
        super.addChild(glParts)
    }

}
