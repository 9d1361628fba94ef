/*
 * Base for a frame view that draws a three-piece bar from the shared Textures.common atlas and
 * then a label that a subclass supplies through drawLabel. drawScene turns blending on and draws a
 * tinted base plus a brightness-only overlay for each piece, using the pressed textures when
 * isFrameFlipped is set. It then calls drawLabel and turns blending off again. frameSpacing and
 * frameDepth serve as the bar's centre, frameBorder as its width and frameAlpha as its height.
 */
package app.ui

import android.content.Context
import app.atlas.Textures
import app.core.ThemeColor
import app.graphics.TextRenderer
import graphics.sprites.TexturedFrameView
import javax.microedition.khronos.opengles.GL10

abstract class ShadedBar protected constructor(
    context: Context,
    ratioWidth: Int,
    ratioHeight: Int,
    x: Float,
    y: Float,
    width: Float,
    height: Float
) : TexturedFrameView(
    context,
    ratioWidth,
    ratioHeight,
    x,
    y,
    width,
    height,
    Textures.common
) {
    /**
     * Blending is left disabled on return whatever its state was before; drawLabel runs while it
     * is still on.
     */
    override fun drawScene(gl: GL10) {
        gl.glEnable(GL10.GL_BLEND)
        // Premultiplied-alpha blending
        gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA)
        // The rectangle is frameBorder wide centred on frameSpacing and frameAlpha tall centred on
        // frameDepth.
        val x1 = frameSpacing - frameBorder / 2.0f
        // The double minus makes y1 frameDepth plus half of frameAlpha, the edge opposite y2.
        val y1 = frameDepth - -frameAlpha / 2.0f
        val x2 = frameSpacing + frameBorder / 2.0f
        val y2 = frameDepth - frameAlpha / 2.0f
        // Brightness for the RGB of every piece; the alpha of every piece is tintAlpha × opacity.
        val max = frameScaleX * frameZoom
        // Caps are one third of the height: frameAlpha 192 gives 64.
        val diffW = frameAlpha * 64.0f / 192.0f
        val atlas = TextRenderer
        val texPtr = Textures.common.textureId
        // Left cap, stretched middle and right cap: tinted base first, then the untinted overlay
        if (isFrameFlipped) {
            atlas.drawTextureQuad(
                gl,
                x1,
                y1,
                x1 + diffW,
                y2,
                texPtr,
                Textures.common.pressedBarLeft,
                max * tintRed,
                max * tintGreen,
                max * tintBlue,
                tintAlpha * opacity
            )
            atlas.drawTextureQuad(
                gl,
                x1 + diffW,
                y1,
                x2 - diffW,
                y2,
                texPtr,
                Textures.common.pressedBarMiddle,
                max * tintRed,
                max * tintGreen,
                max * tintBlue,
                tintAlpha * opacity
            )
            atlas.drawTextureQuad(
                gl,
                x2 - diffW,
                y1,
                x2,
                y2,
                texPtr,
                Textures.common.pressedBarRight,
                max * tintRed,
                max * tintGreen,
                max * tintBlue,
                tintAlpha * opacity
            )
            // Overlays take brightness only, so the tint colour reaches the base layer alone.
            atlas.drawTextureQuad(
                gl,
                x1,
                y1,
                x1 + diffW,
                y2,
                texPtr,
                Textures.common.pressedBarOverlayLeft,
                max,
                max,
                max,
                tintAlpha * opacity
            )
            atlas.drawTextureQuad(
                gl,
                x1 + diffW,
                y1,
                x2 - diffW,
                y2,
                texPtr,
                Textures.common.pressedBarOverlayMiddle,
                max,
                max,
                max,
                tintAlpha * opacity
            )
            atlas.drawTextureQuad(
                gl,
                x2 - diffW,
                y1,
                x2,
                y2,
                texPtr,
                Textures.common.pressedBarOverlayRight,
                max,
                max,
                max,
                tintAlpha * opacity
            )
        } else {
            atlas.drawTextureQuad(
                gl,
                x1,
                y1,
                x1 + diffW,
                y2,
                texPtr,
                Textures.common.barLeft,
                max * tintRed,
                max * tintGreen,
                max * tintBlue,
                tintAlpha * opacity
            )
            atlas.drawTextureQuad(
                gl,
                x1 + diffW,
                y1,
                x2 - diffW,
                y2,
                texPtr,
                Textures.common.barMiddle,
                max * tintRed,
                max * tintGreen,
                max * tintBlue,
                tintAlpha * opacity
            )
            atlas.drawTextureQuad(
                gl,
                x2 - diffW,
                y1,
                x2,
                y2,
                texPtr,
                Textures.common.barRight,
                max * tintRed,
                max * tintGreen,
                max * tintBlue,
                tintAlpha * opacity
            )
            atlas.drawTextureQuad(
                gl,
                x1,
                y1,
                x1 + diffW,
                y2,
                texPtr,
                Textures.common.barOverlayLeft,
                max,
                max,
                max,
                tintAlpha * opacity
            )
            atlas.drawTextureQuad(
                gl,
                x1 + diffW,
                y1,
                x2 - diffW,
                y2,
                texPtr,
                Textures.common.barOverlayMiddle,
                max,
                max,
                max,
                tintAlpha * opacity
            )
            atlas.drawTextureQuad(
                gl,
                x2 - diffW,
                y1,
                x2,
                y2,
                texPtr,
                Textures.common.barOverlayRight,
                max,
                max,
                max,
                tintAlpha * opacity
            )
        }
        // diffW/64 equals frameAlpha/192, so for frameAlpha 192 the label sits 10 units off centre
        // normally and 5 when flipped. diffW is passed as borderSize, and the label's brightness
        // is theme alpha × brightness.
        drawLabel(
            gl,
            frameSpacing,
            frameDepth + (if (isFrameFlipped) 5.0f else 10.0f) * diffW / 64.0f,
            frameBorder,
            frameAlpha,
            diffW,
            ThemeColor.getCurrentTheme().alpha * max
        )
        gl.glDisable(GL10.GL_BLEND)
    }

    /**
     * Called once per drawScene, after the bar and with blending still on, with the bar's centre,
     * its width and height, and the cap width.
     */
    protected abstract fun drawLabel(
        gl: GL10,
        x: Float,
        y: Float,
        width: Float,
        height: Float,
        borderSize: Float,
        brightness: Float
    )
}
