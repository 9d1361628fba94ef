package app.ui

import android.content.Context
import app.atlas.Textures
import app.core.ThemeColor
import app.graphics.TextRenderer
import app.texture.TextureRegion
import graphics.sprites.TexturedFrameView
import javax.microedition.khronos.opengles.GL10

/**
 * Square button (iconSize is used for both sides) with one or more icon regions drawn over it.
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
     * Aspect ratio of the first region, taken as an absolute value; 1 when no regions are given.
     */
    protected val textureScale: Float =
        if (textures.isNotEmpty()) Math.abs(textures[0].ratioWidthHeight) else 1.0f

    override fun drawScene(gl: GL10) {
        gl.glEnable(GL10.GL_BLEND)
        // 1 and 771 are GL_ONE and GL_ONE_MINUS_SRC_ALPHA, the same premultiplied blend that
        // ShadedBar uses.
        gl.glBlendFunc(1, 771)
        // The whole button is drawn 5% of its height lower, e.g. 9.6 units for height 192.
        val pressOffset = getFrameAlpha() * -0.05f
        val textureYScale = getFrameDepth() + pressOffset
        val x1 = getFrameSpacing() - getFrameBorder() / 2.0f
        val y1 = textureYScale + getFrameAlpha() / 2.0f
        val x2 = getFrameSpacing() + getFrameBorder() / 2.0f
        val y2 = textureYScale - getFrameAlpha() / 2.0f
        val max = getFrameScaleX() * getFrameZoom()
        val atlas = TextRenderer
        val texPtr = Textures.common.textureId
        if (isFrameFlipped()) {
            atlas.drawTextureQuad(
                gl,
                x1,
                y1,
                x2,
                y2,
                texPtr,
                Textures.common.pressedButton,
                max * getTintAlpha(),
                max * getTintBlue(),
                max * getTintGreen(),
                getTintRed() * getOpacity()
            )
            atlas.drawTextureQuad(
                gl, x1, y1, x2, y2, texPtr, Textures.common.pressedButtonOverlay, max, max, max, getTintRed() * getOpacity()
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
                max * getTintAlpha(),
                max * getTintBlue(),
                max * getTintGreen(),
                getTintRed() * getOpacity()
            )
            atlas.drawTextureQuad(
                gl, x1, y1, x2, y2, texPtr, Textures.common.buttonOverlay, max, max, max, getTintRed() * getOpacity()
            )
        }
        // Icons are raised 15 per 192 of height when released and 5 when pressed.
        val offsetY = (if (isFrameFlipped()) 5.0f else 15.0f) * getFrameAlpha() / 192.0f
        drawOverlay(gl, getFrameSpacing(), textureYScale, getFrameAlpha(), offsetY, max)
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
        // For width 100, edgeScale 0.5 and ratio 2 this gives 100 and 50.
        val newHeight = textureScale * width * edgeScale
        val newWidth = width * edgeScale
        // Index 0 draws every texture stacked; otherwise only the selected one
        if (getTextureCount() == 0) {
            for (region in getTextures()) {
                drawer.drawTextureRegionAt(
                    gl, x, y + height, newHeight, newWidth, getTexture(0),
                    region, color, color, color,
                    getTintRed() * this.getOpacity()
                )
            }
        } else {
            // A nonzero textureCount n selects textures[n - 1], so n must lie in 1..textures.size.
            drawer.drawTextureRegionAt(
                gl, x, y + height, newHeight, newWidth, getTexture(0),
                getTextures()[getTextureCount() - 1], color, color, color,
                getTintRed() * this.getOpacity()
            )
        }
    }

    protected abstract fun drawOverlay(
        gl: GL10,
        x: Float,
        y: Float,
        width: Float,
        height: Float,
        brightness: Float
    )
}
