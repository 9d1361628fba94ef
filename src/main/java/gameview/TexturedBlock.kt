/*
 * Side-aligned sprite that, before each draw, sets its red, green and blue tint to the current
 * theme's alpha, so its textures follow the theme's brightness.
 */
package gameview

import android.content.Context
import app.core.ThemeColor
import app.sprite.SizeAxis
import app.texture.BitmapRes
import app.texture.TextureRegion
import graphics.sprites.SideAlignedSprite
import javax.microedition.khronos.opengles.GL10

class TexturedBlock(
    context: Context,
    width: Int,
    height: Int,
    initialCenterX: Float,
    initialCenterY: Float,
    side: SizeAxis,
    centerX: Float,
    bitmapRes: BitmapRes,
    vararg textures: TextureRegion,
) : SideAlignedSprite(context, width, height, initialCenterX, initialCenterY, side, centerX, bitmapRes, *textures) {
    /**
     * Tints are set before super.drawScene on every frame, so a theme change shows on the next
     * draw.
     */
    override fun drawScene(gl: GL10) {
        setTintBlue(ThemeColor.getCurrentTheme().alpha)
        setTintGreen(ThemeColor.currentTheme.alpha)
        setTintRed(ThemeColor.currentTheme.alpha)
        super.drawScene(gl)
    }
}
