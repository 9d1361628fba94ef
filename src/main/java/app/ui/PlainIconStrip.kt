/*
 * Square variant of IconStrip whose drawIcon swaps the three-piece bar for a single button texture
 * plus its overlay, both drawn at the displayed size, and then draws the icon row through the
 * inherited drawIconScaled. drawIconAtScale calls drawIcon with a fixed tint scaled by the theme's
 * alpha.
 */
package app.ui

import app.atlas.Textures
import app.core.ThemeColor
import app.graphics.TextRenderer
import app.texture.TextureRegion
import javax.microedition.khronos.opengles.GL10

class PlainIconStrip : IconStrip {
    /**
     * size is passed as both width and height to the width/height parent constructor, so an empty
     * texture list gives a ratio of 1.0 instead of throwing.
     */
    constructor(
        x: Float,
        y: Float,
        size: Float,
        vararg iconTextures: TextureRegion
    ) : super(x, y, size, size, *iconTextures)

    override fun drawIcon(
        gl: GL10,
        texture: Int,
        red: Float,
        green: Float,
        blue: Float,
        alpha: Float
    ) {
        if (isTouchable) {
            val act = displayedWidth
            val h = displayedHeight
            val brightness = displayScale * this.alpha
            val texPtr = Textures.common.textureId
            val drawer = TextRenderer
            if (isPressed) {
                drawer.drawTextureRegionAt(gl, x, y, act, h, texPtr,
                    Textures.common.pressedButton,
                    brightness * red, brightness * green,
                    brightness * blue, alpha)
                drawer.drawTextureRegionAt(gl, x, y, act, h, texPtr,
                    Textures.common.pressedButtonOverlay, brightness, brightness, brightness, alpha)
            } else {
                drawer.drawTextureRegionAt(gl, x, y, act, h, texPtr,
                    Textures.common.button,
                    brightness * red, brightness * green,
                    brightness * blue, alpha)
                drawer.drawTextureRegionAt(gl, x, y, act, h, texPtr,
                    Textures.common.buttonOverlay, brightness, brightness, brightness, alpha)
            }
            drawIconScaled(gl, texture, h, brightness, alpha)
        }
    }

    fun drawIconAtScale(gl: GL10, texture: Int, alpha: Float) {
        // Fixed tint of 0.2, 0.7 and 0.9, each times the theme alpha; with theme alpha 0.5 the
        // base receives 0.1, 0.35 and 0.45 before brightness is applied.
        drawIcon(
            gl, texture,
            ThemeColor.getCurrentTheme().alpha * 0.2f,
            ThemeColor.getCurrentTheme().alpha * 0.7f,
            ThemeColor.getCurrentTheme().alpha * 0.9f,
            alpha
        )
    }
}
