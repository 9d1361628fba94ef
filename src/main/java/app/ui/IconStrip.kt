/*
 * Draws an icon button with OpenGL ES 1.0 (GL10). drawIcon lays a three-piece bar across the
 * sprite's displayed size, then hands the icon to drawIconRow, and drawIconWithText adds a text
 * label after that. Each bar piece is drawn twice: first a base tinted by the caller's colour,
 * then an overlay tinted only by brightness, which is displayScale times the sprite's alpha. The
 * icon's size comes from baseWidth, fixed at construction from the first texture's aspect ratio,
 * and from sizeScale, set through setSizeScale; neither changes the bar. The pressed state changes
 * the vertical offset of both the icon and the label.
 */
package app.ui

import app.atlas.Textures
import app.core.ThemeColor
import app.graphics.TextRenderer
import app.sprite.SideSprite
import app.sprite.SizeAxis
import app.text.PlainTextAlt
import app.text.TextDirection
import app.texture.TextureRegion
import javax.microedition.khronos.opengles.GL10

open class IconStrip : SideSprite {
    /**
     * Multiplies both icon dimensions in drawIconRow, so 1.0 draws the plain height-derived size;
     * the icon's vertical offset and the bar ignore it.
     */
    private var sizeScale = 1.0f
    /**
     * Absolute width-to-height ratio of the first icon texture, so the value is non-negative
     * whatever sign the region reports.
     */
    private val baseWidth: Float

    constructor(
        x: Float,
        y: Float,
        side: SizeAxis,
        size: Float,
        vararg iconTextures: TextureRegion
    ) : super(x, y, side, size, *iconTextures) {
        // Reads the first texture without a check, so this constructor needs at least one texture;
        // an empty vararg throws here.
        baseWidth = Math.abs(iconTextures[0].ratioWidthHeight)
    }

    constructor(
        x: Float,
        y: Float,
        width: Float,
        height: Float,
        vararg iconTextures: TextureRegion
    ) : super(x, y, width, height, *iconTextures) {
        // With no textures the ratio falls back to 1.0, so both icon size arguments in drawIconRow
        // come out equal.
        baseWidth = if (iconTextures.isNotEmpty()) Math.abs(iconTextures[0].ratioWidthHeight) else 1.0f
    }

    private fun drawIconRow(
        gl: GL10,
        texture: Int,
        startIndex: Int,
        height: Float,
        color: Float,
        alpha: Float
    ) {
        // Offset is 15 per 192 units of height normally and 5 when pressed: for height 192 that is
        // 15 versus 5, a 10-unit step between the two states.
        val yOffset = (if (isPressed) 5.0f else 15.0f) * height / 192.0f
        val drawer = TextRenderer
        // The ratio-scaled value goes in the first size slot and the plain height in the second;
        // for ratio 2, height 96 and sizeScale 1 these are 192 and 96.
        val scaledHeight = baseWidth * height * sizeScale
        val scaledWidth = height * sizeScale
        val sx = x
        val sy = y + yOffset
        val texPtr = texture
        // Index 0 draws every texture stacked; otherwise only the selected one
        if (startIndex == 0) {
            // Every region gets the same position, size and tint, so later regions paint over
            // earlier ones.
            for (region in getTextures()) {
                drawer.drawTextureRegionAt(
                    gl,
                    sx,
                    sy,
                    scaledHeight,
                    scaledWidth,
                    texPtr,
                    region,
                    color,
                    color,
                    color,
                    alpha
                )
            }
        } else {
            // A non-zero startIndex picks that one region through getTexture.
            drawer.drawTextureRegionAt(
                gl,
                sx,
                sy,
                scaledHeight,
                scaledWidth,
                texPtr,
                getTexture(startIndex),
                color,
                color,
                color,
                alpha
            )
        }
    }

    /**
     * Draws nothing unless isTouchable. red, green and blue tint only the base pieces; alpha goes
     * unchanged to every piece and to the icon. `texture` is used only for the icon, while the bar
     * comes from Textures.common's own texture. PlainIconStrip overrides this method.
     */
    open fun drawIcon(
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
            val atlas = TextRenderer
            val texPtr = Textures.common.textureId
            // The bar spans displayedWidth centred on x and displayedHeight centred on y.
            val x1 = x - act / 2.0f
            val y1 = y + h / 2.0f
            val x2 = x + act / 2.0f
            val y2 = y - h / 2.0f
            // Each cap is one third of the height wide: h 96 gives 32-wide caps, so a 200-wide bar
            // leaves 136 for the middle.
            val diffW = h * 64.0f / 192.0f
            // Left cap, stretched middle and right cap: tinted base first, then the untinted overlay
            if (isPressed) {
                // Pressed textures use exactly the same geometry and tints as the normal ones.
                atlas.drawTextureQuad(
                    gl,
                    x1,
                    y1,
                    x1 + diffW,
                    y2,
                    texPtr,
                    Textures.common.pressedBarLeft,
                    red * brightness,
                    green * brightness,
                    blue * brightness,
                    alpha
                )
                atlas.drawTextureQuad(
                    gl,
                    x1 + diffW,
                    y1,
                    x2 - diffW,
                    y2,
                    texPtr,
                    Textures.common.pressedBarMiddle,
                    red * brightness,
                    green * brightness,
                    blue * brightness,
                    alpha
                )
                atlas.drawTextureQuad(
                    gl,
                    x2 - diffW,
                    y1,
                    x2,
                    y2,
                    texPtr,
                    Textures.common.pressedBarRight,
                    red * brightness,
                    green * brightness,
                    blue * brightness,
                    alpha
                )
                // Overlays use brightness alone for all three channels, so the caller's colour
                // reaches only the base layer; they are drawn after the bases so they sit on top.
                atlas.drawTextureQuad(
                    gl,
                    x1,
                    y1,
                    x1 + diffW,
                    y2,
                    texPtr,
                    Textures.common.pressedBarOverlayLeft,
                    brightness,
                    brightness,
                    brightness,
                    alpha
                )
                atlas.drawTextureQuad(
                    gl,
                    x1 + diffW,
                    y1,
                    x2 - diffW,
                    y2,
                    texPtr,
                    Textures.common.pressedBarOverlayMiddle,
                    brightness,
                    brightness,
                    brightness,
                    alpha
                )
                atlas.drawTextureQuad(
                    gl,
                    x2 - diffW,
                    y1,
                    x2,
                    y2,
                    texPtr,
                    Textures.common.pressedBarOverlayRight,
                    brightness,
                    brightness,
                    brightness,
                    alpha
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
                    red * brightness,
                    green * brightness,
                    blue * brightness,
                    alpha
                )
                atlas.drawTextureQuad(
                    gl,
                    x1 + diffW,
                    y1,
                    x2 - diffW,
                    y2,
                    texPtr,
                    Textures.common.barMiddle,
                    red * brightness,
                    green * brightness,
                    blue * brightness,
                    alpha
                )
                atlas.drawTextureQuad(
                    gl,
                    x2 - diffW,
                    y1,
                    x2,
                    y2,
                    texPtr,
                    Textures.common.barRight,
                    red * brightness,
                    green * brightness,
                    blue * brightness,
                    alpha
                )
                atlas.drawTextureQuad(
                    gl,
                    x1,
                    y1,
                    x1 + diffW,
                    y2,
                    texPtr,
                    Textures.common.barOverlayLeft,
                    brightness,
                    brightness,
                    brightness,
                    alpha
                )
                atlas.drawTextureQuad(
                    gl,
                    x1 + diffW,
                    y1,
                    x2 - diffW,
                    y2,
                    texPtr,
                    Textures.common.barOverlayMiddle,
                    brightness,
                    brightness,
                    brightness,
                    alpha
                )
                atlas.drawTextureQuad(
                    gl,
                    x2 - diffW,
                    y1,
                    x2,
                    y2,
                    texPtr,
                    Textures.common.barOverlayRight,
                    brightness,
                    brightness,
                    brightness,
                    alpha
                )
            }
            // The icon comes last so it lies over the bar. drawIconScaled always draws every
            // region and multiplies brightness by the theme alpha.
            drawIconScaled(gl, texture, h, brightness, alpha)
        }
    }

    /**
     * Draws bar and icon through drawIcon, which runs a subclass override if there is one, and
     * then the label. Label colour is theme alpha × text colour × brightness; textAlpha is passed
     * unchanged.
     */
    fun drawIconWithText(
        gl: GL10,
        texture: Int,
        red: Float,
        green: Float,
        blue: Float,
        alpha: Float,
        uglString: PlainTextAlt,
        textScale: Float,
        horizonZero: TextDirection,
        textRed: Float,
        textGreen: Float,
        textBlue: Float,
        textAlpha: Float
    ) {
        if (isTouchable) {
            drawIcon(gl, texture, red, green, blue, alpha)
            val brightness = displayScale * this.alpha
            // The offset uses `height`, not displayedHeight: height 192 gives +10 when not pressed
            // and 0 when pressed. That is the same 10-per-192 step the icon takes.
            uglString.drawScaled(
                gl,
                x,
                y + (if (isPressed) 0.0f else 10.0f) * height / 192.0f,
                1.0f,
                1.0f,
                textScale,
                horizonZero,
                ThemeColor.getCurrentTheme().alpha * textRed * brightness,
                ThemeColor.getCurrentTheme().alpha * textGreen * brightness,
                ThemeColor.getCurrentTheme().alpha * textBlue * brightness,
                textAlpha
            )
        }
    }

    /**
     * Icon only, with no bar. The colour here is brightness without the theme alpha, unlike
     * drawIconScaled. startIndex 0 draws all regions; any other value draws one.
     */
    fun drawIconAt(gl: GL10, texture: Int, startIndex: Int, alpha: Float) {
        if (isTouchable) {
            val color = displayScale * this.alpha
            drawIconRow(gl, texture, startIndex, displayedHeight, color, alpha)
        }
    }

    /**
     * Has no isTouchable check of its own, so gating is up to the caller; it always passes
     * startIndex 0 and so draws all regions.
     */
    fun drawIconScaled(
        gl: GL10,
        texture: Int,
        height: Float,
        brightness: Float,
        alpha: Float
    ) {
        drawIconRow(gl, texture, 0, height, ThemeColor.getCurrentTheme().alpha * brightness, alpha)
    }

    /**
     * Stored as given and used from the next draw on; 0.5 halves both icon dimensions.
     */
    fun setSizeScale(value: Float) {
        sizeScale = value
    }
}

// Callers hand the icons over as one array (arrayOf(...) / emptyArray()); subclasses spread theirs
// into the vararg constructors.
fun IconStrip(x: Float, y: Float, side: SizeAxis, size: Float, iconTextures: Array<out TextureRegion>): IconStrip =
    IconStrip(x, y, side, size, *iconTextures)

/**
 * Shares its parameter count with the overload above; the type of the third argument, SizeAxis or
 * Float, decides which one is called.
 */
fun IconStrip(x: Float, y: Float, width: Float, height: Float, iconTextures: Array<out TextureRegion>): IconStrip =
    IconStrip(x, y, width, height, *iconTextures)
