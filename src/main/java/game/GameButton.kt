/*
 * Draws a textured button as two layers from the shared common atlas, a tinted base and then an
 * untinted highlight, and then hands the subclass a content rectangle and brightness through
 * drawButtonContent. Setting pressed, or having a flipped frame, switches both layers to their
 * pressed textures, scales brightness by GlConstants.stiffness and shrinks the content offset.
 * Blending is switched on at the start of drawScene and off at its end, so subclass content is
 * drawn with blending enabled.
 */
package game

import android.content.Context
import app.animation.GlConstants
import app.atlas.Textures
import app.core.ThemeColor
import app.graphics.TextRenderer
import graphics.sprites.TexturedFrameView
import javax.microedition.khronos.opengles.GL10

/**
 * ゲームボタン
 */
abstract class GameButton(
    context: Context,
    directionSteps: Int,
    framesPerDirection: Int,
    centerX: Float,
    centerY: Float,
    frameWidth: Float,
    frameHeight: Float,
    gameButtonPict: GameButtonPict
) : TexturedFrameView(
    context,
    directionSteps,
    framesPerDirection,
    centerX + frameWidth / 2f,
    centerY - frameHeight / 2f,
    frameWidth,
    frameHeight,
    Textures.common
) {
    /**
     * Read on every drawScene; while true the pressed textures and stiffness-scaled colors are
     * used, whatever the animation state.
     */
    var pressed:Boolean = false
    open var gameButtonPict:GameButtonPict = gameButtonPict

    /**
     * Before this runs, the superclass has already received x = centerX + frameWidth/2 and y =
     * centerY - frameHeight/2; e.g. center (100, 200) with a 40 by 60 frame is passed on as (120,
     * 170).
     */
    init {
        initButton()
    }

    /**
     * Runs once from init; it ties the scroll speed to the same stiffness constant that scales
     * pressed colors and turns off frame looping.
     */
    private fun initButton() {
        setScrollSpeed(GlConstants.stiffness)
        setFrameLooping(false)
    }

    /**
     * ボタンの内容を表す。
     */
    protected abstract fun drawButtonContent(gl: GL10,  offsetX: Float, offsetY: Float, width: Float, height: Float, scaleVelocity: Float)

    /**
     * テクスチャ付きのボタンを描画する
     */
    override fun drawScene(gl: GL10) {

        gl.glEnable(GL10.GL_BLEND)
        // Source factor GL_ONE with one-minus-source-alpha is the premultiplied-alpha blend, so
        // the colors passed below are expected to already include alpha.
        gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA)

        val frames = Textures.common.textureId

        // アニメーションするかどうかをチェックする
        val ignoreAnimationCycle:Boolean = (isFrameFlipped ||  pressed)
        // Example: with frameScaleX 1.0 the brightness becomes exactly GlConstants.stiffness when
        // pressed or flipped, and stays 1.0 otherwise.
        val scaleVelocity:Float = if (ignoreAnimationCycle) {
            frameScaleX*GlConstants.stiffness
        } else {
            frameScaleX
        }
        // Both layers are drawn as a square whose side is the smaller of the border and alpha
        // values. The same size sets the content offset, frameDepth + size*5/192 when pressed and
        // frameDepth + size*15/192 otherwise; with size 192 that adds 5 or 15.
        val size:Float = kotlin.math.min(getFrameBorder(), getFrameAlpha())

        // ボタンのフレームを描く
        if (ignoreAnimationCycle) {
            // The base layer carries the tint: each RGB channel is the tint times scaleVelocity,
            // and alpha is opacity times tintAlpha.
            TextRenderer.drawTextureRegionAt(
                gl,
                frameSpacing,
                frameDepth,
                size,
                size,
                frames,
                Textures.common.pressedButtonBase(),
                scaleVelocity * tintRed,
                scaleVelocity * tintGreen,
                scaleVelocity * tintBlue,
                opacity * tintAlpha,
            )
            // Drawn after the base so it lies on top; its RGB uses only scaleVelocity, so the
            // highlight keeps neutral shading over any tint color.
            TextRenderer.drawTextureRegionAt(
                gl,
                frameSpacing,
                frameDepth,
                size,
                size,
                frames,
                Textures.common.pressedButtonHighlight(),
                scaleVelocity,
                scaleVelocity,
                scaleVelocity,
                opacity * tintAlpha,
            )
        } else {
            // Same base-then-highlight order as the pressed branch, using the unpressed textures.
            TextRenderer.drawTextureRegionAt(
                gl,
                frameSpacing,
                frameDepth,
                size,
                size,
                frames,
                Textures.common.buttonBase(),
                scaleVelocity * tintRed,
                scaleVelocity * tintGreen,
                scaleVelocity * tintBlue,
                opacity * tintAlpha,
            )
            TextRenderer.drawTextureRegionAt(
                gl,
                frameSpacing,
                frameDepth,
                size,
                size,
                frames,
                Textures.common.buttonHighlight(),
                scaleVelocity,
                scaleVelocity,
                scaleVelocity,
                opacity * tintAlpha,
            )
        }

        // コンテンツを描く

        drawButtonContent(
            gl,
            frameSpacing,
            frameDepth + size * (if (ignoreAnimationCycle) 5f else 15f) / 192f,
            frameBorder,
            frameAlpha,
            scaleVelocity * ThemeColor.getCurrentTheme().alpha
        )
        // Turned off only after drawButtonContent, so the content is drawn with the same blend
        // function; the content brightness it received was scaleVelocity times the current theme's
        // alpha.
        gl.glDisable(GL10.GL_BLEND)
    }
}
