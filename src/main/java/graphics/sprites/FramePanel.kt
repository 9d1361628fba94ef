/*
 * Slides a fixed-aspect frame of a scrollable GL panel in and out of view, and provides helpers
 * that draw textures, numbers, strings, particles and button skins in frame coordinates. The
 * constructor fits a frame with the view's aspect ratio into the texture and passes the matching
 * scale to ScrollContainer. Every helper then maps a point as origin plus scale times the
 * coordinate, so changing originX or originY moves everything drawn. startFrameIn or startFrameOut
 * arms a transition; each update() call advances a counter, eases the origin between off-screen
 * and centred, and at the end notifies the FrameListener and returns to FrameState.NONE. While a
 * transition runs, touches, flings and clicks are held back from the container, and when
 * GlScene.isDefaultEnabled() is true the mirrored helpers reflect x about mirrorEdge and flip
 * alignment or text direction.
 */
package graphics.sprites

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import app.animation.GlConstants
import app.animation.ScaleSettings
import app.graphics.TextRenderer
import app.graphics.TextRenderer.NumberAlign
import app.graphics.TextRenderer.NumericFont
import app.log.LogPriority
import app.sprite.SideSprite
import app.sprite.TouchableSprite
import app.text.PlainTextAlt
import app.text.SimpleLanguageText
import app.text.TextDirection
import app.text.VerticalPosition
import app.texture.BitmapRes
import app.texture.TextureRegion
import logging.LibsLog
import particles.Particle
import animation.Anchor
import animation.Easing
import animation.Frameable
import animation.FrameState
import javax.microedition.khronos.opengles.GL10

/**
 * The scale passed to ScrollContainer comes from computeScale. It is evaluated before init runs
 * and equals frameHeight / viewHeight as init later computes it, so the superclass scale and the
 * frame size agree.
 */
abstract class FramePanel protected constructor(
        context: Context,
        textureWidth: Int,
        textureHeight: Int,
        viewWidth: Float,
        viewHeight: Float,
        userScale: Float,
        scrollDirection: ScrollContainer.Orientation,
        vararg bitmapRes: BitmapRes
) : ScrollContainer(
        context, textureWidth, textureHeight, viewWidth,
        computeScale(textureWidth, textureHeight, viewWidth, viewHeight, userScale),
        true, scrollDirection, *bitmapRes
), Frameable {

    /**
     * Told when a transition finishes; both calls come from update() while it holds the panel's
     * lock.
     */
    interface FrameListener {

        /**
         * Called at the end of a slide-out, after isVisible has already been set to false.
         */
        fun onFrameOut(panel: FramePanel)
        /**
         * Called at the end of a slide-in, once the frame has reached its centred position.
         */
        fun onFrameIn(panel: FramePanel)
    }

    /**
     * Told when a transition starts, not when it ends.
     */
    interface FrameCallback {

        /**
         * Called from startFrameIn before the state becomes FRAME_IN and before the panel is made
         * visible.
         */
        fun show()
        /**
         * Called from startFrameOut before the state becomes FRAME_OUT; the panel stays visible
         * until update() finishes the slide.
         */
        fun onHide()
    }

    /**
     * Size of the frame in texture units, fixed once in init; the slide formulas in update() and
     * the off-screen positions in startFrameIn depend on it.
     */
    private val frameWidth: Float
    private val frameHeight: Float

    /**
     * Update ticks since the transition was armed. It starts negative when a delay was given, and
     * the transition ends once it exceeds frameDuration.
     */
    private var frameCounter: Int = 0
    /**
     * Length of a transition in ticks, never below 1, so the progress division in update() never
     * divides by zero.
     */
    private var frameDuration: Int = 0
    /**
     * Counter divided by duration, read by frameScale and fed to the easing curves; it equals 1 on
     * the last tick of a transition.
     */
    private var frameProgress: Float = 0.toFloat()
    /**
     * Background colour channels in 0..1, used only by drawFadedBackground and changed through
     * setColor or setColorRgb.
     */
    private var colorR: Float = 0.toFloat()
    private var colorG: Float = 0.toFloat()
    private var colorB: Float = 0.toFloat()
    /**
     * NONE when idle, FRAME_IN or FRAME_OUT during a transition; isFrameAnimating and the touch
     * handlers key off it.
     */
    private var frameState: FrameState = FrameState.NONE
    /**
     * Side the frame enters from or leaves towards. Any value other than LEFT, RIGHT, TOP or
     * BOTTOM leaves the origin untouched and logs a warning on each update.
     */
    private var frameDirection: Anchor = Anchor.NONE
    /**
     * Curve for the slide-in position; outCurve drives the slide-out position, while frameScale
     * always uses Easing.OUT_SINE for the fade.
     */
    private var inCurve: Easing
    private var outCurve: Easing

    /**
     * When true, the faded background is drawn 1.5 times the panel height tall.
     */
    protected var enlarged = false

    /**
     * Extra opacity multiplier for the background, read by frameScale; it starts from
     * GlConstants.access.scaleFactor.
     */
    var alpha: Float = 0.toFloat()

    /**
     * Receives onFrameIn and onFrameOut; when null, nobody is told.
     */
    var frameListener: FrameListener? = null

    // Callers set it in setter form (setFrameListener(...)); the JVM name keeps clear of the
    // property's own setter.
    @JvmName("updateFrameListener")
    fun setFrameListener(listener: FrameListener?) {
        frameListener = listener
    }
    /**
     * Receives show and onHide at the start of each transition; may be null.
     */
    var frameCallback: FrameCallback? = null

    /**
     * Same as the main constructor, with vertical scrolling.
     */
    protected constructor(context: Context, textureWidth: Int, textureHeight: Int, viewWidth: Float, viewHeight: Float, userScale: Float, vararg bitmapRes: BitmapRes) : this(context, textureWidth, textureHeight, viewWidth, viewHeight, userScale, ScrollContainer.Orientation.VERTICAL, *bitmapRes)

    init {
        // The initial colour, opacity and easing curves all come from the shared
        // GlConstants.access values. The colour is unpacked from args.startDelay as an Android
        // colour int, with each channel divided by 255.
        val args = GlConstants.access
        colorR = Color.red(args.startDelay) / 255f
        colorG = Color.green(args.startDelay) / 255f
        colorB = Color.blue(args.startDelay) / 255f
        this.alpha = args.scaleFactor
        inCurve = args.hideEasing
        outCurve = args.enterEasing

        // Fit the frame into the texture while keeping the view's aspect ratio
        val textureWidth = textureWidth.toFloat()
        val textureHeight = textureHeight.toFloat()
        // If the texture is relatively narrower than the view, width is the limit; otherwise
        // height is. Example: texture 1000x500, view 400x300, userScale 0.9: 2.0 is not less than
        // 1.33, so frameHeight = 450 and frameWidth = 450 * 400 / 300 = 600.
        if (textureWidth / textureHeight < viewWidth / viewHeight) {
            frameWidth = textureWidth * userScale
            frameHeight = frameWidth * viewHeight / viewWidth
        } else {
            frameHeight = textureHeight * userScale
            frameWidth = frameHeight * viewWidth / viewHeight
        }

        // Centres the frame in the texture; with the example above, originX = (1000 - 600) / 2 =
        // 200 and originY = (500 - 450) / 2 = 25. These are the resting values until a transition
        // moves them.
        originX = (textureWidth - frameWidth) / 2f
        originY = (textureHeight - frameHeight) / 2f

        // The panel starts hidden and becomes visible only when startFrameIn runs.
        hideFrame()
    }

    /**
     * When mirroring is on, negates the x offset from the button centre. drawButtonAnimated then
     * also reflects the button's own x about mirrorEdge, so the whole element lands on the
     * opposite side.
     */
    private fun drawButtonMirrored(gl: GL10, button: SideSprite, centerX: Float, centerY: Float, width: Float, height: Float, textureId: Int, textureX: Int, textureY: Int, textureWidth: Int, textureHeight: Int, r: Float, g: Float, b: Float, opacity: Float) {
        var centerX = centerX
        if (GlScene.isDefaultEnabled()) centerX = -centerX
        drawButtonAnimated(gl, button, centerX, centerY, width, height, textureId, textureX, textureY, textureWidth, textureHeight, r, g, b, opacity)
    }

    /**
     * Reflects an absolute frame x about mirrorEdge when mirroring is on, before the usual origin
     * and scale mapping.
     */
    private fun drawTextureMirrored(gl: GL10, x: Float, y: Float, width: Float, height: Float, angle: Float, textureId: Int, u0: Float, v0: Float, u1: Float, v1: Float, r: Float, g: Float, b: Float, a: Float) {
        var x = x
        if (GlScene.isDefaultEnabled()) x = mirrorEdge - x
        drawTexturedQuad(gl, x, y, width, height, angle, textureId, u0, v0, u1, v1, r, g, b, a)
    }

    /**
     * Turns a centre point into the left, top, right and bottom edges that
     * drawTexturedRectMirrored expects, with top = bottom + height. Example: centre (50, 40) and
     * size 20x10 give left 40, right 60, bottom 35, top 45.
     */
    private fun drawCenteredQuad2(gl: GL10, centerX: Float, centerY: Float, width: Float, height: Float, textureId: Int, textureX: Int, textureY: Int, textureWidth: Int, textureHeight: Int, r: Float, g: Float, b: Float, a: Float) {
        val centerX = centerX - width / 2f
        val centerY = centerY - height / 2f
        drawTexturedRectMirrored(gl, centerX, centerY + height, centerX + width, centerY, textureId, textureX, textureY, textureWidth, textureHeight, r, g, b, a)
    }

    /**
     * Unpacks the region's pixel rectangle for drawCenteredQuad2.
     */
    private fun drawCenteredTexture2(gl: GL10, centerX: Float, centerY: Float, width: Float, height: Float, textureId: Int, texture: TextureRegion, r: Float, g: Float, b: Float, a: Float) {
        drawCenteredQuad2(gl, centerX, centerY, width, height, textureId, texture.x, texture.y, texture.width, texture.height, r, g, b, a)
    }

    /**
     * Maps position and size into texture space, then draws a long value with
     * TextRenderer.drawTimerText. When shadow is non-zero, a darker copy is drawn underneath
     * first.
     */
    private fun drawTextWithShadow(gl: GL10, x: Float, y: Float, width: Float, height: Float, font: NumericFont, value: Long, align: NumberAlign, shadow: Float, r: Float, g: Float, b: Float, a: Float) {
        val centerX = originX + scale * x
        val centerY = originY + scale * y
        val width = scale * width
        val height = scale * height

        if (shadow != 0f) {
            // The shadow offset is a fraction of the scaled text height, added to x and subtracted
            // from y; for example, shadow 0.1 on a text height of 50 gives an offset of 5. The
            // shadow's colour is multiplied by GlConstants.access.bounce, while its alpha stays
            // the same.
            val shadow = shadow * height
            TextRenderer.drawTimerText(gl, centerX + shadow, centerY - shadow, width, height, font, value, -0.38f, false, align, r * GlConstants.access.bounce, g * GlConstants.access.bounce, b * GlConstants.access.bounce, a)
        }
        // Drawn after the shadow, so the main text lies on top.
        TextRenderer.drawTimerText(gl, centerX, centerY, width, height, font, value, -0.38f, false, align, r, g, b, a)
    }

    /**
     * Same flow as drawTextWithShadow, but uses TextRenderer.drawClockText for both the shadow
     * pass and the main pass.
     */
    private fun drawTextOutlined(gl: GL10, x: Float, y: Float, width: Float, height: Float, font: NumericFont, value: Long, align: NumberAlign, shadow: Float, r: Float, g: Float, b: Float, a: Float) {
        val centerX = originX + scale * x
        val centerY = originY + scale * y
        val width = scale * width
        val height = scale * height

        if (shadow != 0f) {
            val shadow = shadow * height
            TextRenderer.drawClockText(gl, centerX + shadow, centerY - shadow, width, height, font, value, -0.38f, false, align, r * GlConstants.access.bounce, g * GlConstants.access.bounce, b * GlConstants.access.bounce, a)
        }
        TextRenderer.drawClockText(gl, centerX, centerY, width, height, font, value, -0.38f, false, align, r, g, b, a)
    }

    /**
     * Draws nothing unless the button is touchable. x and y are offsets from the button centre,
     * scaled by the button's width and height scales. The colour is premultiplied by displayScale
     * times the button alpha, while a is passed on unchanged.
     */
    private fun drawAnimatedText(gl: GL10, button: SideSprite, x: Float, y: Float, width: Float, height: Float, font: NumericFont, value: Long, align: NumberAlign, shadow: Float, r: Float, g: Float, b: Float, a: Float) {
        if (button.isTouchable) {
            // The button's own x is reflected about mirrorEdge only when mirroring is on and the
            // button is visible.
            val centerX = if (GlScene.isDefaultEnabled() && button.visible) mirrorEdge - button.x else button.x
            val scaleX = button.widthScale
            val scaleY = button.heightScale
            val centerY = button.y + y * scaleY

            val opacity = button.displayScale * button.alpha
            drawTextOutlined(gl, centerX + x * scaleX, centerY, width * scaleX, height * scaleY, font, value, align, shadow, r * opacity, g * opacity, b * opacity, a)
        }
    }

    /**
     * When mirroring is on, negates the offset from the button centre and switches to
     * align.next(); drawAnimatedText then mirrors the button position itself.
     */
    private fun drawMirroredText(gl: GL10, button: SideSprite, x: Float, y: Float, width: Float, height: Float, font: NumericFont, value: Long, align: NumberAlign, shadow: Float, r: Float, g: Float, b: Float, a: Float) {
        var x = x
        val isRTL = GlScene.isDefaultEnabled()
        if (isRTL) x = -x
        drawAnimatedText(gl, button, x, y, width, height, font, value, if (isRTL) align.next() else align, shadow, r, g, b, a)
    }

    /**
     * Button-relative form of drawTextWithShadow, with the same touchable check, offset scaling
     * and colour premultiplication as drawAnimatedText.
     */
    private fun drawAnimatedTextShadow(gl: GL10, button: SideSprite, x: Float, y: Float, width: Float, height: Float, font: NumericFont, value: Long, align: NumberAlign, shadow: Float, r: Float, g: Float, b: Float, a: Float) {
        if (button.isTouchable) {
            val centerX = if (GlScene.isDefaultEnabled() && button.visible) mirrorEdge - button.x else button.x
            val scaleX = button.widthScale
            val scaleY = button.heightScale
            val centerY = button.y + y * scaleY

            val opacity = button.displayScale * button.alpha
            drawTextWithShadow(gl, centerX + x * scaleX, centerY, width * scaleX, height * scaleY, font, value, align, shadow, r * opacity, g * opacity, b * opacity, a)
        }
    }

    /**
     * Mirroring wrapper for drawAnimatedTextShadow, following the same steps as drawMirroredText.
     */
    private fun drawMirroredTextShadow(gl: GL10, button: SideSprite, x: Float, y: Float, width: Float, height: Float, font: NumericFont, value: Long, align: NumberAlign, shadow: Float, r: Float, g: Float, b: Float, a: Float) {
        var x = x
        val isRTL = GlScene.isDefaultEnabled()
        if (isRTL) x = -x
        drawAnimatedTextShadow(gl, button, x, y, width, height, font, value, if (isRTL) align.next() else align, shadow, r, g, b, a)
    }

    /**
     * Only clears visibility; unlike the public hideFrame(Anchor, Int), it runs no transition and
     * calls no listener.
     */
    private fun hideFrame() {
        isVisible = false
    }

    /**
     * Used by update() for unexpected state or direction combinations, always with the same tag.
     */
    private fun logWarning(message: String) {
        LibsLog.log(LogPriority.WARN, "AbstractDialogParts", message)
    }

    /**
     * Int counterpart of drawTextWithShadow. It uses TextRenderer.drawNumericInt, which also takes
     * the padded and bold flags, and its shadow pass follows the same offset and bounce-darkening
     * rule.
     */
    private fun drawTextAligned(gl: GL10, x: Float, y: Float, width: Float, height: Float, font: NumericFont, value: Int, padded: Boolean, align: NumberAlign, bold: Boolean, shadow: Float, r: Float, g: Float, b: Float, a: Float) {
        val centerX = originX + scale * x
        val centerY = originY + scale * y
        val width = scale * width
        val height = scale * height

        if (shadow != 0f) {
            val shadow = shadow * height
            TextRenderer.drawNumericInt(gl, centerX + shadow, centerY - shadow, width, height, font, value, -0.45f, padded, align, bold, r * GlConstants.access.bounce, g * GlConstants.access.bounce, b * GlConstants.access.bounce, a)
        }
        TextRenderer.drawNumericInt(gl, centerX, centerY, width, height, font, value, -0.45f, padded, align, bold, r, g, b, a)
    }

    /**
     * Button-relative form of drawTextAligned. It skips buttons that are not touchable and
     * premultiplies the colour by displayScale times the button alpha.
     */
    private fun drawAnimatedAlignedText(gl: GL10, button: SideSprite, x: Float, y: Float, width: Float, height: Float, font: NumericFont, value: Int, padded: Boolean, align: NumberAlign, bold: Boolean, shadow: Float, r: Float, g: Float, b: Float, a: Float) {
        if (button.isTouchable) {
            val centerX = if (GlScene.isDefaultEnabled() && button.visible) mirrorEdge - button.x else button.x
            val scaleX = button.widthScale
            val scaleY = button.heightScale
            val centerY = button.y + y * scaleY

            val opacity = button.displayScale * button.alpha
            drawTextAligned(gl, centerX + x * scaleX, centerY, width * scaleX, height * scaleY, font, value, padded, align, bold, shadow, r * opacity, g * opacity, b * opacity, a)
        }
    }

    /**
     * When mirroring is on, negates the button-relative x and uses align.next().
     */
    private fun drawMirroredAlignedText(gl: GL10, button: SideSprite, x: Float, y: Float, width: Float, height: Float, font: NumericFont, value: Int, padded: Boolean, align: NumberAlign, bold: Boolean, shadow: Float, r: Float, g: Float, b: Float, a: Float) {
        var x = x
        val isRTL = GlScene.isDefaultEnabled()
        if (isRTL) x = -x
        drawAnimatedAlignedText(gl, button, x, y, width, height, font, value, padded, if (isRTL) align.next() else align, bold, shadow, r, g, b, a)
    }

    /**
     * Maps all four edges through origin and scale, then fills the rectangle with a flat colour.
     */
    private fun drawRect(gl: GL10, left: Float, top: Float, right: Float, bottom: Float, r: Float, g: Float, b: Float, a: Float) {
        val x1 = originX + scale * left
        val y1 = originY + scale * top
        val x2 = originX + scale * right
        val y2 = originY + scale * bottom

        TextRenderer.drawColorRect(gl, x1, y1, x2, y2, r, g, b, a)
    }

    /**
     * Only the position is mapped into texture space; width and height reach drawScaled unscaled,
     * and the protected wrappers pass 1 for both.
     */
    private fun drawStringAt(gl: GL10, text: PlainTextAlt, x: Float, y: Float, width: Float, height: Float, direction: TextDirection, size: Float, red: Float, green: Float, blue: Float, alpha: Float) {
        text.drawScaled(gl, originX + scale * x, originY + scale * y, width, height, size, direction, red, green, blue, alpha)
    }

    /**
     * SimpleLanguageText counterpart of drawStringAt that also forwards the vertical position.
     */
    private fun drawAlbStringAt(gl: GL10, text: SimpleLanguageText, x: Float, y: Float, width: Float, height: Float, direction: TextDirection, position: VerticalPosition, size: Float, r: Float, g: Float, b: Float, alpha: Float) {
        text.draw(gl, originX + scale * x, originY + scale * y, width, height, size, direction, position, r, g, b, alpha)
    }

    /**
     * Passes the button's width and height scales as the text's width and height, so the text
     * grows with the button. The same touchable check and colour premultiplication apply.
     */
    private fun drawAlbSpriteString(gl: GL10, text: SimpleLanguageText, button: SideSprite, x: Float, y: Float, direction: TextDirection, position: VerticalPosition, size: Float, r: Float, g: Float, b: Float, alpha: Float) {
        if (button.isTouchable) {
            val centerX = if (GlScene.isDefaultEnabled() && button.visible) mirrorEdge - button.x else button.x
            val scaleX = button.widthScale
            val scaleY = button.heightScale
            val centerY = button.y + y * scaleY

            val opacity = button.displayScale * button.alpha
            drawAlbStringAt(gl, text, centerX + x * scaleX, centerY, scaleX, scaleY, direction, position, size, r * opacity, g * opacity, b * opacity, alpha)
        }
    }

    /**
     * When mirroring is on, negates the button-relative x and uses direction.opposite.
     */
    private fun drawAlbSpriteStringMirrored(gl: GL10, text: SimpleLanguageText, button: SideSprite, x: Float, y: Float, direction: TextDirection, position: VerticalPosition, size: Float, r: Float, g: Float, b: Float, alpha: Float) {
        var x = x
        val isRTL = GlScene.isDefaultEnabled()
        if (isRTL) x = -x
        drawAlbSpriteString(gl, text, button, x, y, if (isRTL) direction.opposite else direction, position, size, r, g, b, alpha)
    }

    /**
     * Absolute-position variant: x is reflected as mirrorEdge - x rather than negated, because it
     * is not an offset from a button.
     */
    private fun drawAlbStringMirroredAt(gl: GL10, text: SimpleLanguageText, x: Float, y: Float, width: Float, height: Float, direction: TextDirection, position: VerticalPosition, size: Float, r: Float, g: Float, b: Float, alpha: Float) {
        var x = x
        val isRTL = GlScene.isDefaultEnabled()
        if (isRTL) x = mirrorEdge - x
        drawAlbStringAt(gl, text, x, y, width, height, if (isRTL) direction.opposite else direction, position, size, r, g, b, alpha)
    }

    /**
     * PlainTextAlt counterpart of drawAlbSpriteString.
     */
    private fun drawButtonStringAt(gl: GL10, text: PlainTextAlt, button: SideSprite, x: Float, y: Float, direction: TextDirection, size: Float, red: Float, green: Float, blue: Float, alpha: Float) {
        if (button.isTouchable) {
            val centerX = if (GlScene.isDefaultEnabled() && button.visible) mirrorEdge - button.x else button.x
            val scaleX = button.widthScale
            val scaleY = button.heightScale
            val centerY = button.y + y * scaleY

            val opacity = button.displayScale * button.alpha
            drawStringAt(gl, text, centerX + x * scaleX, centerY, scaleX, scaleY, direction, size, red * opacity, green * opacity, blue * opacity, alpha)
        }
    }

    /**
     * When mirroring is on, negates the button-relative x and uses direction.opposite.
     */
    private fun drawButtonStringMirroredAt(gl: GL10, text: PlainTextAlt, button: SideSprite, x: Float, y: Float, direction: TextDirection, size: Float, red: Float, green: Float, blue: Float, alpha: Float) {
        var x = x
        val isRTL = GlScene.isDefaultEnabled()
        if (isRTL) x = -x
        drawButtonStringAt(gl, text, button, x, y, if (isRTL) direction.opposite else direction, size, red, green, blue, alpha)
    }

    /**
     * When mirroring is on, reflects x about mirrorEdge and uses the opposite direction.
     */
    private fun drawStringMirroredAt(gl: GL10, text: PlainTextAlt, x: Float, y: Float, width: Float, height: Float, direction: TextDirection, size: Float, red: Float, green: Float, blue: Float, alpha: Float) {
        var x = x
        val isRTL = GlScene.isDefaultEnabled()
        if (isRTL) x = mirrorEdge - x
        drawStringAt(gl, text, x, y, width, height, if (isRTL) direction.opposite else direction, size, red, green, blue, alpha)
    }

    /**
     * Maps the point and scales the size, then forwards rotation, texture coordinates and colour
     * unchanged to TextRenderer.drawTexturedQuad.
     */
    private fun drawTexturedQuad(gl: GL10, x: Float, y: Float, width: Float, height: Float, angle: Float, textureId: Int, u0: Float, v0: Float, u1: Float, v1: Float, r: Float, g: Float, b: Float, a: Float) {
        val x1 = originX + scale * x
        val y1 = originY + scale * y
        val width = width * scale
        val height = height * scale

        TextRenderer.drawTexturedQuad(gl, x1, y1, width, height, angle, textureId, u0, v0, u1, v1, r, g, b, a)
    }

    /**
     * Converts a centre and size to edges (top = bottom + height) for drawTexturedRect, with no
     * mirroring.
     */
    private fun drawCenteredTexturedQuad(gl: GL10, centerX: Float, centerY: Float, width: Float, height: Float, textureId: Int, textureX: Int, textureY: Int, textureWidth: Int, textureHeight: Int, r: Float, g: Float, b: Float, a: Float) {
        val centerX = centerX - width / 2f
        val centerY = centerY - height / 2f
        drawTexturedRect(gl, centerX, centerY + height, centerX + width, centerY, textureId, textureX, textureY, textureWidth, textureHeight, r, g, b, a)
    }

    /**
     * Unpacks the region's pixel rectangle for drawCenteredTexturedQuad.
     */
    private fun drawTextureCentered2(gl: GL10, centerX: Float, centerY: Float, width: Float, height: Float, textureId: Int, texture: TextureRegion, r: Float, g: Float, b: Float, a: Float) {
        drawCenteredTexturedQuad(gl, centerX, centerY, width, height, textureId, texture.x, texture.y, texture.width, texture.height, r, g, b, a)
    }

    // flags == 0 draws every texture, otherwise only the (flags - 1)-th one
    private fun drawTextureArray(gl: GL10, centerX: Float, centerY: Float, width: Float, height: Float, textureId: Int, textures: Array<TextureRegion>, flags: Int, r: Float, g: Float, b: Float, a: Float) {
        // Every texture in the array is drawn at the same centre and size, so later ones cover
        // earlier ones. A non-zero flags must lie in 1..textures.size.
        if (flags == 0) {
            for (texture in textures) drawTextureCentered2(gl, centerX, centerY, width, height, textureId, texture, r, g, b, a)
        } else
            drawTextureCentered2(gl, centerX, centerY, width, height, textureId, textures[flags - 1], r, g, b, a)
    }

    /**
     * Maps all four edges into texture space and stretches the given pixel rectangle of the
     * texture across them.
     */
    private fun drawTexturedRect(gl: GL10, left: Float, top: Float, right: Float, bottom: Float, textureId: Int, textureX: Int, textureY: Int, textureWidth: Int, textureHeight: Int, red: Float, green: Float, blue: Float, alpha: Float) {
        val x1 = originX + scale * left
        val y1 = originY + scale * top
        val x2 = originX + scale * right
        val y2 = originY + scale * bottom
        TextRenderer.drawTextureRectQuad(gl, x1, y1, x2, y2, textureId, textureX, textureY, textureWidth, textureHeight, red, green, blue, alpha)
    }

    /**
     * TextureRegion form of drawTexturedRect.
     */
    private fun drawTextureRect(gl: GL10, left: Float, top: Float, right: Float, bottom: Float, textureId: Int, texture: TextureRegion, r: Float, g: Float, b: Float, a: Float) {
        drawTexturedRect(gl, left, top, right, bottom, textureId, texture.x, texture.y, texture.width, texture.height, r, g, b, a)
    }

    /**
     * Reflects the rectangle about mirrorEdge by swapping which edge each side is computed from,
     * so left stays left of right. Example: mirrorEdge 800, left 100 and right 300 become left 500
     * and right 700.
     */
    private fun drawTexturedRectMirrored(gl: GL10, left: Float, top: Float, right: Float, bottom: Float, textureId: Int, textureX: Int, textureY: Int, textureWidth: Int, textureHeight: Int, red: Float, green: Float, blue: Float, alpha: Float) {
        val isRTL = GlScene.isDefaultEnabled()
        drawTexturedRect(gl, if (isRTL) mirrorEdge - right else left, top, if (isRTL) mirrorEdge - left else right, bottom, textureId, textureX, textureY, textureWidth, textureHeight, red, green, blue, alpha)
    }

    /**
     * Draws a texture centred at an offset from the button. The offset and size are scaled by the
     * button's width and height scales, and the button x is mirrored when mirroring is on and the
     * button is visible. The colour is premultiplied by displayScale times the button alpha.
     */
    private fun drawButtonAnimated(gl: GL10, button: SideSprite, centerX: Float, centerY: Float, width: Float, height: Float, textureId: Int, textureX: Int, textureY: Int, textureWidth: Int, textureHeight: Int, r: Float, g: Float, b: Float, a: Float) {
        if (button.isTouchable) {
            val buttonX = if (GlScene.isDefaultEnabled() && button.visible) mirrorEdge - button.x else button.x
            val scaleX = button.widthScale
            val scaleY = button.heightScale
            val centerY = button.y + centerY * scaleY
            val opacity = button.displayScale * button.alpha
            drawCenteredTexturedQuad(gl, buttonX + centerX * scaleX, centerY, width * scaleX, height * scaleY, textureId, textureX, textureY, textureWidth, textureHeight, r * opacity, g * opacity, b * opacity, a)
        }
    }

    /**
     * Unlike drawButtonAnimated, centerY is used as given rather than relative to the button. The
     * local centerX is button.x minus the given x, and that is subtracted from the possibly
     * mirrored button x. Example: button.x 100 and given x 30 give a local value of 70 and an
     * unmirrored result of 100 - 70 = 30. With mirroring on, a visible button and mirrorEdge 800,
     * the result is 700 - 70 = 630.
     */
    private fun drawButtonSlide(gl: GL10, button: SideSprite, centerX: Float, centerY: Float, width: Float, height: Float, textureId: Int, textureX: Int, textureY: Int, textureWidth: Int, textureHeight: Int, r: Float, g: Float, b: Float, a: Float) {
        if (button.isTouchable) {
            val centerX = button.x - centerX
            val scaleX = button.widthScale
            val scaleY = button.heightScale
            val opacity = button.displayScale * button.alpha
            drawCenteredTexturedQuad(gl, (if (GlScene.isDefaultEnabled() && button.visible) mirrorEdge - button.x else button.x) - centerX, centerY, width * scaleX, height * scaleY, textureId, textureX, textureY, textureWidth, textureHeight, r * opacity, g * opacity, b * opacity, a)
        }
    }

    /**
     * The base scene is only the faded background, whose opacity follows frameScale, so it fades
     * with the slide.
     */
    override fun drawScene(gl: GL10) {
        drawFadedBackground(gl, frameScale)
    }

    /**
     * Turns on standard alpha blending for one flat rectangle across the full width, from y 0 up
     * to the panel height (1.5 times it when enlarged), then turns blending off again. The alpha
     * parameter here shadows the alpha property.
     */
    protected fun drawFadedBackground(gl: GL10, alpha: Float) {
        gl.glEnable(GL10.GL_BLEND)
        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA)
        TextRenderer.drawColorRect(gl, 0F, if (enlarged) height * 1.5f else height.toFloat(), width.toFloat(), 0F, colorR, colorG, colorB, alpha)
        gl.glDisable(GL10.GL_BLEND)
    }

    /**
     * Draws an int at a frame position with no mirroring.
     */
    protected open fun drawText(gl: GL10, x: Float, y: Float, width: Float, height: Float, font: NumericFont, value: Int, padded: Boolean, numericAlign: NumberAlign, bold: Boolean, shadow: Float, r: Float, g: Float, b: Float, a: Float) {
        drawTextAligned(gl, x, y, width, height, font, value, padded, numericAlign, bold, shadow, r, g, b, a)
    }

    /**
     * Button-relative int drawing that mirrors the offset and alignment when mirroring is on.
     */
    protected open fun drawButtonText(gl: GL10, uglButton: SideSprite, x: Float, y: Float, width: Float, height: Float, font: NumericFont, value: Int, padded: Boolean, numericAlign: NumberAlign, bold: Boolean, shadow: Float, r: Float, g: Float, b: Float, a: Float) {
        drawMirroredAlignedText(gl, uglButton, x, y, width, height, font, value, padded, numericAlign, bold, shadow, r, g, b, a)
    }

    /**
     * Absolute-position int drawing; when mirroring is on, it reflects x about mirrorEdge and uses
     * numericAlign.next().
     */
    protected open fun drawMirroredText(gl: GL10, x: Float, y: Float, width: Float, height: Float, font: NumericFont, value: Int, padded: Boolean, numericAlign: NumberAlign, bold: Boolean, shadow: Float, r: Float, g: Float, b: Float, a: Float) {
        var x = x
        val isRTL = GlScene.isDefaultEnabled()
        if (isRTL) x = mirrorEdge - x
        drawTextAligned(gl, x, y, width, height, font, value, padded, if (isRTL) numericAlign.next() else numericAlign, bold, shadow, r, g, b, a)
    }

    /**
     * Advances every alive particle first, then draws the alive and started ones with additive
     * blending (SRC_ALPHA, ONE). Each quad is particle.scale on both axes, and its alpha is
     * particle.alpha times the given alpha.
     */
    protected open fun drawParticles(gl: GL10, particles: Array<Particle>, textureId: Int, alpha: Float) {
        for (particle in particles) if (particle.isAlive) particle.update()
        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE)
        for (particle in particles) if (particle.isAlive && particle.isStarted)
            drawTexturedQuad(gl, particle.x, particle.y, particle.scale, particle.scale,
                    particle.rotation, textureId, particle.startAlpha, particle.startSize, particle.startAngle, particle.rotationRate,
                    particle.fadeRate, particle.spiralRadius, particle.gravity, particle.alpha * alpha)
        // Leaves the blend function at (ONE, ONE_MINUS_SRC_ALPHA), not at whatever was set before
        // the call.
        gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA)
    }

    /**
     * Same as drawParticles, but each particle's x is reflected about mirrorEdge when mirroring is
     * on. Particles are updated here too, so calling both methods on one array in a frame advances
     * it twice.
     */
    protected open fun drawMirroredParticles(gl: GL10, particles: Array<Particle>, textureId: Int, alpha: Float) {
        for (particle in particles) if (particle.isAlive) particle.update()
        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE)
        for (particle in particles) if (particle.isAlive && particle.isStarted)
            drawTexturedQuad(gl, if (GlScene.isDefaultEnabled()) mirrorEdge - particle.x else particle.x, particle.y,
                    particle.scale, particle.scale, particle.rotation, textureId, particle.startAlpha, particle.startSize, particle.startAngle,
                    particle.rotationRate, particle.fadeRate, particle.spiralRadius, particle.gravity, particle.alpha * alpha)
        gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA)
    }

    /**
     * Draws plain text at a frame position with unit width and height and no mirroring.
     */
    protected open fun drawString(gl: GL10, uglString: PlainTextAlt, x: Float, y: Float, horizonZero: TextDirection, size: Float, red: Float, green: Float, blue: Float, alpha: Float) {
        drawStringAt(gl, uglString, x, y, 1f, 1f, horizonZero, size, red, green, blue, alpha)
    }

    /**
     * SimpleLanguageText form of drawString, with no mirroring.
     */
    protected open fun drawAlbString(gl: GL10, uglAlbString: SimpleLanguageText, x: Float, y: Float, horizonZero: TextDirection, verticalZero: VerticalPosition, size: Float, r: Float, g: Float, b: Float, alpha: Float) {
        drawAlbStringAt(gl, uglAlbString, x, y, 1f, 1f, horizonZero, verticalZero, size, r, g, b, alpha)
    }

    /**
     * Button-relative SimpleLanguageText drawing that mirrors the offset and direction when
     * mirroring is on.
     */
    protected open fun drawAlbButtonString(gl: GL10, uglAlbString: SimpleLanguageText, uglButton: SideSprite, x: Float, y: Float, horizonZero: TextDirection, verticalZero: VerticalPosition, size: Float, r: Float, g: Float, b: Float, alpha: Float) {
        drawAlbSpriteStringMirrored(gl, uglAlbString, uglButton, x, y, horizonZero, verticalZero, size, r, g, b, alpha)
    }

    /**
     * Absolute-position SimpleLanguageText drawing, reflected about mirrorEdge when mirroring is
     * on.
     */
    protected open fun drawAlbStringMirrored(gl: GL10, uglAlbString: SimpleLanguageText, x: Float, y: Float, horizonZero: TextDirection, verticalZero: VerticalPosition, size: Float, r: Float, g: Float, b: Float, alpha: Float) {
        drawAlbStringMirroredAt(gl, uglAlbString, x, y, 1f, 1f, horizonZero, verticalZero, size, r, g, b, alpha)
    }

    /**
     * Button-relative plain text; only the button's own x is mirrored, while the offset and
     * direction are kept as given.
     */
    protected open fun drawButtonString(gl: GL10, uglString: PlainTextAlt, uglButton: SideSprite, x: Float, y: Float, horizonZero: TextDirection, size: Float, red: Float, green: Float, blue: Float, alpha: Float) {
        drawButtonStringAt(gl, uglString, uglButton, x, y, horizonZero, size, red, green, blue, alpha)
    }

    /**
     * Sets the background colour directly. Values are stored as given with no clamping, whereas
     * setColor always yields values in 0..1.
     */
    fun setColorRgb(r: Float, g: Float, b: Float) {
        colorR = r
        colorG = g
        colorB = b
    }

    /**
     * Button-relative plain text whose offset and direction are also mirrored when mirroring is
     * on.
     */
    protected open fun drawButtonStringMirrored(gl: GL10, uglString: PlainTextAlt, uglButton: SideSprite, x: Float, y: Float, horizonZero: TextDirection, size: Float, red: Float, green: Float, blue: Float, alpha: Float) {
        drawButtonStringMirroredAt(gl, uglString, uglButton, x, y, horizonZero, size, red, green, blue, alpha)
    }

    /**
     * Absolute-position plain text, reflected about mirrorEdge when mirroring is on.
     */
    protected open fun drawStringMirrored(gl: GL10, uglString: PlainTextAlt, x: Float, y: Float, horizonZero: TextDirection, size: Float, red: Float, green: Float, blue: Float, alpha: Float) {
        drawStringMirroredAt(gl, uglString, x, y, 1f, 1f, horizonZero, size, red, green, blue, alpha)
    }

    /**
     * Unpacks an Android colour int into the background channels. The int's alpha channel is
     * ignored; background opacity comes from alpha and frameScale.
     */
    fun setColor(color: Int) {
        colorR = Color.red(color) / 255f
        colorG = Color.green(color) / 255f
        colorB = Color.blue(color) / 255f
    }

    /**
     * Draws a region at a frame position, with rotation, using its normalised u0, v0, u1, v1
     * coordinates and no mirroring.
     */
    protected open fun drawTexture(gl: GL10, x: Float, y: Float, width: Float, height: Float, angle: Float, textureId: Int, texture: TextureRegion, r: Float, g: Float, b: Float, a: Float) {
        drawTexturedQuad(gl, x, y, width, height, angle, textureId, texture.u0, texture.v0, texture.u1, texture.v1, r, g, b, a)
    }

    /**
     * Draws a region centred at (x, y), with no mirroring.
     */
    protected open fun drawTextureSimple(gl: GL10, x: Float, y: Float, width: Float, height: Float, textureId: Int, texture: TextureRegion, r: Float, g: Float, b: Float, a: Float) {
        drawTextureCentered2(gl, x, y, width, height, textureId, texture, r, g, b, a)
    }

    /**
     * Draws a region stretched between four frame edges, with no mirroring.
     */
    protected open fun drawTextureRectSimple(gl: GL10, left: Float, top: Float, right: Float, bottom: Float, textureId: Int, texture: TextureRegion, r: Float, g: Float, b: Float, a: Float) {
        drawTextureRect(gl, left, top, right, bottom, textureId, texture, r, g, b, a)
    }

    fun showFrom(frameIoDirection: Anchor) {
        // The duration comes from ScaleSettings.state.scaledFrames, with no delay.
        startFrameIn(frameIoDirection, ScaleSettings.state.scaledFrames, 0)
    }

    /**
     * Region form of drawButtonAnimated.
     */
    protected open fun drawButtonTextureEfx(gl: GL10, uglButton: SideSprite, x: Float, y: Float, width: Float, height: Float, textureId: Int, texture: TextureRegion, r: Float, g: Float, b: Float, a: Float) {
        drawButtonAnimated(gl, uglButton, x, y, width, height, textureId, texture.x, texture.y, texture.width, texture.height, r, g, b, a)
    }

    /**
     * Region form of drawButtonSlide.
     */
    protected open fun drawButtonTextureMirrored(gl: GL10, uglButton: SideSprite, x: Float, y: Float, width: Float, height: Float, textureId: Int, texture: TextureRegion, r: Float, g: Float, b: Float, a: Float) {
        drawButtonSlide(gl, uglButton, x, y, width, height, textureId, texture.x, texture.y, texture.width, texture.height, r, g, b, a)
    }

    /**
     * Slides in over a caller-chosen number of ticks, with no delay.
     */
    fun showFrame(frameIoDirection: Anchor, duration: Int) {
        startFrameIn(frameIoDirection, duration, 0)
    }

    /**
     * Region form of drawButtonMirrored.
     */
    protected open fun drawButtonTextureAnimated(gl: GL10, uglButton: SideSprite, x: Float, y: Float, width: Float, height: Float, textureId: Int, texture: TextureRegion, r: Float, g: Float, b: Float, a: Float) {
        drawButtonMirrored(gl, uglButton, x, y, width, height, textureId, texture.x, texture.y, texture.width, texture.height, r, g, b, a)
    }

    /**
     * Arms a slide-in that update() then advances; calling it mid-transition restarts with the new
     * settings. With duration <= 1, the counter starts at 1, so the next update finishes at once;
     * otherwise it starts at -delay.
     */
    @Synchronized fun startFrameIn(frameIoDirection: Anchor, duration: Int, delay: Int) {
        frameDirection = frameIoDirection
        frameCounter = if (duration <= 1) 1 else -delay
        frameDuration = duration.coerceAtLeast(1)
        // A duration below 1 starts at full progress, so frameScale reads the fully eased value
        // before any update; a duration of exactly 1 starts at 0.
        frameProgress = if (duration < 1) 1f else 0f

        // Move the frame off screen before it slides in
        when (frameDirection) {
            // For both LEFT and RIGHT, parks the frame two frame widths off the negative side, so
            // nothing shows during a delay. The first update past the delay replaces this with the
            // slide formula.
            Anchor.LEFT, Anchor.RIGHT -> originX = -frameWidth * 2

            Anchor.TOP, Anchor.BOTTOM -> originY = -frameHeight * 2

            else -> {
            }
        }
        // Called before the state changes, so inside show() isFrameAnimating still reflects the
        // previous state.
        frameCallback?.show()

        frameState = FrameState.FRAME_IN
        // Visible from the start of the slide-in; a slide-out sets it to false only when it
        // completes.
        isVisible = true
    }

    /**
     * Draws a rotated region at a frame position, with x reflected about mirrorEdge when mirroring
     * is on.
     */
    protected open fun drawTextureAnimated(gl: GL10, x: Float, y: Float, width: Float, height: Float, angle: Float, textureId: Int, texture: TextureRegion, r: Float, g: Float, b: Float, a: Float) {
        drawTextureMirrored(gl, x, y, width, height, angle, textureId, texture.u0, texture.v0, texture.u1, texture.v1, r, g, b, a)
    }

    /**
     * Draws a centred region whose rectangle is reflected about mirrorEdge when mirroring is on.
     */
    protected open fun drawTextureCenteredAnimated(gl: GL10, x: Float, y: Float, width: Float, height: Float, textureId: Int, texture: TextureRegion, r: Float, g: Float, b: Float, a: Float) {
        drawCenteredTexture2(gl, x, y, width, height, textureId, texture, r, g, b, a)
    }

    /**
     * Draws a long value in timer style at a frame position.
     */
    protected open fun drawTextLong(gl: GL10, x: Float, y: Float, width: Float, height: Float, font: NumericFont, value: Long, numericAlign: NumberAlign, shadow: Float, r: Float, g: Float, b: Float, a: Float) {
        drawTextWithShadow(gl, x, y, width, height, font, value, numericAlign, shadow, r, g, b, a)
    }

    /**
     * Draws a button-relative long value in clock style, mirrored when mirroring is on.
     */
    protected open fun drawButtonTextLong(gl: GL10, uglButton: SideSprite, x: Float, y: Float, width: Float, height: Float, font: NumericFont, value: Long, numericAlign: NumberAlign, shadow: Float, r: Float, g: Float, b: Float, a: Float) {
        drawMirroredText(gl, uglButton, x, y, width, height, font, value, numericAlign, shadow, r, g, b, a)
    }

    /**
     * Draws a button-relative long value in timer style, mirrored when mirroring is on.
     */
    protected open fun drawButtonTextMirroredLong(gl: GL10, uglButton: SideSprite, x: Float, y: Float, width: Float, height: Float, font: NumericFont, value: Long, numericAlign: NumberAlign, shadow: Float, r: Float, g: Float, b: Float, a: Float) {
        drawMirroredTextShadow(gl, uglButton, x, y, width, height, font, value, numericAlign, shadow, r, g, b, a)
    }

    /**
     * Background opacity: 1 when idle, OUT_SINE of progress while sliding in, and OUT_SINE of 1 -
     * progress while sliding out. The result is multiplied by alpha and the inherited opacity.
     */
    protected val frameScale: Float
        get() {
            var a = 1f
            when (frameState) {
                FrameState.NONE -> {
                }
                FrameState.FRAME_IN -> a = Easing.OUT_SINE.ease(frameProgress)
                else -> a = Easing.OUT_SINE.ease(1 - frameProgress)
            }
            return a * alpha * opacity
        }

    /**
     * Slides out over ScaleSettings.state.scaledFrames ticks, with no delay.
     */
    fun hideFrom(frameIoDirection: Anchor) {
        startFrameOut(frameIoDirection, ScaleSettings.state.scaledFrames, 0)
    }

    /**
     * Public slide-out with a chosen duration; distinct from the private no-argument hideFrame,
     * which only hides.
     */
    fun hideFrame(frameIoDirection: Anchor, duration: Int) {
        startFrameOut(frameIoDirection, duration, 0)
    }

    /**
     * Arms a slide-out with the same counter rules as startFrameIn. The origin is not moved here;
     * the first update past the delay places it with the slide-out formula, which is centred at
     * progress 0.
     */
    @Synchronized fun startFrameOut(frameIoDirection: Anchor, duration: Int, delay: Int) {
        frameDirection = frameIoDirection
        frameCounter = if (duration <= 1) 1 else -delay
        frameDuration = duration.coerceAtLeast(1)
        frameProgress = if (duration < 1) 1f else 0f

        // Called before the state becomes FRAME_OUT.
        frameCallback?.onHide()

        frameState = FrameState.FRAME_OUT
    }

    /**
     * True for the whole transition, including any start delay, until update() returns the state
     * to NONE or resetFrameState is called.
     */
    open val isFrameAnimating: Boolean
        get() {
            return frameState !== FrameState.NONE
        }

    override fun onTouchDown(x: Float, y: Float): Boolean {
        // During a transition the event is not passed to the container; the return value is the
        // negation of isInteractionLocked().
        return if (!isFrameAnimating) super.onTouchDown(x, y) else !isInteractionLocked()
    }

    /**
     * Same rule as onTouchDown.
     */
    override fun onTouchMove(x: Float, y: Float): Boolean {
        return if (!isFrameAnimating) super.onTouchMove(x, y) else !isInteractionLocked()
    }

    /**
     * Clicks are dropped, not queued, while a transition runs.
     */
    override fun dispatchClick(abstractUglButton: TouchableSprite) {
        if (!isFrameAnimating) super.dispatchClick(abstractUglButton)
    }

    override fun onTouchUp(x: Float, y: Float): Boolean {
        return if (!isFrameAnimating) super.onTouchUp(x, y) else !isInteractionLocked()
    }

    /**
     * Runs once per tick under the panel's lock, and syncs the scroll position on every tick, even
     * when idle. Trace with duration 10 and no delay: successive ticks see progress 0, 0.1, ...
     * 1.0, and on the eleventh tick the counter reaches 11 > 10, which ends the transition.
     */
    @Synchronized override fun update() {
        syncScrollPosition()

        if (frameState === FrameState.NONE) return
        // Progress is computed before the increment, so the last tick of a transition is the one
        // where it equals exactly 1.
        frameProgress = frameCounter.toFloat() / frameDuration
        frameCounter++
        // A negative counter means the start delay has not passed yet
        if (frameCounter < 0) return
        val a: Float
        when (frameState) {
            FrameState.FRAME_IN -> {
                a = inCurve.ease(frameProgress)
                when (frameDirection) {
                    // Slide-in from the left: at a = 0 the frame sits just off the left edge at
                    // -frameWidth, and at a = 1 it is centred at (width - frameWidth) / 2.
                    // Example: width 800 and frameWidth 600 give -600, then -250 at a = 0.5, then
                    // 100.
                    Anchor.LEFT -> originX = a * ((width + frameWidth) / 2f) - frameWidth

                    // From the right: width at a = 0, centred at a = 1. TOP and BOTTOM do the same
                    // on y, starting at height and at -frameHeight respectively.
                    Anchor.RIGHT -> originX = a * ((-width - frameWidth) / 2f) + width

                    Anchor.TOP -> originY = a * ((-height - frameHeight) / 2f) + height

                    Anchor.BOTTOM -> originY = a * ((height + frameHeight) / 2f) - frameHeight

                    else -> logWarning("Warning. frameIoUpdate animation call " + frameState + " -> " + frameDirection)
                }
            }
            FrameState.FRAME_OUT -> {
                // Slide-out uses its own curve, and every branch starts centred at a = 0.
                a = outCurve.ease(frameProgress)
                when (frameDirection) {
                    // Toward the left: the (1 - a) factor runs the slide-in path backwards, ending
                    // at -frameWidth.
                    Anchor.LEFT -> originX = (1 - a) * ((width + frameWidth) / 2f) - frameWidth

                    // Toward the right: ends at (width + frameWidth) / 2 + (width - frameWidth) /
                    // 2 = width, just past the right edge.
                    Anchor.RIGHT -> originX = a * ((width + frameWidth) / 2f) + (width - frameWidth) / 2f

                    // Toward the top: ends at height; BOTTOM ends at -frameHeight.
                    Anchor.TOP -> originY = a * ((height + frameHeight) / 2f) + (height - frameHeight) / 2f

                    Anchor.BOTTOM -> originY = (1 - a) * ((height + frameHeight) / 2f) - frameHeight

                    else -> logWarning("Warning. frameIoUpdate animation call " + frameState + " -> " + frameDirection)
                }
            }
            else -> logWarning("Warning. frameIoUpdate animation call " + frameState)
        }
        // Ends once the counter passes the duration; the listener is called with the lock still
        // held.
        if (frameCounter > frameDuration) {
            if (frameState === FrameState.FRAME_IN) {
                frameListener?.onFrameIn(this)
            } else if (frameState === FrameState.FRAME_OUT) {
                // Hidden before onFrameOut runs, so the listener already sees isVisible as false.
                isVisible = false
                frameListener?.onFrameOut(this)
            }
            // Back to idle: frameScale returns to alpha times opacity, and touch events reach the
            // container again.
            frameState = FrameState.NONE
        }
    }

    /**
     * Stops a transition without calling either listener or changing visibility; the origin stays
     * wherever the last update left it.
     */
    fun resetFrameState() {
        frameState = FrameState.NONE
    }

    /**
     * Draws a flat rectangle over the button's displayed size, centred on its possibly mirrored x
     * and on its y, with the colour premultiplied by displayScale times the button alpha.
     */
    protected open fun drawButtonBorder(gl: GL10, uglButton: SideSprite, r: Float, g: Float, b: Float, a: Float) {
        if (uglButton.isTouchable) {
            val centerX = if (GlScene.isDefaultEnabled() && uglButton.visible) mirrorEdge - uglButton.x else uglButton.x
            val width = uglButton.displayedWidth
            val height = uglButton.displayedHeight
            val leftX = centerX - width / 2f
            val topY = uglButton.y - height / 2f
            val rightX = leftX + width
            val bottomY = topY + height
            val opacity = uglButton.displayScale * uglButton.alpha
            // The higher edge, y + height / 2, is passed as the top argument, as in the other
            // rectangle helpers.
            drawRect(gl, leftX, bottomY, rightX, topY, r * opacity, g * opacity, b * opacity, a)
        }
    }

    /**
     * Three-slice button skin with fixed-width end caps and a stretched middle. Each slice is
     * drawn once in the tinted colour and then again with its effect texture in grey a. The
     * pressed state selects the On set, otherwise the Off set, and all six quads take the
     * inherited opacity as their alpha.
     */
    protected open fun drawButtonStates(gl: GL10, uglButton: SideSprite, textureId: Int, capRatio: Float, buttonOffL: TextureRegion, buttonOffM: TextureRegion, buttonOffR: TextureRegion, buttonOffEfxL: TextureRegion, buttonOffEfxM: TextureRegion, buttonOffEfxR: TextureRegion, buttonOnL: TextureRegion, buttonOnM: TextureRegion, buttonOnR: TextureRegion, buttonOnEfxL: TextureRegion, buttonOnEfxM: TextureRegion, buttonOnEfxR: TextureRegion, r: Float, g: Float, b: Float) {
        if (!uglButton.isTouchable) return

        val centerX = if (GlScene.isDefaultEnabled() && uglButton.visible) mirrorEdge - uglButton.x else uglButton.x
        val displayScale = uglButton.displayScale

        val a = uglButton.alpha * displayScale

        val width = uglButton.displayedWidth
        val height = uglButton.displayedHeight
        val leftX = centerX - width / 2f
        val topY = uglButton.y - height / 2f
        val rightX = leftX + width
        val bottomY = topY + height
        // Cap width follows the height. Example: height 40, capRatio 0.5 and width 200 give a cap
        // of 20, so the left slice covers leftX..leftX+20, the middle leftX+20..leftX+180, and the
        // right leftX+180..leftX+200.
        val cap = height * capRatio
        val rOut = r * a
        val gOut = g * a
        val bOut = b * a
        if (uglButton.isPressed) {
            drawTextureRect(gl, leftX, bottomY, leftX + cap, topY, textureId, buttonOnL, rOut, gOut, bOut, opacity)
            drawTextureRect(gl, leftX + cap, bottomY, rightX - cap, topY, textureId, buttonOnM, rOut, gOut, bOut, opacity)
            drawTextureRect(gl, rightX - cap, bottomY, rightX, topY, textureId, buttonOnR, rOut, gOut, bOut, opacity)
            // The effect layer is drawn over the base with a, a, a as its colour, so it dims with
            // the button instead of taking the tint.
            drawTextureRect(gl, leftX, bottomY, leftX + cap, topY, textureId, buttonOnEfxL, a, a, a, opacity)
            drawTextureRect(gl, leftX + cap, bottomY, rightX - cap, topY, textureId, buttonOnEfxM, a, a, a, opacity)
            drawTextureRect(gl, rightX - cap, bottomY, rightX, topY, textureId, buttonOnEfxR, a, a, a, opacity)
        } else {
            drawTextureRect(gl, leftX, bottomY, leftX + cap, topY, textureId, buttonOffL, rOut, gOut, bOut, opacity)
            drawTextureRect(gl, leftX + cap, bottomY, rightX - cap, topY, textureId, buttonOffM, rOut, gOut, bOut, opacity)
            drawTextureRect(gl, rightX - cap, bottomY, rightX, topY, textureId, buttonOffR, rOut, gOut, bOut, opacity)
            drawTextureRect(gl, leftX, bottomY, leftX + cap, topY, textureId, buttonOffEfxL, a, a, a, opacity)
            drawTextureRect(gl, leftX + cap, bottomY, rightX - cap, topY, textureId, buttonOffEfxM, a, a, a, opacity)
            drawTextureRect(gl, rightX - cap, bottomY, rightX, topY, textureId, buttonOffEfxR, a, a, a, opacity)
        }
    }

    /**
     * Flings are also held back during a transition, with the same return rule as the touch
     * handlers.
     */
    override fun onFling(velocityX: Float, velocityY: Float): Boolean {
        return if (!isFrameAnimating) super.onFling(velocityX, velocityY) else !isInteractionLocked()
    }

    /**
     * Draws the button's own textures at its displayed size, centred on its possibly mirrored x
     * and on its y; flags selects all of them or a single one, as in drawTextureArray.
     */
    protected open fun drawButtonTexture(gl: GL10, uglButton: SideSprite, textureId: Int, flags: Int, r: Float, g: Float, b: Float, a: Float) {
        if (uglButton.isTouchable) {
            val centerX = if (GlScene.isDefaultEnabled() && uglButton.visible) mirrorEdge - uglButton.x else uglButton.x
            val opacity = uglButton.displayScale * uglButton.alpha
            drawTextureArray(gl, centerX, uglButton.y, uglButton.displayedWidth, uglButton.displayedHeight, textureId, uglButton.getTextures(), flags, r * opacity, g * opacity, b * opacity, a)
        }
    }

    companion object {

        /**
         * Returns the scale given to ScrollContainer, equal to frameHeight / viewHeight from init.
         * Example: texture 600x1000, view 400x300, userScale 1: 0.6 < 1.33, so 600 * 1 * 300 / 400
         * = 450, and 450 / 300 = 1.5, matching frameWidth / viewWidth = 600 / 400.
         */
        private fun computeScale(textureWidth: Int, textureHeight: Int, viewWidth: Float, viewHeight: Float, userScale: Float): Float {
            val textureWidth = textureWidth.toFloat()
            val textureHeight = textureHeight.toFloat()
            return (if (textureWidth / textureHeight < viewWidth / viewHeight) textureWidth * userScale * viewHeight / viewWidth else textureHeight * userScale) / viewHeight
        }

        /**
         * Returns TextRenderer.measureFontSizeForHeight for the typeface and size; typeface may be
         * null.
         */
        fun getTextHeight(typeface: Typeface?, size: Float): Float {
            return TextRenderer.measureFontSizeForHeight(typeface, size)
        }

        /**
         * Returns TextRenderer.fitFontSizeForWidth for the string, typeface and size.
         */
        fun getTextWidth(string: String, typeface: Typeface?, size: Float): Float {
            return TextRenderer.fitFontSizeForWidth(string, typeface, size)
        }

        /**
         * Returns TextRenderer.fitFontSizeForBox, which also takes the spacing value.
         */
        fun getTextWidthSpaced(string: String, typeface: Typeface?, size: Float, spacing: Float): Float {
            return TextRenderer.fitFontSizeForBox(string, typeface, size, spacing)
        }
    }

}
