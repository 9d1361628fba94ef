/*
 * Base for a square frame view drawn as a button. drawScene draws one button texture (the pressed
 * one when isFrameFlipped is set) and its overlay from Textures.common, then a subclass layer
 * through drawOverlay, then the icon regions through drawTextures. The whole button is shifted by
 * 5% of its height, and the icon gets a further pressed-dependent offset. textureScale and
 * edgeScale size the icon relative to frameAlpha.
 */
package app.ui

import android.content.Context
import app.atlas.Textures
import app.core.ThemeColor
import app.graphics.TextRenderer
import app.texture.TextureRegion
import graphics.sprites.TexturedFrameView
import javax.microedition.khronos.opengles.GL10

/**
 * iconSize is used as both width and height; edgeScale multiplies both icon dimensions in
 * drawTextures.
 */
abstract class TexturedIcon(
    context: Context,
    ratioWidth: Int,
    ratioHeight: Int,
    x: Float,
    y: Float,
    iconSize: Float,
    protected val edgeScale: Float,
    vararg textures: TextureRegion
) : TexturedFrameView(
    context,
    ratioWidth,
    ratioHeight,
    x,
    y,
    iconSize,
    iconSize,
    Textures.common,
    *textures
) {
    /**
     * Aspect ratio of the first texture, or 1.0 when none are given.
     */
    protected val textureScale: Float =
        if (textures.isNotEmpty()) Math.abs(textures[0].ratioWidthHeight) else 1.0f

    override fun drawScene(gl: GL10) {
        gl.glEnable(GL10.GL_BLEND)
        // Same blend factors as the bar: the source colour is added at full strength, not
        // multiplied by its alpha.
        gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA)
        // Minus 5% of the height in both states: frameAlpha 100 moves the centre 5 units toward
        // negative y.
        val pressOffset = frameAlpha * -0.05f
        val textureYScale = frameDepth + pressOffset
        val x1 = frameSpacing - frameBorder / 2.0f
        val y1 = textureYScale + frameAlpha / 2.0f
        val x2 = frameSpacing + frameBorder / 2.0f
        val y2 = textureYScale - frameAlpha / 2.0f
        val max = frameScaleX * frameZoom
        val atlas = TextRenderer
        val texPtr = Textures.common.textureId
        if (isFrameFlipped) {
            atlas.drawTextureQuad(
                gl,
                x1,
                y1,
                x2,
                y2,
                texPtr,
                Textures.common.pressedButton,
                max * tintRed,
                max * tintGreen,
                max * tintBlue,
                tintAlpha * opacity
            )
            atlas.drawTextureQuad(
                gl, x1, y1, x2, y2, texPtr, Textures.common.pressedButtonOverlay, max, max, max, tintAlpha * opacity
            )
        } else {
            atlas.drawTextureQuad(
                gl,
                x1,
                y1,
                x2,
                y2,
                texPtr,
                Textures.common.button,
                max * tintRed,
                max * tintGreen,
                max * tintBlue,
                tintAlpha * opacity
            )
            atlas.drawTextureQuad(
                gl, x1, y1, x2, y2, texPtr, Textures.common.buttonOverlay, max, max, max, tintAlpha * opacity
            )
        }
        // 15 per 192 of height normally and 5 when flipped; frameAlpha 192 gives 15 or 5.
        val offsetY = (if (isFrameFlipped) 5.0f else 15.0f) * frameAlpha / 192.0f
        // Drawn after the button and before the icon regions, so it sits between them; it gets
        // plain brightness, while the regions get brightness × theme alpha.
        drawOverlay(gl, frameSpacing, textureYScale, frameAlpha, offsetY, max)
        drawTextures(
            gl, getFrameSpacing(), textureYScale, getFrameAlpha(), offsetY, max * ThemeColor.getCurrentTheme().alpha
        )
        gl.glDisable(GL10.GL_BLEND)
    }

    protected open fun drawTextures(
        gl: GL10,
        x: Float,
        y: Float,
        width: Float,
        height: Float,
        color: Float
    ) {
        val drawer = TextRenderer
        // With textureScale 1.5, width 100 and edgeScale 0.5 the sizes are 75 and 50; the icon is
        // placed at y + height, which here is the offset.
        val newHeight = textureScale * width * edgeScale
        val newWidth = width * edgeScale
        // Index 0 draws every texture stacked; otherwise only the selected one
        if (getTextureCount() == 0) {
            for (region in getTextures()) {
                drawer.drawTextureRegionAt(
                    gl, x, y + height, newHeight, newWidth, getTexture(0),
                    region, color, color, color,
                    tintAlpha * this.opacity
                )
            }
        } else {
            // With any regions present, only the last one is drawn, at alpha tintAlpha × opacity.
            drawer.drawTextureRegionAt(
                gl, x, y + height, newHeight, newWidth, getTexture(0),
                getTextures()[getTextureCount() - 1], color, color, color,
                tintAlpha * this.opacity
            )
        }
    }

    /**
     * Called once per drawScene with blending on, after the button and before the icon regions,
     * using the shifted centre, the height and the icon offset.
     */
    protected abstract fun drawOverlay(
        gl: GL10,
        x: Float,
        y: Float,
        width: Float,
        height: Float,
        brightness: Float
    )
}
