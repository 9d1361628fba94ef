/*
 * Abstract drawing layer over FramePanel that decorates a panel with a themed frame and passes
 * most of the panel's text, number and texture drawing through the current ThemeColor. drawScene
 * may run the base scene, then lays a nine-cell frame tinted with the theme's color6 values inside
 * the margins, plus an untinted shadow layer over its edge cells, with blending on only for that
 * pass. Every other override reads the theme's getAlpha() value at call time and multiplies some
 * colour or size arguments by it before calling FramePanel. Several overrides that take a button
 * also shift y by getButtonOffset, which depends on the button's height and pressed state. Button
 * rims, inset and outline rings and button image layers are built from regions of the shared
 * Textures.common atlas.
 */
package app.screen

import android.content.Context
import app.atlas.Textures
import app.core.ThemeColor
import app.graphics.BitmapTexture
import app.graphics.TextRenderer.NumberAlign
import app.graphics.TextRenderer.NumericFont
import app.sprite.FixedSprite
import app.sprite.SideSprite
import app.sprite.TouchableSprite
import app.text.LanguageTextStyled
import app.text.PlainText
import app.text.PlainTextAlt
import app.text.SimpleLanguageText
import app.text.TextDirection
import app.text.VerticalPosition
import app.texture.BitmapRes
import app.texture.TextureRegion
import graphics.sprites.FramePanel
import graphics.sprites.GlScene
import javax.microedition.khronos.opengles.GL10

/**
 * frameWidth and frameHeight give the panel size in units, and marginX and marginY inset the drawn
 * frame from each edge; these four are kept only for drawScene. The pixel size, unit sizes, pixels
 * per unit and textures go straight to FramePanel.
 */
abstract class FrameWidget protected constructor(
    context: Context,
    widthPx: Int,
    heightPx: Int,
    private val frameWidth: Float,
    private val frameHeight: Float,
    pixelsPerUnit: Float,
    private val marginX: Float,
    private val marginY: Float,
    textures: Array<out BitmapRes> = emptyArray()
) : FramePanel(context, widthPx, heightPx, frameWidth, frameHeight, pixelsPerUnit, *textures) {
    /**
     * When true, drawScene skips FramePanel's own scene but still draws the frame and shadow on
     * top. Subclasses can change it only through setSkipBaseDraw, and it is read on every
     * drawScene call.
     */
    private var skipBaseDraw = false

    /**
     * Same as the primary constructor with both margins at zero, so the frame in drawScene spans
     * the whole panel, from (0, 0) to (xUnits, yUnits).
     */
    protected constructor(
        context: Context,
        widthPx: Int,
        heightPx: Int,
        xUnits: Float,
        yUnits: Float,
        pixelsPerUnit: Float,
        textures: Array<out BitmapRes> = emptyArray()
    ) : this(context, widthPx, heightPx, xUnits, yUnits, pixelsPerUnit, 0f, 0f, textures)

    // Most subclasses pass their textures as one array (above); these take them one by one.
    protected constructor(
        context: Context, widthPx: Int, heightPx: Int, frameWidth: Float, frameHeight: Float,
        pixelsPerUnit: Float, marginX: Float, marginY: Float, texture: BitmapRes, vararg more: BitmapRes
    ) : this(context, widthPx, heightPx, frameWidth, frameHeight, pixelsPerUnit, marginX, marginY, arrayOf(texture, *more))

    /**
     * Zero-margin form of the one-by-one variant: at least one texture is required, and texture
     * followed by more is packed in that order into the array the primary constructor receives.
     */
    protected constructor(
        context: Context, widthPx: Int, heightPx: Int, xUnits: Float, yUnits: Float,
        pixelsPerUnit: Float, texture: BitmapRes, vararg more: BitmapRes
    ) : this(context, widthPx, heightPx, xUnits, yUnits, pixelsPerUnit, 0f, 0f, arrayOf(texture, *more))

    /**
     * Scales the given tint by the theme's getAlpha() value before drawing the rim. For example, a
     * factor of 0.5 turns a tint of (0.2, 0.7, 0.9) into (0.1, 0.35, 0.45). drawButtonImages,
     * drawBlueButton and drawGreyButton use this path. drawButtonBorder calls drawButtonRim
     * directly, so its tint is not scaled.
     */
    private fun drawScaledButtonFrame(
        gl: GL10,
        button: SideSprite,
        red: Float,
        green: Float,
        blue: Float
    ) {
        drawButtonRim(
            gl,
            button,
            red * ThemeColor.getCurrentTheme().getAlpha(),
            green * ThemeColor.getCurrentTheme().getAlpha(),
            blue * ThemeColor.getCurrentTheme().getAlpha()
        )
    }

    /**
     * Hands FramePanel.drawButtonStates the common atlas texture, the fixed BUTTON_BORDER_WIDTH
     * and twelve atlas regions. These are the nine body cells, given row by row from top-left to
     * bottom-right, followed by the three highlight strips from top to bottom. The parameter order
     * of drawButtonStates must match this sequence.
     */
    private fun drawButtonRim(
        gl: GL10,
        button: SideSprite,
        red: Float,
        green: Float,
        blue: Float
    ) {
        drawButtonStates(
            gl,
            button,
            Textures.common.textureId,
            BUTTON_BORDER_WIDTH,
            Textures.getCommon().bodyTopLeft,
            Textures.getCommon().bodyTop,
            Textures.getCommon().bodyTopRight,
            Textures.getCommon().bodyLeft,
            Textures.getCommon().bodyCenter,
            Textures.getCommon().bodyRight,
            Textures.getCommon().bodyBottomLeft,
            Textures.getCommon().bodyBottom,
            Textures.getCommon().bodyBottomRight,
            Textures.getCommon().highlightTop,
            Textures.getCommon().highlightCenter,
            Textures.getCommon().highlightBottom,
            red,
            green,
            blue
        )
    }

    /**
     * Mirrors drawButtonRim for FixedSprite buttons, using the same atlas regions, border width
     * and region order, but drawn through drawScrollButtonFrame. In this class only
     * drawScrollButtonBorder calls it.
     */
    private fun drawScrollButtonRim(
        gl: GL10,
        button: FixedSprite,
        red: Float,
        green: Float,
        blue: Float
    ) {
        drawScrollButtonFrame(
            gl,
            button,
            Textures.common.textureId,
            BUTTON_BORDER_WIDTH,
            Textures.getCommon().bodyTopLeft,
            Textures.getCommon().bodyTop,
            Textures.getCommon().bodyTopRight,
            Textures.getCommon().bodyLeft,
            Textures.getCommon().bodyCenter,
            Textures.getCommon().bodyRight,
            Textures.getCommon().bodyBottomLeft,
            Textures.getCommon().bodyBottom,
            Textures.getCommon().bodyBottomRight,
            Textures.getCommon().highlightTop,
            Textures.getCommon().highlightCenter,
            Textures.getCommon().highlightBottom,
            red,
            green,
            blue
        )
    }

    /**
     * The factors reduce to displayedHeight * 5 / 192 when pressed and displayedHeight * 10 / 192
     * otherwise. For a button 96 units high the offset is 2.5 pressed and 5 released, so the label
     * moves by half the released offset while the button is held.
     */
    private fun getButtonOffset(button: TouchableSprite): Float {
        return button.displayedHeight * 64f / 192f * (if (button.pressed) 5f else 10f) / 64f
    }

    override fun drawScene(gl: GL10) {
        // setSkipBaseDraw(true) suppresses only the base scene; the frame and shadow below are
        // always drawn.
        if (!skipBaseDraw) {
            super.drawScene(gl)
        }
        // The source factor GL_ONE with GL_ONE_MINUS_SRC_ALPHA is the blend for colours already
        // multiplied by alpha. It is enabled after the base scene, so that scene is drawn under
        // whatever blend state it finds.
        gl.glEnable(GL10.GL_BLEND)
        gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA)
        val textureId: Int = Textures.common.textureId
        // The colour is read once per frame from the current theme, so a theme change shows up on
        // the next drawScene.
        val red: Float = ThemeColor.Companion.getCurrentTheme().color6Red
        val green: Float = ThemeColor.Companion.getCurrentTheme().color6Green
        val blue: Float = ThemeColor.Companion.getCurrentTheme().color6Blue
        // The y axis grows upward here: top is frameHeight minus marginY and bottom is marginY.
        val left: Float = marginX
        val top: Float = frameHeight - marginY
        val right: Float = frameWidth - marginX
        val bottom: Float = marginY
        // The border is a fixed share of the frame's inner width and is used for both axes. With
        // frameWidth 100 and marginX 5, the width is 90 and the border is 3.6 units on every side,
        // even when the frame is taller than it is wide.
        val border = (right - left) * FRAME_THICKNESS_RATIO
        val innerLeft = left + border
        val innerTop = top - border
        val innerRight = right - border
        val innerBottom = bottom + border
        // Nine cells in reading order: corners, edges and centre, each passed to
        // drawTextureRectSimple as two opposite corner points. drawTextureRectSimple is not
        // overridden here, so these colours skip the theme factor and use color6 as is.
        drawTextureRectSimple(
            gl,
            left,
            top,
            innerLeft,
            innerTop,
            textureId,
            Textures.getCommon().frameTopLeft,
            red,
            green,
            blue,
            opacity
        )
        drawTextureRectSimple(
            gl,
            innerLeft,
            top,
            innerRight,
            innerTop,
            textureId,
            Textures.getCommon().frameTop,
            red,
            green,
            blue,
            opacity
        )
        drawTextureRectSimple(
            gl,
            innerRight,
            top,
            right,
            innerTop,
            textureId,
            Textures.getCommon().frameTopRight,
            red,
            green,
            blue,
            opacity
        )
        drawTextureRectSimple(
            gl,
            left,
            innerTop,
            innerLeft,
            innerBottom,
            textureId,
            Textures.getCommon().frameLeft,
            red,
            green,
            blue,
            opacity
        )
        drawTextureRectSimple(
            gl,
            innerLeft,
            innerTop,
            innerRight,
            innerBottom,
            textureId,
            Textures.getCommon().frameCenter,
            red,
            green,
            blue,
            opacity
        )
        drawTextureRectSimple(
            gl,
            innerRight,
            innerTop,
            right,
            innerBottom,
            textureId,
            Textures.getCommon().frameRight,
            red,
            green,
            blue,
            opacity
        )
        drawTextureRectSimple(
            gl,
            left,
            innerBottom,
            innerLeft,
            bottom,
            textureId,
            Textures.getCommon().frameBottomLeft,
            red,
            green,
            blue,
            opacity
        )
        drawTextureRectSimple(
            gl,
            innerLeft,
            innerBottom,
            innerRight,
            bottom,
            textureId,
            Textures.getCommon().frameBottom,
            red,
            green,
            blue,
            opacity
        )
        drawTextureRectSimple(
            gl,
            innerRight,
            innerBottom,
            right,
            bottom,
            textureId,
            Textures.getCommon().frameBottomRight,
            red,
            green,
            blue,
            opacity
        )
        // The shadow pass repeats the eight border cells, with no centre cell, in plain white at
        // the same opacity. It comes after the frame pass so that it lies on top of the tinted
        // frame.
        drawTextureRectSimple(
            gl,
            left,
            top,
            innerLeft,
            innerTop,
            textureId,
            Textures.getCommon().shadowTopLeft,
            1f,
            1f,
            1f,
            opacity
        )
        drawTextureRectSimple(
            gl,
            innerLeft,
            top,
            innerRight,
            innerTop,
            textureId,
            Textures.getCommon().shadowTop,
            1f,
            1f,
            1f,
            opacity
        )
        drawTextureRectSimple(
            gl,
            innerRight,
            top,
            right,
            innerTop,
            textureId,
            Textures.getCommon().shadowTopRight,
            1f,
            1f,
            1f,
            opacity
        )
        drawTextureRectSimple(
            gl,
            left,
            innerTop,
            innerLeft,
            innerBottom,
            textureId,
            Textures.getCommon().shadowLeft,
            1f,
            1f,
            1f,
            opacity
        )
        drawTextureRectSimple(
            gl,
            innerRight,
            innerTop,
            right,
            innerBottom,
            textureId,
            Textures.getCommon().shadowRight,
            1f,
            1f,
            1f,
            opacity
        )
        drawTextureRectSimple(
            gl,
            left,
            innerBottom,
            innerLeft,
            bottom,
            textureId,
            Textures.getCommon().shadowBottomLeft,
            1f,
            1f,
            1f,
            opacity
        )
        drawTextureRectSimple(
            gl,
            innerLeft,
            innerBottom,
            innerRight,
            bottom,
            textureId,
            Textures.getCommon().shadowBottom,
            1f,
            1f,
            1f,
            opacity
        )
        drawTextureRectSimple(
            gl,
            innerRight,
            innerBottom,
            right,
            bottom,
            textureId,
            Textures.getCommon().shadowBottomRight,
            1f,
            1f,
            1f,
            opacity
        )
        // Blending is left disabled on return, whatever its state was before drawScene.
        gl.glDisable(GL10.GL_BLEND)
    }

    /**
     * Scales the glyph x and y scales and the glyph gap by the theme factor. Position, alignment,
     * indent and maxWidth pass through unchanged, and FramePanel's boolean result is returned as
     * is.
     */
    override fun drawAlbStringAt(
        gl: GL10,
        scrollText: LanguageTextStyled,
        x: Float,
        y: Float,
        horizontalAlign: TextDirection,
        verticalAlign: VerticalPosition,
        glyphIndent: Float,
        glyphScaleX: Float,
        glyphScaleY: Float,
        glyphGap: Float,
        maxWidth: Float
    ): Boolean {
        val themeFactor: Float = ThemeColor.Companion.getCurrentTheme().getAlpha()
        return super.drawAlbStringAt(
            gl,
            scrollText,
            x,
            y,
            horizontalAlign,
            verticalAlign,
            glyphIndent,
            glyphScaleX * themeFactor,
            glyphScaleY * themeFactor,
            glyphGap * themeFactor,
            maxWidth
        )
    }

    /**
     * Shifts y by the scroll button's offset and scales the glyph scales and gap by the theme
     * factor. It returns the base result unchanged.
     */
    override fun drawScrollStringAligned(
        gl: GL10,
        scrollText: PlainText,
        scrollButton: FixedSprite,
        x: Float,
        y: Float,
        horizontalAlign: TextDirection,
        glyphIndent: Float,
        glyphScaleX: Float,
        glyphScaleY: Float,
        glyphGap: Float,
        maxWidth: Float
    ): Boolean {
        val buttonOffset: Float = getButtonOffset(scrollButton)
        val themeFactor: Float = ThemeColor.Companion.getCurrentTheme().getAlpha()
        return super.drawScrollStringAligned(
            gl,
            scrollText,
            scrollButton,
            x,
            y + buttonOffset,
            horizontalAlign,
            glyphIndent,
            glyphScaleX * themeFactor,
            glyphScaleY * themeFactor,
            glyphGap * themeFactor,
            maxWidth
        )
    }

    /**
     * Only the colour is scaled by the theme factor here. Number glyph scales, alignment and
     * position reach FramePanel unchanged.
     */
    override fun drawText(
        gl: GL10,
        centerX: Float,
        baselineY: Float,
        glyphScaleX: Float,
        glyphScaleY: Float,
        font: NumericFont,
        value: Int,
        flag: Boolean,
        align: NumberAlign,
        clipped: Boolean,
        glyphIndent: Float,
        red: Float,
        green: Float,
        blue: Float,
        maxWidth: Float
    ) {
        val themeFactor: Float = ThemeColor.Companion.getCurrentTheme().getAlpha()
        super.drawText(
            gl,
            centerX,
            baselineY,
            glyphScaleX,
            glyphScaleY,
            font,
            value,
            flag,
            align,
            clipped,
            glyphIndent,
            red * themeFactor,
            green * themeFactor,
            blue * themeFactor,
            maxWidth
        )
    }

    /**
     * Scales glyph width, height and spacing by the theme factor. Unlike drawScrollStringAligned,
     * it adds no button offset to y even though it receives the button.
     */
    override fun drawScrollStringOnButton(
        gl: GL10,
        text: PlainText,
        button: FixedSprite,
        x: Float,
        y: Float,
        direction: TextDirection,
        glyphGap: Float,
        glyphWidth: Float,
        glyphHeight: Float,
        glyphSpacing: Float,
        maxWidth: Float
    ): Boolean {
        val themeFactor: Float = ThemeColor.Companion.getCurrentTheme().getAlpha()
        return super.drawScrollStringOnButton(
            gl,
            text,
            button,
            x,
            y,
            direction,
            glyphGap,
            glyphWidth * themeFactor,
            glyphHeight * themeFactor,
            glyphSpacing * themeFactor,
            maxWidth
        )
    }

    /**
     * Moves the baseline by the button offset and scales the colour by the theme factor. The glyph
     * scales are left unchanged, which differs from the string overrides.
     */
    override fun drawButtonText(
        gl: GL10,
        button: SideSprite,
        centerX: Float,
        baselineY: Float,
        glyphScaleX: Float,
        glyphScaleY: Float,
        font: NumericFont,
        value: Int,
        flag: Boolean,
        align: NumberAlign,
        clipped: Boolean,
        glyphIndent: Float,
        red: Float,
        green: Float,
        blue: Float,
        maxWidth: Float
    ) {
        val buttonOffset: Float = getButtonOffset(button)
        val themeFactor: Float = ThemeColor.Companion.getCurrentTheme().getAlpha()
        super.drawButtonText(
            gl,
            button,
            centerX,
            baselineY + buttonOffset,
            glyphScaleX,
            glyphScaleY,
            font,
            value,
            flag,
            align,
            clipped,
            glyphIndent,
            red * themeFactor,
            green * themeFactor,
            themeFactor * blue,
            maxWidth
        )
    }

    /**
     * Scales only r, g and b by the theme factor; alpha and geometry are passed through, and no
     * button offset is applied.
     */
    override fun drawButtonTexture(
        gl: GL10,
        button: FixedSprite,
        x: Float,
        y: Float,
        width: Float,
        height: Float,
        textureId: Int,
        texture: TextureRegion,
        r: Float,
        g: Float,
        b: Float,
        alpha: Float
    ) {
        val themeFactor: Float = ThemeColor.Companion.getCurrentTheme().getAlpha()
        super.drawButtonTexture(
            gl,
            button,
            x,
            y,
            width,
            height,
            textureId,
            texture,
            r * themeFactor,
            g * themeFactor,
            b * themeFactor,
            alpha
        )
    }

    /**
     * Same colour-only scaling as drawButtonTexture, applied to the mirrored draw.
     */
    override fun drawButtonTextureMirrored(
        gl: GL10,
        button: FixedSprite,
        x: Float,
        y: Float,
        width: Float,
        height: Float,
        textureId: Int,
        texture: TextureRegion,
        r: Float,
        g: Float,
        b: Float,
        alpha: Float
    ) {
        val themeFactor: Float = ThemeColor.Companion.getCurrentTheme().getAlpha()
        super.drawButtonTextureMirrored(
            gl,
            button,
            x,
            y,
            width,
            height,
            textureId,
            texture,
            r * themeFactor,
            g * themeFactor,
            b * themeFactor,
            alpha
        )
    }

    /**
     * Scales width, height and scaleY by the theme factor, while scaleX and indent pass through
     * unchanged.
     */
    override fun drawString(
        gl: GL10,
        text: PlainTextAlt,
        x: Float,
        y: Float,
        align: TextDirection,
        scaleX: Float,
        width: Float,
        height: Float,
        scaleY: Float,
        indent: Float
    ) {
        val themeFactor: Float = ThemeColor.Companion.getCurrentTheme().getAlpha()
        super.drawString(
            gl,
            text,
            x,
            y,
            align,
            scaleX,
            width * themeFactor,
            height * themeFactor,
            scaleY * themeFactor,
            indent
        )
    }

    /**
     * Scales glyph scales and gap for plain language text; the alignment and maxWidth pass through
     * unchanged.
     */
    override fun drawAlbString(
        gl: GL10,
        albText: SimpleLanguageText,
        x: Float,
        y: Float,
        horizontalAlign: TextDirection,
        verticalAlign: VerticalPosition,
        glyphIndent: Float,
        glyphScaleX: Float,
        glyphScaleY: Float,
        glyphGap: Float,
        maxWidth: Float
    ) {
        val themeFactor: Float = ThemeColor.Companion.getCurrentTheme().getAlpha()
        super.drawAlbString(
            gl,
            albText,
            x,
            y,
            horizontalAlign,
            verticalAlign,
            glyphIndent,
            glyphScaleX * themeFactor,
            glyphScaleY * themeFactor,
            glyphGap * themeFactor,
            maxWidth
        )
    }

    /**
     * Combines the button offset on y with glyph scale and gap scaling by the theme factor.
     */
    override fun drawAlbButtonString(
        gl: GL10,
        text: SimpleLanguageText,
        button: SideSprite,
        x: Float,
        y: Float,
        horizontalAlign: TextDirection,
        verticalAlign: VerticalPosition,
        glyphIndent: Float,
        glyphScaleX: Float,
        glyphScaleY: Float,
        glyphGap: Float,
        maxWidth: Float
    ) {
        val buttonOffset: Float = getButtonOffset(button)
        val themeFactor: Float = ThemeColor.Companion.getCurrentTheme().getAlpha()
        super.drawAlbButtonString(
            gl,
            text,
            button,
            x,
            y + buttonOffset,
            horizontalAlign,
            verticalAlign,
            glyphIndent,
            glyphScaleX * themeFactor,
            glyphScaleY * themeFactor,
            glyphGap * themeFactor,
            maxWidth
        )
    }

    /**
     * Here scaleX, width and height are scaled by the theme factor, while scaleY is passed through
     * unchanged.
     */
    override fun drawAlbStringMirrored(
        gl: GL10,
        text: SimpleLanguageText,
        x: Float,
        y: Float,
        align: TextDirection,
        baseline: VerticalPosition,
        glyphIndent: Float,
        scaleX: Float,
        width: Float,
        height: Float,
        scaleY: Float
    ) {
        val themeFactor: Float = ThemeColor.Companion.getCurrentTheme().getAlpha()
        super.drawAlbStringMirrored(
            gl,
            text,
            x,
            y,
            align,
            baseline,
            glyphIndent,
            scaleX * themeFactor,
            width * themeFactor,
            height * themeFactor,
            scaleY
        )
    }

    /**
     * Applies the button offset to y and scales the glyph scales and gap for the mirrored button
     * string.
     */
    override fun drawButtonStringMirrored(
        gl: GL10,
        text: PlainTextAlt,
        button: SideSprite,
        x: Float,
        y: Float,
        horizontalAlign: TextDirection,
        glyphIndent: Float,
        glyphScaleX: Float,
        glyphScaleY: Float,
        glyphGap: Float,
        maxWidth: Float
    ) {
        val buttonOffset: Float = getButtonOffset(button)
        val themeFactor: Float = ThemeColor.Companion.getCurrentTheme().getAlpha()
        super.drawButtonStringMirrored(
            gl,
            text,
            button,
            x,
            y + buttonOffset,
            horizontalAlign,
            glyphIndent,
            glyphScaleX * themeFactor,
            glyphScaleY * themeFactor,
            glyphGap * themeFactor,
            maxWidth
        )
    }

    /**
     * Same argument scaling as drawString: width, height and scaleY are scaled, while scaleX and
     * indent are not.
     */
    override fun drawStringMirrored(
        gl: GL10,
        text: PlainTextAlt,
        x: Float,
        y: Float,
        align: TextDirection,
        scaleX: Float,
        width: Float,
        height: Float,
        scaleY: Float,
        indent: Float
    ) {
        val themeFactor: Float = ThemeColor.Companion.getCurrentTheme().getAlpha()
        super.drawStringMirrored(
            gl,
            text,
            x,
            y,
            align,
            scaleX,
            width * themeFactor,
            height * themeFactor,
            scaleY * themeFactor,
            indent
        )
    }

    /**
     * Scales only the colour channels. drawButtonImages draws its texture layers through this
     * override, so their colour ends up as displayScale * alpha * theme factor.
     */
    override fun drawTextureSimple(
        gl: GL10,
        x: Float,
        y: Float,
        width: Float,
        height: Float,
        textureId: Int,
        texture: TextureRegion,
        r: Float,
        g: Float,
        b: Float,
        alpha: Float
    ) {
        val themeFactor: Float = ThemeColor.Companion.getCurrentTheme().getAlpha()
        super.drawTextureSimple(
            gl,
            x,
            y,
            width,
            height,
            textureId,
            texture,
            r * themeFactor,
            g * themeFactor,
            b * themeFactor,
            alpha
        )
    }

    /**
     * Applies the button offset to y and scales the colour by the theme factor; size and alpha are
     * not changed.
     */
    override fun drawButtonTextureAnimated(
        gl: GL10,
        button: SideSprite,
        x: Float,
        y: Float,
        width: Float,
        height: Float,
        textureId: Int,
        texture: TextureRegion,
        r: Float,
        g: Float,
        b: Float,
        alpha: Float
    ) {
        val buttonOffset: Float = getButtonOffset(button)
        val themeFactor: Float = ThemeColor.Companion.getCurrentTheme().getAlpha()
        super.drawButtonTextureAnimated(
            gl,
            button,
            x,
            y + buttonOffset,
            width,
            height,
            textureId,
            texture,
            r * themeFactor,
            g * themeFactor,
            b * themeFactor,
            alpha
        )
    }

    /**
     * Scales only colour; yOffset and geometry pass through. drawAnimatedIcon reaches FramePanel
     * through this override, so its tint is scaled too.
     */
    override fun drawTextureAnimated(
        gl: GL10,
        x: Float,
        y: Float,
        width: Float,
        height: Float,
        yOffset: Float,
        textureId: Int,
        textureRegion: TextureRegion,
        r: Float,
        g: Float,
        b: Float,
        alpha: Float
    ) {
        val themeFactor: Float = ThemeColor.Companion.getCurrentTheme().getAlpha()
        super.drawTextureAnimated(
            gl,
            x,
            y,
            width,
            height,
            yOffset,
            textureId,
            textureRegion,
            r * themeFactor,
            g * themeFactor,
            b * themeFactor,
            alpha
        )
    }

    /**
     * Draws a spinner icon at step [frame] of its turn: eight steps of 45 degrees make one turn,
     * so a caller that counts frames in steps per second sets the speed.
     */
    protected fun drawAnimatedIcon(gl: GL10, x: Float, y: Float, width: Float, height: Float, frame: Int, textureId: Int, textureRegion: TextureRegion, r: Float, g: Float, b: Float, alpha: Float) {
        // For frame 13, 13 % 8 = 5 and the value passed is 225. Kotlin's % keeps the sign, so
        // frame -3 gives -135.
        drawTextureAnimated(gl, x, y, width, height, (frame % 8) * 45f, textureId, textureRegion, r, g, b, alpha)
    }

    /**
     * Draws a white nine-cell ring from the common atlas at 40% of the panel opacity, centred on
     * (centerX, centerY). The border is a fixed 70 units on every side regardless of size. With
     * width 200 the middle column is 60 units wide; below 140 the inner edges cross, so width 100
     * puts innerLeft at centerX + 20 and innerRight at centerX - 20.
     */
    fun drawInsetFrame(gl: GL10, centerX: Float, centerY: Float, width: Float, height: Float) {
        val textureId: Int = Textures.common.textureId
        val left = centerX - width / 2
        val right = centerX + width / 2
        val top = centerY + height / 2
        val bottom = centerY - height / 2
        val innerLeft: Float = left + TEMP_BUTTON_BORDER_WIDTH
        val innerRight: Float = right - TEMP_BUTTON_BORDER_WIDTH
        val innerTop: Float = top - TEMP_BUTTON_BORDER_WIDTH
        val innerBottom: Float = bottom + TEMP_BUTTON_BORDER_WIDTH
        // The cells go through drawTextureRectSimple, which is not overridden here, so the theme
        // factor is not applied.
        drawTextureRectSimple(
            gl,
            left,
            top,
            innerLeft,
            innerTop,
            textureId,
            Textures.getCommon().ringTopLeft,
            1f,
            1f,
            1f,
            opacity * 0.4f
        )
        drawTextureRectSimple(
            gl,
            innerLeft,
            top,
            innerRight,
            innerTop,
            textureId,
            Textures.getCommon().ringTop,
            1f,
            1f,
            1f,
            opacity * 0.4f
        )
        drawTextureRectSimple(
            gl,
            innerRight,
            top,
            right,
            innerTop,
            textureId,
            Textures.getCommon().ringTopRight,
            1f,
            1f,
            1f,
            opacity * 0.4f
        )
        drawTextureRectSimple(
            gl,
            left,
            innerTop,
            innerLeft,
            innerBottom,
            textureId,
            Textures.getCommon().ringLeft,
            1f,
            1f,
            1f,
            opacity * 0.4f
        )
        drawTextureRectSimple(
            gl,
            innerLeft,
            innerTop,
            innerRight,
            innerBottom,
            textureId,
            Textures.getCommon().ringCenter,
            1f,
            1f,
            1f,
            opacity * 0.4f
        )
        drawTextureRectSimple(
            gl,
            innerRight,
            innerTop,
            right,
            innerBottom,
            textureId,
            Textures.getCommon().ringRight,
            1f,
            1f,
            1f,
            opacity * 0.4f
        )
        drawTextureRectSimple(
            gl,
            left,
            innerBottom,
            innerLeft,
            bottom,
            textureId,
            Textures.getCommon().ringBottomLeft,
            1f,
            1f,
            1f,
            opacity * 0.4f
        )
        drawTextureRectSimple(
            gl,
            innerLeft,
            innerBottom,
            innerRight,
            bottom,
            textureId,
            Textures.getCommon().ringBottom,
            1f,
            1f,
            1f,
            opacity * 0.4f
        )
        drawTextureRectSimple(
            gl,
            innerRight,
            innerBottom,
            right,
            bottom,
            textureId,
            Textures.getCommon().ringBottomRight,
            1f,
            1f,
            1f,
            opacity * 0.4f
        )
    }

    /**
     * Colour-only theme scaling for the centred animated draw; geometry and alpha pass through
     * unchanged.
     */
    override fun drawTextureCenteredAnimated(
        gl: GL10,
        x: Float,
        y: Float,
        width: Float,
        height: Float,
        textureId: Int,
        texture: TextureRegion,
        r: Float,
        g: Float,
        b: Float,
        alpha: Float
    ) {
        val themeFactor: Float = ThemeColor.Companion.getCurrentTheme().getAlpha()
        super.drawTextureCenteredAnimated(
            gl,
            x,
            y,
            width,
            height,
            textureId,
            texture,
            r * themeFactor,
            g * themeFactor,
            b * themeFactor,
            alpha
        )
    }

    /**
     * Draws the rim with the theme's color2 values as given. Because it calls drawButtonRim
     * directly, the theme factor is not applied to this tint.
     */
    fun drawButtonBorder(gl: GL10, button: SideSprite) {
        drawButtonRim(
            gl,
            button,
            ThemeColor.getCurrentTheme().color2Red,
            ThemeColor.getCurrentTheme().color2Green,
            ThemeColor.getCurrentTheme().color2Blue
        )
    }

    /**
     * Scales the glyph scales and gap for long values. The x, y, width, height and horizontal
     * offset are passed through unchanged.
     */
    override fun drawTextLong(
        gl: GL10,
        x: Float,
        y: Float,
        width: Float,
        height: Float,
        font: NumericFont,
        value: Long,
        align: NumberAlign,
        horizontalOffset: Float,
        glyphScaleX: Float,
        glyphScaleY: Float,
        gap: Float,
        maxWidth: Float
    ) {
        val themeFactor: Float = ThemeColor.Companion.getCurrentTheme().getAlpha()
        super.drawTextLong(
            gl,
            x,
            y,
            width,
            height,
            font,
            value,
            align,
            horizontalOffset,
            glyphScaleX * themeFactor,
            glyphScaleY * themeFactor,
            gap * themeFactor,
            maxWidth
        )
    }

    /**
     * Long-value counterpart of drawButtonText: it adds the button offset to the baseline and
     * scales only the colour.
     */
    override fun drawButtonTextLong(
        gl: GL10,
        button: SideSprite,
        centerX: Float,
        baselineY: Float,
        glyphScaleX: Float,
        glyphScaleY: Float,
        font: NumericFont,
        value: Long,
        align: NumberAlign,
        glyphIndent: Float,
        red: Float,
        green: Float,
        blue: Float,
        maxWidth: Float
    ) {
        val buttonOffset: Float = getButtonOffset(button)
        val themeFactor: Float = ThemeColor.Companion.getCurrentTheme().getAlpha()
        super.drawButtonTextLong(
            gl,
            button,
            centerX,
            baselineY + buttonOffset,
            glyphScaleX,
            glyphScaleY,
            font,
            value,
            align,
            glyphIndent,
            red * themeFactor,
            green * themeFactor,
            blue * themeFactor,
            maxWidth
        )
    }

    /**
     * Does nothing unless the button is touchable. Otherwise it draws the tinted rim through
     * drawScaledButtonFrame, then the image layers offset by the button's pressed state and sized
     * by scale. For example, displayedWidth 40 with scale 0.5 draws layers 20 units wide.
     */
    fun drawButtonImages(
        gl: GL10,
        button: SideSprite,
        r: Float,
        g: Float,
        b: Float,
        textureId: Int,
        textureIndex: Int,
        scale: Float
    ) {
        if (button.isTouchable()) {
            drawScaledButtonFrame(gl, button, r, g, b)
            val buttonOffset: Float = getButtonOffset(button)
            // In right-to-left layouts visible buttons are mirrored around the screen edge
            val x: Float =
                if (GlScene.isDefaultEnabled() && button.visible) mirrorEdge - button.x else button.x
            // The same offset used for button labels is applied here, so the images and text shift
            // together when the button is pressed.
            val y: Float = button.getY() + buttonOffset
            val width: Float = button.displayedWidth * scale
            val height: Float = button.displayedHeight * scale
            // This product is used as all three colour channels, so it darkens the layer rather
            // than fading it. With displayScale 1 and alpha 0.5 each channel is 0.5, and the
            // drawTextureSimple override then multiplies it by the theme factor.
            val themeAlpha: Float = button.displayScale * button.alpha
            // Index 0 draws every texture layer of the button, otherwise only the selected one
            if (textureIndex == 0) {
                for (texture in button.getTextures()) {
                    drawTextureSimple(
                        gl,
                        x,
                        y,
                        width,
                        height,
                        textureId,
                        texture,
                        themeAlpha,
                        themeAlpha,
                        themeAlpha,
                        opacity
                    )
                }
            } else {
                // A non-zero index is passed straight to getTexture, so only that single layer is
                // drawn.
                drawTextureSimple(
                    gl,
                    x,
                    y,
                    width,
                    height,
                    textureId,
                    button.getTexture(textureIndex),
                    themeAlpha,
                    themeAlpha,
                    themeAlpha,
                    opacity
                )
            }
        }
    }

    /**
     * Mirrored long-value label: it adds the button offset to the baseline and scales only the
     * colour.
     */
    override fun drawButtonTextMirroredLong(
        gl: GL10,
        button: SideSprite,
        centerX: Float,
        baselineY: Float,
        glyphScaleX: Float,
        glyphScaleY: Float,
        font: NumericFont,
        value: Long,
        align: NumberAlign,
        glyphIndent: Float,
        red: Float,
        green: Float,
        blue: Float,
        maxWidth: Float
    ) {
        val buttonOffset: Float = getButtonOffset(button)
        val themeFactor: Float = ThemeColor.Companion.getCurrentTheme().getAlpha()
        super.drawButtonTextMirroredLong(
            gl,
            button,
            centerX,
            baselineY + buttonOffset,
            glyphScaleX,
            glyphScaleY,
            font,
            value,
            align,
            glyphIndent,
            red * themeFactor,
            green * themeFactor,
            blue * themeFactor,
            maxWidth
        )
    }

    /**
     * A fixed tint that still goes through the theme factor, so it darkens along with the rest of
     * the theme.
     */
    fun drawBlueButton(gl: GL10, button: SideSprite) {
        drawScaledButtonFrame(gl, button, 0.2f, 0.7f, 0.9f)
    }

    /**
     * Same path as drawBlueButton with a different fixed tint.
     */
    fun drawGreyButton(gl: GL10, button: SideSprite) {
        drawScaledButtonFrame(gl, button, 0.5f, 0.6f, 0.6f)
    }

    /**
     * Same geometry, atlas regions, white colour and 0.4 opacity as drawInsetFrame, including the
     * fixed 70-unit border. Each cell is drawn with drawTextureCornered instead of
     * drawTextureRectSimple.
     */
    fun drawOutlineFrame(gl: GL10, centerX: Float, centerY: Float, width: Float, height: Float) {
        val textureId: Int = Textures.common.textureId
        val left = centerX - width / 2
        val right = centerX + width / 2
        val top = centerY + height / 2
        val bottom = centerY - height / 2
        val innerLeft: Float = left + TEMP_BUTTON_BORDER_WIDTH
        val innerRight: Float = right - TEMP_BUTTON_BORDER_WIDTH
        val innerTop: Float = top - TEMP_BUTTON_BORDER_WIDTH
        val innerBottom: Float = bottom + TEMP_BUTTON_BORDER_WIDTH
        drawTextureCornered(
            gl,
            left,
            top,
            innerLeft,
            innerTop,
            textureId,
            Textures.getCommon().ringTopLeft,
            1f,
            1f,
            1f,
            opacity * 0.4f
        )
        drawTextureCornered(
            gl,
            innerLeft,
            top,
            innerRight,
            innerTop,
            textureId,
            Textures.getCommon().ringTop,
            1f,
            1f,
            1f,
            opacity * 0.4f
        )
        drawTextureCornered(
            gl,
            innerRight,
            top,
            right,
            innerTop,
            textureId,
            Textures.getCommon().ringTopRight,
            1f,
            1f,
            1f,
            opacity * 0.4f
        )
        drawTextureCornered(
            gl,
            left,
            innerTop,
            innerLeft,
            innerBottom,
            textureId,
            Textures.getCommon().ringLeft,
            1f,
            1f,
            1f,
            opacity * 0.4f
        )
        drawTextureCornered(
            gl,
            innerLeft,
            innerTop,
            innerRight,
            innerBottom,
            textureId,
            Textures.getCommon().ringCenter,
            1f,
            1f,
            1f,
            opacity * 0.4f
        )
        drawTextureCornered(
            gl,
            innerRight,
            innerTop,
            right,
            innerBottom,
            textureId,
            Textures.getCommon().ringRight,
            1f,
            1f,
            1f,
            opacity * 0.4f
        )
        drawTextureCornered(
            gl,
            left,
            innerBottom,
            innerLeft,
            bottom,
            textureId,
            Textures.getCommon().ringBottomLeft,
            1f,
            1f,
            1f,
            opacity * 0.4f
        )
        drawTextureCornered(
            gl,
            innerLeft,
            innerBottom,
            innerRight,
            bottom,
            textureId,
            Textures.getCommon().ringBottom,
            1f,
            1f,
            1f,
            opacity * 0.4f
        )
        drawTextureCornered(
            gl,
            innerRight,
            innerBottom,
            right,
            bottom,
            textureId,
            Textures.getCommon().ringBottomRight,
            1f,
            1f,
            1f,
            opacity * 0.4f
        )
    }

    /**
     * Scroll-button counterpart of drawButtonBorder: it uses the color2 values unscaled and goes
     * through drawScrollButtonRim.
     */
    fun drawScrollButtonBorder(gl: GL10, button: FixedSprite) {
        drawScrollButtonRim(
            gl,
            button,
            ThemeColor.getCurrentTheme().color2Red,
            ThemeColor.getCurrentTheme().color2Green,
            ThemeColor.getCurrentTheme().color2Blue
        )
    }

    /**
     * Calls FramePanel's drawButtonString directly through super, so any override of
     * drawButtonString is bypassed. It passes x as 0 and uses the button offset as y. glyphHeight,
     * glyphSpacing and maxWidth are scaled by the theme factor, while glyphWidth and extraGap are
     * not.
     */
    protected open fun drawButtonLabel(
        gl: GL10,
        text: PlainTextAlt,
        button: SideSprite,
        direction: TextDirection,
        glyphWidth: Float,
        glyphHeight: Float,
        glyphSpacing: Float,
        maxWidth: Float,
        extraGap: Float
    ) {
        val buttonOffset: Float = getButtonOffset(button)
        val themeFactor: Float = ThemeColor.Companion.getCurrentTheme().getAlpha()
        super.drawButtonString(
            gl,
            text,
            button,
            0f,
            buttonOffset,
            direction,
            glyphWidth,
            glyphHeight * themeFactor,
            glyphSpacing * themeFactor,
            maxWidth * themeFactor,
            extraGap
        )
    }

    /**
     * Takes effect on the next drawScene call; the frame drawn on top is not affected.
     */
    protected fun setSkipBaseDraw(skip: Boolean) {
        skipBaseDraw = skip
    }

    override fun drawSliderMirrored(
        gl: GL10,
        x: Float,
        y: Float,
        width: Float,
        height: Float,
        thickness: Float,
        innercolor: Float
    ) {
        // Scales width, height and thickness by the theme factor, while position and innercolor
        // pass through unchanged.
        val alpha: Float = ThemeColor.Companion.getCurrentTheme().getAlpha()
        super.drawSliderMirrored(
            gl,
            x,
            y,
            width * alpha,
            height * alpha,
            thickness * alpha,
            innercolor
        )
    }

    /**
     * Colour-only theme scaling for bitmap icons; position, size and alpha pass through unchanged.
     */
    override fun drawBitmap(
        gl: GL10,
        iconTexture: BitmapTexture,
        x: Float,
        y: Float,
        width: Float,
        height: Float,
        r: Float,
        g: Float,
        b: Float,
        alpha: Float
    ) {
        val themeFactor: Float = ThemeColor.Companion.getCurrentTheme().getAlpha()
        super.drawBitmap(
            gl,
            iconTexture,
            x,
            y,
            width,
            height,
            r * themeFactor,
            g * themeFactor,
            b * themeFactor,
            alpha
        )
    }

    /**
     * Scales glyph scales and gap for styled text on a button. Unlike the SideSprite label
     * methods, it adds no button offset to y.
     */
    override fun drawAlbStringOnButton(
        gl: GL10,
        text: LanguageTextStyled,
        button: FixedSprite,
        x: Float,
        y: Float,
        horizontalAlign: TextDirection,
        verticalAlign: VerticalPosition,
        glyphIndent: Float,
        glyphScaleX: Float,
        glyphScaleY: Float,
        glyphGap: Float,
        maxWidth: Float
    ): Boolean {
        val themeFactor: Float = ThemeColor.Companion.getCurrentTheme().getAlpha()
        return super.drawAlbStringOnButton(
            gl,
            text,
            button,
            x,
            y,
            horizontalAlign,
            verticalAlign,
            glyphIndent,
            glyphScaleX * themeFactor,
            glyphScaleY * themeFactor,
            glyphGap * themeFactor,
            maxWidth
        )
    }

    companion object {
        /**
         * Rim border width passed to both drawButtonStates and drawScrollButtonFrame, about 0.333
         * units.
         */
        private const val BUTTON_BORDER_WIDTH = 1f / 3f
        /**
         * Share of the frame's inner width used as the drawScene border on all four sides.
         */
        private const val FRAME_THICKNESS_RATIO: Float = 0.04f
        /**
         * Absolute border in units for drawInsetFrame and drawOutlineFrame; it does not scale with
         * the size passed in.
         */
        private const val TEMP_BUTTON_BORDER_WIDTH = 70f
    }
}
