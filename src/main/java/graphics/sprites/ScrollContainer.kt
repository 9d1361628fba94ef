package graphics.sprites

import animation.Frameable
import android.content.Context
import android.graphics.Typeface
import app.animation.GlConstants
import app.graphics.BitmapTexture
import app.graphics.TextRenderer
import app.sprite.FixedSprite
import app.sprite.SideSprite
import app.texture.BitmapRes
import app.texture.TextureRegion
import app.text.HorizontalAlign
import app.text.LanguageTextModel
import app.text.LanguageTextStyled
import app.text.PlainText
import app.text.PlainTextAlt
import app.text.PlainTextModel
import app.text.SimpleLanguageText
import app.text.TextDirection
import app.text.TextModel
import app.text.VerticalPosition
import app.text2.LineBreakerBase
import javax.microedition.khronos.opengles.GL10

/**
 * [ButtonPanel] variant that supports scrolling content.
 *
 * @param context the application context
 * @param width panel view width
 * @param height panel view height
 * @param mirrorEdge mirrored right edge used for RTL mode
 * @param scale current UI scale factor
 * @param rtl whether the panel follows RTL direction
 * @param scrollDirection scroll direction used by touch and slider logic
 * @param bitmapRes bit maps to load for the GL context
 */
abstract class ScrollContainer(
    context: Context,
    protected val width: Int,
    protected val height: Int,
    protected val mirrorEdge: Float,
    protected val scale: Float,
    private val rtl: Boolean,
    private val scrollDirection: Orientation,
    vararg bitmapRes: BitmapRes
) : ButtonPanel(context, *bitmapRes), Frameable {
    companion object {}
    /**
     * This is the scroll offset used for drawing and hit tests, in scaled units. It is copied from
     * scrollPosition once per frame.
     */
    private var renderOffset = 0f
    /**
     * This is the scroll position driven by touch and fling, in scaled units, and kept within
     * 0..maxScroll.
     */
    private var scrollPosition = 0f
    private var dragging = false
    private var touchDownX = 0f
    private var touchDownY = 0f
    private var previousTouchX = 0f
    private var previousTouchY = 0f
    private var lastTouchTime = 0L
    /**
     * This is the per-frame scroll step. Its sign matches the drag direction.
     */
    private var flingVelocity = 0f
    private var flinging = false
    /** x origin of the scrollable area  */
    var originX = 0f
    /** y origin of the scrollable area  */
    var originY = 0f
    /** left edge of the visible area on the x axis  */
    private var horizontalStart = 0f
    /** top edge of the visible area on the y axis  */
    private var verticalEnd = 0f
    /** right edge of the visible area on the x axis  */
    private var horizontalEnd = 0f
    /** bottom edge of the visible area on the y axis  */
    private var verticalStart = 0f
    /** max scroll offset  */
    private var maxScroll = 0f
    /** last touch x  */
    private var touchX = 0f
    /** last touch y  */
    private var touchY = 0f
    /** supported scroll directions  */
    enum class Orientation {
        /** scroll container on horizontal axis  */
        HORIZONTAL,
        /** scroll container on vertical axis  */
        VERTICAL
    }

    /**
     * Draws a simple slider track based on the current scroll state.
     *
     * @param g OpenGL context
     * @param sliderSize cross-axis position of the slider in panel units
     * @param sliderOffset slider thickness in panel units
     * @param red normalized color red amount
     * @param green normalized color green amount
     * @param blue normalized color blue amount
     * @param opacity overall slider opacity
     */
    private fun drawSliderTrack(
        g: GL10,
        sliderSize: Float,
        sliderOffset: Float,
        red: Float,
        green: Float,
        blue: Float,
        opacity: Float
    ) {
        // No slider is drawn when the content fits, so maxScroll is zero. This check also keeps
        // the division below free of a zero denominator whenever the track range is non-negative.
        if (maxScroll <= 0f) return
        val endPosition = if (scrollDirection == Orientation.VERTICAL) verticalEnd else horizontalEnd
        val startPosition = if (scrollDirection == Orientation.VERTICAL) verticalStart else horizontalStart
        val sliderRange = endPosition - startPosition
        // This is the fraction of the content that is visible. Example: a 400-unit track with
        // maxScroll 600 gives 400 / 1000 = 0.4. The thumb is then 160 long, and a scroll of 300
        // moves it 120. At the full 600 it moves 240, which is the track length minus the thumb.
        val scaleAmount = sliderRange / (maxScroll + sliderRange)
        val sliderLength = sliderRange * scaleAmount
        val offset = renderOffset * scaleAmount
        // The thickness is given in panel units and scaled here. It is split evenly on both sides
        // of the cross-axis line.
        val halfSlider = scale * sliderOffset / 2f
        var left = 0f
        var top = 0f
        var right = 0f
        var bottom = 0f
        when (scrollDirection) {
            Orientation.HORIZONTAL -> {
                val crossAxis = originY + sliderSize * scale
                left = horizontalStart + offset
                top = crossAxis + halfSlider
                bottom = crossAxis - halfSlider
                right = left + sliderLength
            }
            Orientation.VERTICAL -> {
                val crossAxis = originX + sliderSize * scale
                left = crossAxis - halfSlider
                // The thumb starts at the visible top and moves down as the offset grows. At
                // maxScroll its bottom lands on verticalStart, because verticalEnd - (range -
                // length) - length = verticalStart.
                top = originY + verticalEnd - offset
                right = crossAxis + halfSlider
                bottom = top - sliderLength
            }
        }

        TextRenderer.drawer.drawColorRect(g, left, top, right, bottom, red, green, blue, opacity)
    }

    /**
     * Draws a bitmap centered at the requested panel position.
     *
     * @param g OpenGL context
     * @param uglBitmap bitmap to render
     * @param centerX center x position in panel units
     * @param centerY center y position in panel units
     * @param desiredWidth desired width in panel units
     * @param desiredHeight desired height in panel units
     * @param red normalized color red amount
     * @param green normalized color green amount
     * @param blue normalized color blue amount
     * @param alpha overall alpha amount
     */
    private fun drawBitmapCentered(g: GL10, uglBitmap: BitmapTexture, centerX: Float, centerY: Float, desiredWidth: Float, desiredHeight: Float, red: Float, green: Float, blue: Float, alpha: Float) {
        // The whole bitmap is used as the source, from 0,0 to its full width and height.
        drawCenteredQuad(g, centerX, centerY, desiredWidth, desiredHeight, uglBitmap.getTextureId(), 0, 0, uglBitmap.width, uglBitmap.height, red, green, blue, alpha)
    }

    /**
     * Draws a scroll-aware UGL string aligned against the supplied x and vertically centered on the base y.
     *
     * @param g OpenGL context
     * @param uglString text blob to render
     * @param alignX base x position in panel units
     * @param baseY base y position in panel units
     * @param scaleX horizontal scale factor
     * @param scaleY vertical scale factor
     * @param alignment align direction relative to the base x
     * @param drawOffset outline or shadow offset amount
     * @param red normalized color red amount
     * @param green normalized color green amount
     * @param blue normalized color blue amount
     * @param opacity overall string opacity
     * @return `true` when the text buffer was rebuilt
     */
    private fun drawScrollString(g: GL10, uglString: PlainText, alignX: Float, baseY: Float, scaleX: Float, scaleY: Float, alignment: TextDirection, drawOffset: Float, red: Float, green: Float, blue: Float, opacity: Float): Boolean {
        var left = originX + alignX * scale
        val centerY = originY + baseY * scale
        // Reading and clearing the dirty flag happens in one step, so each change causes one
        // rebuild. The return value reports it to the caller.
        val rebuilt = uglString.dirty.getAndSet(false)
        if (rebuilt) {
            // The old texture is deleted before the new one is prepared, so a rebuild does not
            // leave the previous texture allocated.
            TextRenderer.drawer.deleteTexture(g, uglString.charIndex)
            TextRenderer.drawer.prepareUglText(g, uglString)
        }
        // A charIndex of 0 means no text texture exists, for example after a failed or empty
        // build. Nothing is drawn, but the rebuild result is still returned.
        if (uglString.charIndex == 0) return rebuilt
        // The screen rectangle uses the scaled size. The source rectangle passed below stays at
        // the unscaled texture size, so the texture is stretched to fit.
        val totalWidth = uglString.totalWidth * scaleX
        val totalHeight = uglString.totalHeight * scaleY
        when (alignment) {
            TextDirection.START -> {}
            TextDirection.CENTER -> left -= totalWidth / 2f
            TextDirection.END -> left -= totalWidth
        }
        // y grows upward here: top is above centerY and bottom below it, which centers the text on
        // baseY.
        val top = centerY + totalHeight / 2f
        val right = left + totalWidth
        val bottom = top - totalHeight
        val ugl = uglString.charIndex
        // With an offset, a darker copy multiplied by GlConstants.bounce is drawn first, shifted
        // right and down. The normal text is then drawn over it, so this order matters.
        if (drawOffset != 0f) {
            val offset = uglString.drawOffset * drawOffset
            val relX = offset * scaleX
            val relY = offset * scaleY
            val bm: Float = GlConstants.bounce
            drawClippedRegion(
                g, left + relX, top - relY, right + relX, bottom - relY, ugl,
                uglString.totalWidth, uglString.totalHeight, red * bm, green * bm, blue * bm, opacity
            )
        }
        drawClippedRegion(g, left, top, right, bottom, ugl, uglString.totalWidth, uglString.totalHeight, red, green, blue, opacity)
        return rebuilt
    }

    /**
     * Draws a multilingual string aligned against the supplied text direction.
     *
     * @param g OpenGL context
     * @param albString text blob to render
     * @param alignX base x position in panel units
     * @param baseY base y position in panel units
     * @param scaleX horizontal scale factor
     * @param scaleY vertical scale factor
     * @param alignment align direction relative to the base x
     * @param anchor vertical anchor used to place the block
     * @param drawOffset outline or shadow offset amount
     * @param red normalized color red amount
     * @param green normalized color green amount
     * @param blue normalized color blue amount
     * @param opacity overall string opacity
     * @return `true` when the text buffer was rebuilt
     */
    private fun drawAlbString(g: GL10, albString: LanguageTextStyled, alignX: Float, baseY: Float, scaleX: Float, scaleY: Float, alignment: TextDirection, anchor: VerticalPosition, drawOffset: Float, red: Float, green: Float, blue: Float, opacity: Float): Boolean {
        var left = originX + alignX * scale
        var top = originY + baseY * scale
        val rebuilt = albString.dirty.getAndSet(false)
        if (rebuilt) {
            TextRenderer.drawer.deleteTexture(g, albString.charIndex)
            TextRenderer.drawer.prepareUglAlbumText(g, albString)
        }
        if (albString.charIndex == 0) return rebuilt
        val totalWidth = albString.totalWidth * scaleX
        val totalHeight = albString.totalHeight * scaleY
        var right = 0f
        var bottom = 0f
        when (alignment) {
            TextDirection.START -> {
                right = left + totalWidth
            }
            TextDirection.CENTER -> {
                left -= totalWidth / 2f
                right = left + totalWidth
            }
            TextDirection.END -> {
                left -= totalWidth
                right = left + totalWidth
            }
        }
        // TOP puts the upper edge on baseY, CENTER centers the block on it, and BOTTOM puts the
        // lower edge on it. Example: height 30 at baseY 100 spans 100..70, 115..85 or 130..100.
        when (anchor) {
            VerticalPosition.TOP -> bottom = top - totalHeight
            VerticalPosition.CENTER -> {
                top += totalHeight / 2f
                bottom = top - totalHeight
            }
            VerticalPosition.BOTTOM -> {
                top += totalHeight
                bottom = top - totalHeight
            }
        }
        val ugl = albString.charIndex
        if (drawOffset != 0f) {
            val offset = albString.drawOffset * drawOffset
            val relX = offset * scaleX
            val relY = offset * scaleY
            val bm: Float = GlConstants.bounce
            drawClippedRegion(
                g, left + relX, top - relY, right + relX, bottom - relY, ugl,
                albString.totalWidth, albString.totalHeight, red * bm, green * bm, blue * bm, opacity
            )
        }
        drawClippedRegion(g, left, top, right, bottom, ugl, albString.totalWidth, albString.totalHeight, red, green, blue, opacity)
        return rebuilt
    }

    /**
     * Draws an ALB label attached to a button.
     *
     * @param g OpenGL context
     * @param albString text blob to render
     * @param targetButton button used as the anchor
     * @param offsetX horizontal offset in panel units
     * @param offsetY vertical offset in panel units
     * @param alignment align direction relative to the button
     * @param anchor vertical anchor used to place the block
     * @param drawOffset outline or shadow offset amount
     * @param red normalized color red amount
     * @param green normalized color green amount
     * @param blue normalized color blue amount
     * @param opacity overall string opacity
     * @return `true` when the text buffer was rebuilt
     */
    private fun drawAlbStringForButton(g: GL10, albString: LanguageTextStyled, targetButton: FixedSprite, offsetX: Float, offsetY: Float, alignment: TextDirection, anchor: VerticalPosition, drawOffset: Float, red: Float, green: Float, blue: Float, opacity: Float): Boolean {
        // Buttons that cannot be touched get no label, and the result reports no rebuild.
        if (!targetButton.isTouchable) return false
        val delta = targetButton.x - offsetX
        // In RTL mode a button is mirrored only while it is visible. A hidden button keeps its raw
        // x.
        var anchorX = if (GlScene.isDefaultEnabled() && rtl && targetButton.visible)
            mirrorEdge - targetButton.x
        else
            targetButton.x
        // anchorX becomes the requested x plus however far the button was moved by mirroring.
        // Without mirroring it equals offsetX exactly. offsetY is used as the base y directly, not
        // as a distance from the button.
        anchorX -= delta
        val drawScaleX = targetButton.widthScale
        val drawScaleY = targetButton.heightScale
        // A fading button darkens the text color through displayScale times alpha. The opacity
        // argument is passed on unchanged.
        val displayScale = targetButton.displayScale * targetButton.alpha
        return drawAlbString(
            g, albString, anchorX, offsetY, drawScaleX, drawScaleY, alignment, anchor, drawOffset,
            red * displayScale, green * displayScale, blue * displayScale, opacity
        )
    }

    /**
     * Draws an ALB label on a mirrored x coordinate when RTL mode is enabled.
     *
     * @param g OpenGL context
     * @param albString text blob to render
     * @param mirrorAnchorX mirror anchor x in panel units
     * @param baseY base y position in panel units
     * @param scaleX horizontal scale factor
     * @param scaleY vertical scale factor
     * @param alignment align direction relative to the base x
     * @param anchor vertical anchor used to place the block
     * @param drawOffset outline or shadow offset amount
     * @param red normalized color red amount
     * @param green normalized color green amount
     * @param blue normalized color blue amount
     * @param opacity overall string opacity
     * @return `true` when the text buffer was rebuilt
     */
    private fun drawAlbStringMirrored(g: GL10, albString: LanguageTextStyled, mirrorAnchorX: Float, baseY: Float, scaleX: Float, scaleY: Float, alignment: TextDirection, anchor: VerticalPosition, drawOffset: Float, red: Float, green: Float, blue: Float, opacity: Float): Boolean {
        val shouldMirror = GlScene.isDefaultEnabled() && rtl
        return drawAlbString(
            g,
            albString,
            if (shouldMirror) mirrorEdge - mirrorAnchorX else mirrorAnchorX,
            baseY,
            scaleX,
            scaleY,
            if (shouldMirror) alignment.opposite else alignment,
            anchor,
            drawOffset,
            red,
            green,
            blue,
            opacity
        )
    }

    /**
     * Draws a UGL string attached to a button.
     *
     * @param g OpenGL context
     * @param uglButtonString text blob to render
     * @param targetButton button used as the anchor
     * @param offsetX horizontal offset in panel units
     * @param offsetY vertical offset in panel units
     * @param alignment align direction relative to the button
     * @param drawOffset outline or shadow offset amount
     * @param red normalized color red amount
     * @param green normalized color green amount
     * @param blue normalized color blue amount
     * @param opacity overall string opacity
     * @return `true` when the text buffer was rebuilt
     */
    private fun drawScrollStringForButton(g: GL10, uglButtonString: PlainText, targetButton: FixedSprite, offsetX: Float, offsetY: Float, alignment: TextDirection, drawOffset: Float, red: Float, green: Float, blue: Float, opacity: Float): Boolean {
        if (!targetButton.isTouchable) return false
        var anchorX = if (GlScene.isDefaultEnabled() && rtl && targetButton.visible)
            mirrorEdge - targetButton.x
        else
            targetButton.x
        val drawScaleX = targetButton.widthScale
        val drawScaleY = targetButton.heightScale
        // Both offsets are multiplied by the button's own scale, so the label keeps its place as
        // the button grows or shrinks.
        val anchorY = targetButton.y + offsetY * drawScaleY
        val displayScale = targetButton.displayScale * targetButton.alpha
        return drawScrollString(
            g, uglButtonString, anchorX + offsetX * drawScaleX, anchorY, drawScaleX, drawScaleY, alignment, drawOffset,
            red * displayScale, green * displayScale, blue * displayScale, opacity
        )
    }

    /**
     * Draws a UGL string attached to a button and mirrored when RTL mode is enabled.
     *
     * @param g OpenGL context
     * @param uglButtonString text blob to render
     * @param targetButton button used as the anchor
     * @param offsetX horizontal offset in panel units
     * @param offsetY vertical offset in panel units
     * @param alignment align direction relative to the button
     * @param drawOffset outline or shadow offset amount
     * @param red normalized color red amount
     * @param green normalized color green amount
     * @param blue normalized color blue amount
     * @param opacity overall string opacity
     * @return `true` when the text buffer was rebuilt
     */
    private fun drawScrollStringForButtonMirrored(g: GL10, uglButtonString: PlainText, targetButton: FixedSprite, offsetX: Float, offsetY: Float, alignment: TextDirection, drawOffset: Float, red: Float, green: Float, blue: Float, opacity: Float): Boolean {
        if (!targetButton.isTouchable) return false
        val delta = targetButton.x - offsetX
        var anchorX = if (GlScene.isDefaultEnabled() && rtl && targetButton.visible)
            mirrorEdge - targetButton.x
        else
            targetButton.x
        // This undoes the button offset added by the caller. Without RTL, anchorX equals the x the
        // caller passed in.
        anchorX -= delta
        val drawScaleX = targetButton.widthScale
        val drawScaleY = targetButton.heightScale
        val displayScale = targetButton.displayScale * targetButton.alpha
        return drawScrollString(
            g, uglButtonString, anchorX, offsetY, drawScaleX, drawScaleY, alignment, drawOffset,
            red * displayScale, green * displayScale, blue * displayScale, opacity
        )
    }

    /**
     * Draws a textured quad centered at the supplied panel position.
     *
     * @param g OpenGL context
     * @param centerX center x position in panel units
     * @param centerY center y position in panel units
     * @param desiredWidth desired width in panel units
     * @param desiredHeight desired height in panel units
     * @param textureId bound texture identifier
     * @param sourceX source texture x position in pixels
     * @param sourceY source texture y position in pixels
     * @param sourceWidth source texture width in pixels
     * @param sourceHeight source texture height in pixels
     * @param red normalized color red amount
     * @param green normalized color green amount
     * @param blue normalized color blue amount
     * @param alpha overall alpha amount
     */
    private fun drawCenteredQuad(g: GL10, centerX: Float, centerY: Float, desiredWidth: Float, desiredHeight: Float, textureId: Int, sourceX: Int, sourceY: Int, sourceWidth: Int, sourceHeight: Int, red: Float, green: Float, blue: Float, alpha: Float) {
        val left = centerX - desiredWidth / 2f
        // This value is the lower edge, because y grows upward. The quad is passed with top +
        // height first, so y1 is its upper edge as drawClippedQuad expects.
        val top = centerY - desiredHeight / 2f
        drawClippedQuad(g, left, top + desiredHeight, left + desiredWidth, top, textureId, sourceX, sourceY, sourceWidth, sourceHeight, red, green, blue, alpha)
    }

    /**
     * Draws a centered [TextureRegion] with explicit panel size.
     *
     * @param g OpenGL context
     * @param centerX center x position in panel units
     * @param centerY center y position in panel units
     * @param desiredWidth desired width in panel units
     * @param desiredHeight desired height in panel units
     * @param textureId bound texture identifier
     * @param textureRegion source texture region
     * @param red normalized color red amount
     * @param green normalized color green amount
     * @param blue normalized color blue amount
     * @param alpha overall alpha amount
     */
    private fun drawCenteredTexture(g: GL10, centerX: Float, centerY: Float, desiredWidth: Float, desiredHeight: Float, textureId: Int, textureRegion: TextureRegion, red: Float, green: Float, blue: Float, alpha: Float) {
        drawCenteredQuad(g, centerX, centerY, desiredWidth, desiredHeight, textureId, textureRegion.x, textureRegion.y, textureRegion.width, textureRegion.height, red, green, blue, alpha)
    }

    /**
     * Draws a textured quad in panel coordinates, clipping the visible region to the scroll viewport.
     *
     * @param g OpenGL context
     * @param x1 left x position in panel units
     * @param y1 top y position in panel units
     * @param x2 right x position in panel units
     * @param y2 bottom y position in panel units
     * @param textureId bound texture identifier
     * @param sourceX source pixel x offset
     * @param sourceY source pixel y offset
     * @param sourceWidth source width in pixels
     * @param sourceHeight source height in pixels
     * @param red normalized color red amount
     * @param green normalized color green amount
     * @param blue normalized color blue amount
     * @param alpha overall alpha amount
     */
    private fun drawClippedQuad(g: GL10, x1: Float, y1: Float, x2: Float, y2: Float, textureId: Int, sourceX: Int, sourceY: Int, sourceWidth: Int, sourceHeight: Int, red: Float, green: Float, blue: Float, alpha: Float) {
        var x1 = x1
        var y1 = y1
        var x2 = x2
        var y2 = y2
        var sourceX = sourceX
        var sourceY = sourceY
        var sourceWidth = sourceWidth
        var sourceHeight = sourceHeight
        when (scrollDirection) {
            Orientation.HORIZONTAL -> {
                // The input is in panel units. This converts it to screen space and then adds the
                // scroll offset on the scroll axis only.
                x1 = x1 * scale + originX + renderOffset
                y1 = y1 * scale + originY

                x2 = x2 * scale + originX
                y2 = y2 * scale + originY

                x2 += renderOffset
                var texW = x2 - x1
                var top = originX + horizontalStart
                var bot = originX + horizontalEnd

                if (x1 < top) {
                    // The part left of the visible start is cut off, and the source x moves
                    // forward by the same fraction of the source width.
                    sourceX = (sourceX + sourceWidth * (top - x1) / texW).toInt()
                    x1 = top
                } else if (x1 > bot) {
                    return
                }
                if (x2 > bot) {
                    x2 = bot
                } else if (x2 < top) {
                    return
                }

                sourceWidth = (sourceWidth * (x2 - x1) / texW).toInt()

            }
            Orientation.VERTICAL -> {
                x1 = x1 * scale + originX
                // On the vertical axis both edges move by the scroll offset, so the content moves
                // up as the offset grows.
                y1 = y1 * scale + originY + renderOffset

                x2 = x2 * scale + originX
                y2 = y2 * scale + originY + renderOffset

                var texH = y1 - y2
                var bot = originY + verticalEnd
                var top = originY + verticalStart

                // The top edge is clamped to the window and source rows are skipped in proportion.
                // Example: a quad spanning 110..90 with window top 100 and a 40-row source starts
                // at row 20.
                if (y1 > bot) {
                    sourceY = (sourceY + sourceHeight * (y1 - bot) / texH).toInt()
                    y1 = bot
                } else if (y1 < top) {
                    return
                }
                if (y2 < top) {
                    y2 = top
                } else if (y2 > bot) {
                    return
                }

                // The result is truncated to whole pixels, so a partly visible quad can lose up to
                // one source row.
                sourceHeight = (sourceHeight * (y1 - y2) / texH).toInt()
            }
        }
        TextRenderer.drawer.drawTextureRectQuad(g, x1, y1, x2, y2, textureId, sourceX, sourceY, sourceWidth, sourceHeight, red, green, blue, alpha)
    }

    /**
     * Draws a textured region quad in panel coordinates.
     *
     * @param g OpenGL context
     * @param x1 left x position in panel units
     * @param y1 top y position in panel units
     * @param x2 right x position in panel units
     * @param y2 bottom y position in panel units
     * @param textureId bound texture identifier
     * @param textureRegion source texture region
     * @param red normalized color red amount
     * @param green normalized color green amount
     * @param blue normalized color blue amount
     * @param alpha overall alpha amount
     */
    private fun drawTextureQuad(g: GL10, x1: Float, y1: Float, x2: Float, y2: Float, textureId: Int, textureRegion: TextureRegion, red: Float, green: Float, blue: Float, alpha: Float) {
        drawClippedQuad(g, x1, y1, x2, y2, textureId, textureRegion.x, textureRegion.y, textureRegion.width, textureRegion.height, red, green, blue, alpha)
    }

    /**
     * Draws a cached region quad using the current scroll viewport for clipping.
     *
     * @param g OpenGL context
     * @param x1 left x position
     * @param y1 top y position
     * @param x2 right x position
     * @param y2 bottom y position
     * @param textureId bound texture identifier
     * @param sourceWidth source width in pixels
     * @param sourceHeight source height in pixels
     * @param red normalized color red amount
     * @param green normalized color green amount
     * @param blue normalized color blue amount
     * @param alpha overall alpha amount
     */
    private fun drawClippedRegion(g: GL10, x1: Float, y1: Float, x2: Float, y2: Float, textureId: Int, sourceWidth: Int, sourceHeight: Int, red: Float, green: Float, blue: Float, alpha: Float) {
        var x1 = x1
        var y1 = y1
        var x2 = x2
        var y2 = y2
        var sourceX = 0
        var sourceY = 0
        var sourceWidth = sourceWidth
        var sourceHeight = sourceHeight
        when (scrollDirection) {
            Orientation.HORIZONTAL -> {
                // Callers already turned these coordinates into screen space with origin and
                // scale. Only the scroll offset is added here.
                x1 += renderOffset
                x2 += renderOffset
                val width = x2 - x1
                val top = originX + horizontalStart
                val bot = originX + horizontalEnd
                if (x1 < top) {
                    sourceX = (sourceWidth * (top - x1) / width).toInt()
                    x1 = top
                } else if (x1 > bot) {
                    return
                } else {
                    sourceX = 0
                }
                if (x2 > bot) {
                    x2 = bot
                } else if (x2 < top) {
                    return
                }
                sourceWidth = (sourceWidth * (x2 - x1) / width).toInt()
                sourceY = 0
            }
            Orientation.VERTICAL -> {
                // The region is clipped to the vertical window between originY + verticalStart and
                // originY + verticalEnd, with y growing upward.
                y1 += renderOffset
                y2 += renderOffset
                val height = y1 - y2
                val top = originY + verticalStart
                val bot = originY + verticalEnd
                if (y1 > bot) {
                    // Rows cut off the top are skipped in the texture. Example: a 20-high quad
                    // whose top is 10 above the window, with a 40-pixel source, starts at source
                    // row 20.
                    sourceY = (sourceHeight * (y1 - bot) / height).toInt()
                    y1 = bot
                } else if (y1 < top) {
                    return
                } else {
                    sourceY = 0
                }
                if (y2 < top) {
                    y2 = top
                } else if (y2 > bot) {
                    return
                }
                // The source height keeps the same proportion as the visible part. In the example,
                // 10 of 20 visible gives 20 of 40 rows.
                sourceHeight = (sourceHeight * (y1 - y2) / height).toInt()
                sourceX = 0
            }
        }
        TextRenderer.drawer.drawTextureRectQuad(g, x1, y1, x2, y2, textureId, sourceX, sourceY, sourceWidth, sourceHeight, red, green, blue, alpha)
    }

    /**
     * Draws a button-relative quad in panel coordinates.
     *
     * @param g OpenGL context
     * @param button button used as the anchor
     * @param offsetX horizontal offset in panel units
     * @param offsetY vertical offset in panel units
     * @param desiredWidth desired width in panel units
     * @param desiredHeight desired height in panel units
     * @param textureId bound texture identifier
     * @param sourceX source pixel x offset
     * @param sourceY source pixel y offset
     * @param sourceWidth source width in pixels
     * @param sourceHeight source height in pixels
     * @param red normalized color red amount
     * @param green normalized color green amount
     * @param blue normalized color blue amount
     * @param alpha overall alpha amount
     */
    private fun drawButtonQuad(g: GL10, button: FixedSprite, offsetX: Float, offsetY: Float, desiredWidth: Float, desiredHeight: Float, textureId: Int, sourceX: Int, sourceY: Int, sourceWidth: Int, sourceHeight: Int, red: Float, green: Float, blue: Float, alpha: Float) {
        if (button.isTouchable) {
            var anchorX = if (GlScene.isDefaultEnabled() && rtl && button.visible)
                mirrorEdge - button.x
            else
                button.x
            val drawScaleX = button.widthScale
            val drawScaleY = button.heightScale
            val anchorY = button.y + offsetY * drawScaleY
            val displayScale = button.displayScale * button.alpha
            drawCenteredQuad(
                g, anchorX + offsetX * drawScaleX, anchorY, desiredWidth * drawScaleX, desiredHeight * drawScaleY,
                textureId, sourceX, sourceY, sourceWidth, sourceHeight, red * displayScale, green * displayScale, blue * displayScale, alpha
            )
        }
    }

    /**
     * Draws a mirrored button-relative quad in panel coordinates.
     *
     * @param g OpenGL context
     * @param button button used as the anchor
     * @param mirrorAnchorX mirror anchor x in panel units
     * @param offsetY vertical offset in panel units
     * @param desiredWidth desired width in panel units
     * @param desiredHeight desired height in panel units
     * @param textureId bound texture identifier
     * @param sourceX source pixel x offset
     * @param sourceY source pixel y offset
     * @param sourceWidth source width in pixels
     * @param sourceHeight source height in pixels
     * @param red normalized color red amount
     * @param green normalized color green amount
     * @param blue normalized color blue amount
     * @param alpha overall alpha amount
     */
    private fun drawButtonQuadMirrored(g: GL10, button: FixedSprite, mirrorAnchorX: Float, offsetY: Float, desiredWidth: Float, desiredHeight: Float, textureId: Int, sourceX: Int, sourceY: Int, sourceWidth: Int, sourceHeight: Int, red: Float, green: Float, blue: Float, alpha: Float) {
        if (button.isTouchable) {
            val delta = button.x - mirrorAnchorX
            var anchorX = if (GlScene.isDefaultEnabled() && rtl && button.visible)
                mirrorEdge - button.x
            else
                button.x
            // After this, anchorX is the absolute center x. offsetY below is the absolute center y
            // and is not added to button.y.
            anchorX -= delta
            val drawScaleX = button.widthScale
            val drawScaleY = button.heightScale
            val displayScale = button.displayScale * button.alpha
            drawCenteredQuad(
                g, anchorX, offsetY, desiredWidth * drawScaleX, desiredHeight * drawScaleY,
                textureId, sourceX, sourceY, sourceWidth, sourceHeight, red * displayScale, green * displayScale, blue * displayScale, alpha
            )
        }
    }

    /**
     * Draws a mirrored button-relative quad when RTL mode is enabled.
     *
     * @param g OpenGL context
     * @param button button used as the anchor
     * @param mirrorAnchorX mirror anchor x in panel units
     * @param offsetY vertical offset in panel units
     * @param desiredWidth desired width in panel units
     * @param desiredHeight desired height in panel units
     * @param textureId bound texture identifier
     * @param sourceX source pixel x offset
     * @param sourceY source pixel y offset
     * @param sourceWidth source width in pixels
     * @param sourceHeight source height in pixels
     * @param red normalized color red amount
     * @param green normalized color green amount
     * @param blue normalized color blue amount
     * @param alpha overall alpha amount
     */
    private fun drawButtonMirrored(g: GL10, button: FixedSprite, mirrorAnchorX: Float, offsetY: Float, desiredWidth: Float, desiredHeight: Float, textureId: Int, sourceX: Int, sourceY: Int, sourceWidth: Int, sourceHeight: Int, red: Float, green: Float, blue: Float, alpha: Float) {
        val delta = button.x - mirrorAnchorX
        val shouldMirror = GlScene.isDefaultEnabled() && rtl
        // This passes a value that drawButtonQuadMirrored turns back into mirrorAnchorX in LTR, or
        // mirrorEdge - mirrorAnchorX in RTL for a visible button. Example: 130 with mirrorEdge 800
        // gives 670.
        drawButtonQuadMirrored(
            g,
            button,
            if (shouldMirror) button.x + delta else button.x - delta,
            offsetY,
            desiredWidth,
            desiredHeight,
            textureId,
            sourceX,
            sourceY,
            sourceWidth,
            sourceHeight,
            red,
            green,
            blue,
            alpha
        )
    }

    /**
     * Draws a button-relative quad whose horizontal offset is negated when RTL mode is enabled.
     *
     * @param g OpenGL context
     * @param button button used as the anchor
     * @param mirrorAnchorX horizontal offset in panel units
     * @param offsetY vertical offset in panel units
     * @param desiredWidth desired width in panel units
     * @param desiredHeight desired height in panel units
     * @param textureId bound texture identifier
     * @param sourceX source pixel x offset
     * @param sourceY source pixel y offset
     * @param sourceWidth source width in pixels
     * @param sourceHeight source height in pixels
     * @param red normalized color red amount
     * @param green normalized color green amount
     * @param blue normalized color blue amount
     * @param alpha overall alpha amount
     */
    private fun drawButtonOffset(g: GL10, button: FixedSprite, mirrorAnchorX: Float, offsetY: Float, desiredWidth: Float, desiredHeight: Float, textureId: Int, sourceX: Int, sourceY: Int, sourceWidth: Int, sourceHeight: Int, red: Float, green: Float, blue: Float, alpha: Float) {
        // Only the relative offset changes sign. drawButtonQuad mirrors the button itself, so the
        // pair keeps its spacing. Example: button.x 100, offset 20, mirrorEdge 800, widthScale 1
        // gives 120 in LTR and 680 in RTL.
        val delta = if (GlScene.isDefaultEnabled() && rtl) -mirrorAnchorX else mirrorAnchorX
        drawButtonQuad(g, button, delta, offsetY, desiredWidth, desiredHeight, textureId, sourceX, sourceY, sourceWidth, sourceHeight, red, green, blue, alpha)
    }

    /** Updates the current fling velocity and clamps the scroll position to the visible range. */
    private fun updateFling() {
        // The speed drops by 10% each frame before it is applied. Example: 100, then 90, then 81.
        val velocity = flingVelocity * 0.9f
        flingVelocity = velocity
        val next = scrollPosition + velocity
        // Reaching either end stops the fling at once instead of letting it push past the bound.
        if (next < 0f) {
            scrollPosition = 0f
            flinging = false
            dragging = false
        } else if (next > maxScroll) {
            scrollPosition = maxScroll
            flinging = false
            dragging = false
        } else {
            scrollPosition = next
        }
        // The fling ends once the step falls under 5 units. From the 150 cap this takes 33 frames,
        // since 150 * 0.9^33 ≈ 4.6.
        if (Math.abs(velocity) < 5f) {
            flinging = false
            dragging = false
        }
    }

    /**
     * Draws a texture region centered at the supplied panel position.
     *
     * @param g OpenGL context
     * @param centerX center x position in panel units
     * @param centerY center y position in panel units
     * @param desiredWidth desired width in panel units
     * @param desiredHeight desired height in panel units
     * @param textureId bound texture identifier
     * @param texture source texture region
     * @param red normalized color red amount
     * @param green normalized color green amount
     * @param blue normalized color blue amount
     * @param alpha overall alpha amount
     */
    protected open fun drawTextureCentered(g: GL10, centerX: Float, centerY: Float, desiredWidth: Float, desiredHeight: Float, textureId: Int, texture: TextureRegion, red: Float, green: Float, blue: Float, alpha: Float) {
        drawCenteredTexture(g, centerX, centerY, desiredWidth, desiredHeight, textureId, texture, red, green, blue, alpha)
    }

    /**
     * Draws a textured quad directly in panel coordinates.
     *
     * @param g OpenGL context
     * @param x1 left x position in panel units
     * @param y1 top y position in panel units
     * @param x2 right x position in panel units
     * @param y2 bottom y position in panel units
     * @param textureId bound texture identifier
     * @param texture source texture region
     * @param red normalized color red amount
     * @param green normalized color green amount
     * @param blue normalized color blue amount
     * @param alpha overall alpha amount
     */
    protected open fun drawTextureCornered(g: GL10, x1: Float, y1: Float, x2: Float, y2: Float, textureId: Int, texture: TextureRegion, red: Float, green: Float, blue: Float, alpha: Float) {
        drawTextureQuad(g, x1, y1, x2, y2, textureId, texture, red, green, blue, alpha)
    }

    /**
     * Draws a textured button-relative quad in panel coordinates.
     *
     * @param g OpenGL context
     * @param uglScrollButton button used as the anchor
     * @param offsetX horizontal offset in panel units
     * @param offsetY vertical offset in panel units
     * @param desiredWidth desired width in panel units
     * @param desiredHeight desired height in panel units
     * @param textureId bound texture identifier
     * @param texture source texture region
     * @param red normalized color red amount
     * @param green normalized color green amount
     * @param blue normalized color blue amount
     * @param alpha overall alpha amount
     */
    protected open fun drawButtonTexture(g: GL10, uglScrollButton: FixedSprite, offsetX: Float, offsetY: Float, desiredWidth: Float, desiredHeight: Float, textureId: Int, texture: TextureRegion, red: Float, green: Float, blue: Float, alpha: Float) {
        // offsetX here goes through drawButtonMirrored, so it is used as an absolute panel x that
        // gets mirrored, not as a distance from the button.
        drawButtonMirrored(g, uglScrollButton, offsetX, offsetY, desiredWidth, desiredHeight, textureId, texture.x, texture.y, texture.width, texture.height, red, green, blue, alpha)
    }

    /**
     * Draws a textured button-relative quad whose horizontal offset is negated when RTL mode is enabled.
     *
     * @param g OpenGL context
     * @param uglScrollButton button used as the anchor
     * @param mirrorAnchorX horizontal offset in panel units
     * @param offsetY vertical offset in panel units
     * @param desiredWidth desired width in panel units
     * @param desiredHeight desired height in panel units
     * @param textureId bound texture identifier
     * @param texture source texture region
     * @param red normalized color red amount
     * @param green normalized color green amount
     * @param blue normalized color blue amount
     * @param alpha overall alpha amount
     */
    protected open fun drawButtonTextureMirrored(g: GL10, uglScrollButton: FixedSprite, mirrorAnchorX: Float, offsetY: Float, desiredWidth: Float, desiredHeight: Float, textureId: Int, texture: TextureRegion, red: Float, green: Float, blue: Float, alpha: Float) {
        drawButtonOffset(g, uglScrollButton, mirrorAnchorX, offsetY, desiredWidth, desiredHeight, textureId, texture.x, texture.y, texture.width, texture.height, red, green, blue, alpha)
    }

    /**
     * Measures [abstractString] in container space.
     *
     * @param abstractString text model to measure
     * @return size in the unscaled container coordinate space
     */
    protected fun measureAbstractStringWidth(abstractString: TextModel): Float {
        // This is the reverse of setAbstractStringSize: the stored size is scaled, and dividing by
        // scale gives panel units back.
        return abstractString.size / scale
    }

    /**
     * Creates a [SimpleLanguageText] configured for this container.
     *
     * @param string original source string
     * @param size target text scale
     * @param typeface desired Android [Typeface]
     * @param language language of the text
     * @param align visual paragraph alignment
     * @param offsetX additional horizontal offset in panel units
     * @param offsetY extra value passed on unscaled
     * @return created UGL text model
     */
    protected fun createLocalizedString(string: String, size: Float, typeface: Typeface?, language: LineBreakerBase, align: HorizontalAlign, offsetX: Float, offsetY: Float): SimpleLanguageText {
        // Under global RTL the paragraph alignment is flipped. Size and offsetX are stored scaled,
        // while offsetY is not.
        return SimpleLanguageText(string, size * scale, typeface, language, if (GlScene.isDefaultEnabled()) align.opposite else align, offsetX * scale, offsetY)
    }

    /**
     * Creates a [LanguageTextStyled] configured for this container.
     *
     * @param string original source string
     * @param size target text scale
     * @param typeface desired Android [Typeface]
     * @param language language of the text
     * @param align visual paragraph alignment
     * @param lineSpacing line spacing in panel units
     * @param offsetY extra value passed on unscaled
     * @return created ALB text model
     */
    protected fun createAlbString(string: String, size: Float, typeface: Typeface?, language: LineBreakerBase, align: HorizontalAlign, lineSpacing: Float, offsetY: Float): LanguageTextStyled {
        return LanguageTextStyled(string, size * scale, typeface, language, if (GlScene.isDefaultEnabled()) align.opposite else align, lineSpacing * scale, offsetY)
    }

    /**
     * Creates a [PlainText] configured for this container.
     *
     * @param string original source string
     * @param size target text scale
     * @param typeface desired Android [Typeface]
     * @return created UGL text model
     */
    protected fun createScrollString(string: String, size: Float, typeface: Typeface?): PlainText {
        return PlainText(string, size * scale, typeface)
    }

    /**
     * Creates a [PlainTextAlt] configured for this container.
     *
     * @param string original source string
     * @param size target text scale
     * @param typeface desired Android [Typeface]
     * @return created text model
     */
    protected fun createPlainString(string: String, size: Float, typeface: Typeface?): PlainTextAlt {
        return PlainTextAlt(string, size * scale, typeface)
    }

    /** Stops dragging and fling momentum when the touch ends.  */
    final override fun onBeforeTouchEnd() {
        dragging = false
        flinging = false
    }

    /**
     * Stores the initial touch position and clears any fling momentum.
     * @param x touch x in screen space
     * @param y touch y in screen space
     */
    final override fun onBeforeTouchDown(x: Float, y: Float) {
        // Touch-down clears any fling so the finger stops the content. dragging is cleared only in
        // onBeforeTouchEnd.
        touchDownX = x
        touchDownY = y
        // The last touch starts at the down point, so no delta reaches back to an earlier gesture.
        touchX = x
        touchY = y
        flinging = false
    }

    /**
     * Determines whether dragging should capture the current touch.
     * @param touchX touch x in screen space
     * @param touchY touch y in screen space
     * @return `true` when scrolling has started
     */
    final override fun shouldCaptureTouch(touchX: Float, touchY: Float): Boolean {
        if (!dragging) {
            val travel = when (scrollDirection) {
                Orientation.HORIZONTAL -> Math.abs(touchX - touchDownX)
                Orientation.VERTICAL -> Math.abs(touchY - touchDownY)
            }
            val threshold = when (scrollDirection) {
                Orientation.HORIZONTAL -> width
                Orientation.VERTICAL -> height
            }
            // A drag starts only after the finger travels more than 1% of the panel extent on the
            // scroll axis since touch-down. Example: height 1200 gives a 12 unit threshold. The
            // call that starts the drag does not scroll. Only later calls move the content.
            if (travel > threshold * 0.01f) dragging = true
        } else {
            val delta = when (scrollDirection) {
                Orientation.HORIZONTAL -> touchX - this@ScrollContainer.touchX
                Orientation.VERTICAL -> touchY - this@ScrollContainer.touchY
            }
            // While dragging, the content moves by the finger movement since the previous call,
            // clamped to 0..maxScroll. The touch delta is added in the same scaled units as
            // maxScroll.
            val next = scrollPosition + delta
            scrollPosition = if (next < 0f) 0f else next.coerceAtMost(maxScroll)
        }
        // The last touch and its time are recorded on every call, even before a drag starts. The
        // first drag delta is measured from the previous call, not from touch-down.
        // previousTouchX/Y keep the sample before the latest one for the fling velocity.
        previousTouchX = this@ScrollContainer.touchX
        previousTouchY = this@ScrollContainer.touchY
        this@ScrollContainer.touchX = touchX
        this@ScrollContainer.touchY = touchY
        lastTouchTime = System.nanoTime()
        return dragging
    }

    /**
     * Converts the last drag movement into inertial scrolling.
     * @param touchX touch x in screen space
     * @param touchY touch y in screen space
     */
    final override fun onBeforeTouchUp(touchX: Float, touchY: Float) {
        if (dragging) {
            val delta = when (scrollDirection) {
                Orientation.HORIZONTAL -> touchX - previousTouchX
                Orientation.VERTICAL -> touchY - previousTouchY
            }
            // The drag delta per nanosecond, times 2,000,000, gives units per 2 ms. This is the
            // per-frame step that updateFling adds. Example: 30 units moved, 16,000,000 ns since
            // the last move sample: 30 / 16e6 * 2e6 = 3.75.
            val velocity = delta / (System.nanoTime() - lastTouchTime).toFloat() * 2000000f
            var clampedVelocity = velocity
            // The step is capped at ±150 per frame. The check is a negated less-than, so a NaN
            // velocity (zero delta over zero elapsed time) also falls into the clamp instead of
            // being kept.
            if (!(Math.abs(velocity) < 150f)) clampedVelocity = if (clampedVelocity > 0f) 150f else -150f
            flingVelocity = clampedVelocity
            flinging = true
        }
    }

    /**
     * Tests whether the touch location intersects [uglButton].
     *
     * @param uglButton candidate button to test
     * @param touchX touch x in screen space
     * @param touchY touch y in screen space
     * @return `true` when the touch is inside the button bounds
     */
    final override fun isHit(uglButton: SideSprite, touchX: Float, touchY: Float): Boolean {
        // Hit boxes use the same mirrored x as drawing, so in RTL the tap area follows the drawn
        // button.
        val anchorX = if (GlScene.isDefaultEnabled() && rtl && uglButton.visible)
            mirrorEdge - uglButton.x
        else
            uglButton.x
        // The button x and y are its center. The box runs from center minus half size, scaled and
        // moved by the panel origin. painY is the lower edge.
        val painX = originX + (anchorX - uglButton.width / 2f) * scale
        val painY = originY + (uglButton.y - uglButton.height / 2f) * scale
        val painW = uglButton.width * scale
        val painH = uglButton.height * scale
        // All four edges count as inside, so a touch on the exact border is a hit.
        return painX <= touchX && touchX <= painX + painW && painY <= touchY && touchY <= painY + painH
    }

    /**
     * Tests whether a scroll button intersects the touched point inside the visible viewport.
     *
     * @param uglScrollButton scroll button to test
     * @param touchX touch x in screen space
     * @param touchY touch y in screen space
     * @return `true` when the button is visible at the touch position and hit
     */
    final override fun isScrollButtonHit(uglScrollButton: FixedSprite, touchX: Float, touchY: Float): Boolean {
        var touchX = touchX
        var touchY = touchY
        // No button reports a hit while dragging, so a scroll gesture does not also press the item
        // under the finger.
        if (dragging) return false
        when (scrollDirection) {
            Orientation.HORIZONTAL -> {
                // Touches outside the scroll window are rejected even where a button extends past
                // it, so clipped parts cannot be tapped.
                if ((touchX < originX + horizontalStart) || (touchX > originX + horizontalEnd)) return false
                // The scroll offset is taken back out of the touch so it can be compared with
                // unscrolled button positions. Drawing adds the same offset.
                touchX -= renderOffset
            }
            Orientation.VERTICAL -> {
                if ((touchY < originY + verticalStart) || (touchY > originY + verticalEnd)) return false
                touchY -= renderOffset
            }
        }
        val anchorX = if (GlScene.isDefaultEnabled() && rtl && uglScrollButton.visible)
            mirrorEdge - uglScrollButton.x
        else
            uglScrollButton.x
        val painX = originX + (anchorX - uglScrollButton.width / 2f) * scale
        val painY = originY + (uglScrollButton.y - uglScrollButton.height / 2f) * scale
        val painW = uglScrollButton.width * scale
        val painH = uglScrollButton.height * scale
        return painX <= touchX && touchX <= painX + painW && painY <= touchY && touchY <= painY + painH
    }

    /**
     * Places touchable scroll buttons from top to bottom and updates the scroll bounds.
     *
     * @param startOffset top offset in panel units
     * @param endOffset bottom offset in panel units
     * @param gap spacing between buttons in panel units
     */
    protected fun resetVerticalScrollButtonPosition(startOffset: Float, endOffset: Float, gap: Float = 0f) {
        var itemIndex = startOffset
        for (button in this) {
            if (button is FixedSprite && button.isTouchable) {
                // Each button is centered half its height below the running edge, in the order the
                // panel iterates its children. Only touchable FixedSprite items take part. Other
                // children keep their y.
                button.y = itemIndex - button.height / 2f
                itemIndex -= button.height + gap
            }
        }
        // With gap 0, the content length is the sum of the heights of the placed buttons. Example:
        // start 100 and two 20-high buttons give centers at 90 and 70, and a range of 40.
        setScrollBounds(startOffset, endOffset, startOffset - (itemIndex + gap))
    }

    /** Updates the current renderer scroll offset during the UI update pass.  */
    override fun update() {
        // The base update runs first, then the scroll state for this frame is applied.
        super.update()
        syncScrollPosition()
    }

    /** Synchronizes active scroll animation state for the current frame.  */
    fun syncScrollPosition() {
        // renderOffset takes scrollPosition before the fling step runs, so each frame draws and
        // hit-tests at the position the previous step reached. Each new fling step shows one frame
        // later. Swapping the two lines would draw the fresh step at once, but renderOffset and
        // scrollPosition would then differ between frames.
        renderOffset = scrollPosition
        if (flinging) updateFling()
    }

    /**
     * Updates the draw size of [abstractString].
     *
     * @param abstractString text model to update
     * @param size new text scale in panel units
     */
    protected fun setAbstractStringSize(abstractString: TextModel, size: Float) {
        abstractString.size = size * scale
    }

    /**
     * Updates the horizontal spacing used by an ALB string.
     *
     * @param abstractUglAlbString text model to update
     * @param spacing new spacing in panel units
     */
    protected fun setAlbStringSize(abstractUglAlbString: LanguageTextModel, spacing: Float) {
        // The spacing is stored scaled, like the size in setAbstractStringSize.
        abstractUglAlbString.offsetX = spacing * scale
    }

    /**
     * Measures [abstractUglAlbString] in container space.
     *
     * @param abstractUglAlbString text model to measure
     * @return measured size divided by the container scale
     */
    protected fun measureAlbStringWidth(abstractUglAlbString: LanguageTextModel): Float {
        // This returns the wrapped text height for the model's settings, converted back to panel
        // units.
        return TextRenderer.drawer.measureWrappedTextHeight(abstractUglAlbString.text, abstractUglAlbString.size, abstractUglAlbString.typeface, abstractUglAlbString.language, abstractUglAlbString.offsetX, abstractUglAlbString.offsetY) / scale
    }

    /**
     * Sets the bottom edge of the visible area in container space.
     *
     * @param top bottom edge of the visible area in panel units
     */
    protected fun setVerticalStart(top: Float) {
        // This is the lower bound of the vertical window, stored scaled.
        verticalStart = top * scale
    }

    /**
     * Measures [abstractUglString] in container space.
     *
     * @param abstractUglString text model to measure
     * @return measured size divided by the container scale
     */
    protected fun measureUglStringWidth(abstractUglString: PlainTextModel): Float {
        // This returns the line height for the model's size and typeface, converted back to panel
        // units.
        return TextRenderer.drawer.measureLineHeight(abstractUglString.size, abstractUglString.typeface) / scale
    }

    /**
     * Sets the top edge of the visible area in container space.
     *
     * @param bottom top edge of the visible area in panel units
     */
    protected fun setVerticalEnd(bottom: Float) {
        // This is the upper bound of the vertical window, stored scaled.
        verticalEnd = bottom * scale
    }

    /**
     * Measures [abstractUglString] in container space.
     *
     * @param abstractUglString text model to measure
     * @return measured size divided by the container scale
     */
    protected fun measureUglStringHeight(abstractUglString: PlainTextModel): Float {
        // This returns the measured text width, converted back to panel units.
        return TextRenderer.drawer.measureTextWidth(abstractUglString.text, abstractUglString.size, abstractUglString.typeface) / scale
    }

    /**
     * Sets the current scroll offset in panel units.
     *
     * @param position scroll offset in panel units
     */
    protected fun setScrollPosition(position: Float) {
        val sp = position * scale
        // The input is in panel units, and the stored value is scaled and clamped to 0..maxScroll.
        // The clamp uses the maxScroll in force now, so call setMaxScroll first when both change.
        scrollPosition = (if (sp < 0f) 0f else sp).coerceAtMost(maxScroll)
        // renderOffset is set as well, so the jump shows on the next draw without waiting for
        // syncScrollPosition. A running fling is not stopped and carries on from here.
        renderOffset = scrollPosition
    }

    /**
     * Draws the slider track.
     *
     * @param g OpenGL context
     * @param sliderSize cross-axis position of the slider in panel units
     * @param sliderOffset slider thickness in panel units
     * @param red normalized color red amount
     * @param green normalized color green amount
     * @param blue normalized color blue amount
     * @param opacity overall slider opacity
     */
    protected open fun drawSlider(g: GL10, sliderSize: Float, sliderOffset: Float, red: Float, green: Float, blue: Float, opacity: Float) {
        drawSliderTrack(g, sliderSize, sliderOffset, red, green, blue, opacity)
    }

    /**
     * Sets the maximum scroll offset in panel units.
     *
     * @param max scroll offset in panel units
     */
    protected fun setMaxScroll(max: Float) {
        val maxScroll = max * scale
        this.maxScroll = if (maxScroll < 0f) 0f else maxScroll
        // This checks the drawn offset, not scrollPosition. The value is divided back by scale
        // because setScrollPosition multiplies by scale again.
        if (renderOffset > this.maxScroll) setScrollPosition(this.maxScroll / scale)
    }

    /**
     * Mirrors the custom slider rendering when RTL mode is enabled.
     *
     * @param g OpenGL context
     * @param sliderSize cross-axis position of the slider in panel units
     * @param sliderOffset slider thickness in panel units
     * @param red normalized color red amount
     * @param green normalized color green amount
     * @param blue normalized color blue amount
     * @param opacity overall slider opacity
     */
    protected open fun drawSliderMirrored(g: GL10, sliderSize: Float, sliderOffset: Float, red: Float, green: Float, blue: Float, opacity: Float) {
        val shouldMirror = GlScene.isDefaultEnabled() && rtl
        // The cross-axis position is mirrored in panel units before drawSliderTrack scales it.
        drawSliderTrack(g, if (shouldMirror) mirrorEdge - sliderSize else sliderSize, sliderOffset, red, green, blue, opacity)
    }

    /**
     * Sets the full scrollable range and recalculates the maximum scroll offset.
     *
     * @param top top edge of the visible area in panel units
     * @param bottom bottom edge of the visible area in panel units
     * @param range total scrollable range in panel units
     */
    protected fun setScrollBounds(top: Float, bottom: Float, range: Float) {
        setVerticalEnd(top)
        setVerticalStart(bottom)
        // maxScroll is the content length minus the visible height. Example: top 100, bottom 60,
        // range 160 gives 160 - 40 = 120 panel units, times scale. Content shorter than the window
        // gives a negative value, which setMaxScroll turns into 0. Only the vertical edges are set
        // here.
        setMaxScroll(range - (top - bottom))
    }

    /**
     * Draws a bitmap at a point explicitly in panel coordinates.
     *
     * @param g OpenGL context
     * @param uglBitmap bitmap to render
     * @param centerX center x position in panel units
     * @param centerY center y position in panel units
     * @param desiredWidth desired width in panel units
     * @param desiredHeight desired height in panel units
     * @param red normalized color red amount
     * @param green normalized color green amount
     * @param blue normalized color blue amount
     * @param alpha overall alpha amount
     */
    protected open fun drawBitmap(g: GL10, uglBitmap: BitmapTexture, centerX: Float, centerY: Float, desiredWidth: Float, desiredHeight: Float, red: Float, green: Float, blue: Float, alpha: Float) {
        drawBitmapCentered(g, uglBitmap, centerX, centerY, desiredWidth, desiredHeight, red, green, blue, alpha)
    }

    /**
     * Draws a scroll button using its current pressed state.
     *
     * @param g OpenGL context
     * @param uglScrollButton scroll button to draw
     * @param textureId bound texture identifier
     * @param bgWidth edge cap width as a fraction of the button height
     * @param buttonOffL released left cap
     * @param buttonOffM released center stretch
     * @param buttonOffR released right cap
     * @param buttonOffEfxL released effect left cap
     * @param buttonOffEfxM released effect center stretch
     * @param buttonOffEfxR released effect right cap
     * @param buttonOnL pressed left cap
     * @param buttonOnM pressed center stretch
     * @param buttonOnR pressed right cap
     * @param buttonOnEfxL pressed effect left cap
     * @param buttonOnEfxM pressed effect center stretch
     * @param buttonOnEfxR pressed effect right cap
     * @param red normalized color red amount
     * @param green normalized color green amount
     * @param blue normalized color blue amount
     */
    protected open fun drawScrollButtonFrame(g: GL10, uglScrollButton: FixedSprite, textureId: Int, bgWidth: Float, buttonOffL: TextureRegion, buttonOffM: TextureRegion, buttonOffR: TextureRegion, buttonOffEfxL: TextureRegion, buttonOffEfxM: TextureRegion, buttonOffEfxR: TextureRegion, buttonOnL: TextureRegion, buttonOnM: TextureRegion, buttonOnR: TextureRegion, buttonOnEfxL: TextureRegion, buttonOnEfxM: TextureRegion, buttonOnEfxR: TextureRegion, red: Float, green: Float, blue: Float) {
        // Buttons that cannot be touched are not drawn at all.
        if (uglScrollButton.isTouchable) {
            val buttonX = if (GlScene.isDefaultEnabled() && rtl && uglScrollButton.visible)
                mirrorEdge - uglScrollButton.x
            else
                uglScrollButton.x
            val displayScale = uglScrollButton.displayScale * uglScrollButton.alpha
            val quadWidth = uglScrollButton.displayedWidth
            val quadHeight = uglScrollButton.displayedHeight
            val left = buttonX - quadWidth / 2f
            val bottom = uglScrollButton.y - quadHeight / 2f
            val right = left + quadWidth
            val top = bottom + quadHeight
            // This is a three-part frame: the caps are bgWidth times the height wide, and the
            // middle stretches. Example: height 40, bgWidth 0.5 and width 200 give 20-wide caps
            // and a 160 middle.
            val edgeWidth = quadHeight * bgWidth
            // Only one state is drawn: the pressed branch returns before the released textures.
            if (uglScrollButton.isPressed) {
                val leftEdge = left + edgeWidth
                val tintRed = red * displayScale
                val tintGreen = green * displayScale
                val tintBlue = blue * displayScale
                drawTextureQuad(g, left, top, leftEdge, bottom, textureId, buttonOnL, tintRed, tintGreen, tintBlue, getOpacity())
                val rightEdge = right - edgeWidth
                drawTextureQuad(g, leftEdge, top, rightEdge, bottom, textureId, buttonOnM, tintRed, tintGreen, tintBlue, getOpacity())
                drawTextureQuad(g, rightEdge, top, right, bottom, textureId, buttonOnR, tintRed, tintGreen, tintBlue, getOpacity())
                // The effect layer is drawn after the base with a gray tint from displayScale
                // alone. The caller's color does not tint it, but it fades with the button.
                drawTextureQuad(g, left, top, leftEdge, bottom, textureId, buttonOnEfxL, displayScale, displayScale, displayScale, getOpacity())
                drawTextureQuad(g, leftEdge, top, rightEdge, bottom, textureId, buttonOnEfxM, displayScale, displayScale, displayScale, getOpacity())
                drawTextureQuad(g, rightEdge, top, right, bottom, textureId, buttonOnEfxR, displayScale, displayScale, displayScale, getOpacity())
                return
            }
            val leftEdge = left + edgeWidth
            val tintRed = red * displayScale
            val tintGreen = green * displayScale
            val tintBlue = blue * displayScale
            drawTextureQuad(g, left, top, leftEdge, bottom, textureId, buttonOffL, tintRed, tintGreen, tintBlue, getOpacity())
            val rightEdge = right - edgeWidth
            drawTextureQuad(g, leftEdge, top, rightEdge, bottom, textureId, buttonOffM, tintRed, tintGreen, tintBlue, getOpacity())
            drawTextureQuad(g, rightEdge, top, right, bottom, textureId, buttonOffR, tintRed, tintGreen, tintBlue, getOpacity())
            drawTextureQuad(g, left, top, leftEdge, bottom, textureId, buttonOffEfxL, displayScale, displayScale, displayScale, getOpacity())
            drawTextureQuad(g, leftEdge, top, rightEdge, bottom, textureId, buttonOffEfxM, displayScale, displayScale, displayScale, getOpacity())
            drawTextureQuad(g, rightEdge, top, right, bottom, textureId, buttonOffEfxR, displayScale, displayScale, displayScale, getOpacity())
        }
    }

    /**
     * Draws an ALB label explicitly in panel coordinates.
     *
     * @param g OpenGL context
     * @param uglScrollAlbString text blob to render
     * @param alignX base x position in panel units
     * @param baseY base y position in panel units
     * @param horizonZero align direction relative to the base x
     * @param verticalZero vertical anchor used to place the block
     * @param drawOffset outline or shadow offset amount
     * @param red normalized color red amount
     * @param green normalized color green amount
     * @param blue normalized color blue amount
     * @param opacity overall string opacity
     * @return `true` when the text buffer was rebuilt
     */
    protected open fun drawAlbStringAt(g: GL10, uglScrollAlbString: LanguageTextStyled, alignX: Float, baseY: Float, horizonZero: TextDirection, verticalZero: VerticalPosition, drawOffset: Float, red: Float, green: Float, blue: Float, opacity: Float): Boolean {
        // A scale of 1 draws the text at the size it was built with.
        return drawAlbString(g, uglScrollAlbString, alignX, baseY, 1f, 1f, horizonZero, verticalZero, drawOffset, red, green, blue, opacity)
    }

    /**
     * Draws an ALB label in panel coordinates, mirrored when RTL mode is enabled.
     *
     * @param g OpenGL context
     * @param uglScrollAlbString text blob to render
     * @param alignX base x position in panel units
     * @param baseY base y position in panel units
     * @param horizonZero align direction relative to the base x
     * @param verticalZero vertical anchor used to place the block
     * @param drawOffset outline or shadow offset amount
     * @param red normalized color red amount
     * @param green normalized color green amount
     * @param blue normalized color blue amount
     * @param opacity overall string opacity
     * @return `true` when the text buffer was rebuilt
     */
    protected open fun drawAlbStringAtMirrored(g: GL10, uglScrollAlbString: LanguageTextStyled, alignX: Float, baseY: Float, horizonZero: TextDirection, verticalZero: VerticalPosition, drawOffset: Float, red: Float, green: Float, blue: Float, opacity: Float): Boolean {
        // This mirrors the x around mirrorEdge and flips the alignment in RTL, so the text keeps
        // to the same visual side.
        return drawAlbStringMirrored(g, uglScrollAlbString, alignX, baseY, 1f, 1f, horizonZero, verticalZero, drawOffset, red, green, blue, opacity)
    }

    /**
     * Draws an ALB label attached to a button.
     *
     * @param g OpenGL context
     * @param uglScrollAlbString text blob to render
     * @param uglScrollButton button used as the anchor
     * @param offsetX horizontal offset in panel units
     * @param offsetY vertical offset in panel units
     * @param horizonZero align direction relative to the button
     * @param verticalZero vertical anchor used to place the block
     * @param drawOffset outline or shadow offset amount
     * @param red normalized color red amount
     * @param green normalized color green amount
     * @param blue normalized color blue amount
     * @param opacity overall string opacity
     * @return `true` when the text buffer was rebuilt
     */
    protected open fun drawAlbStringOnButton(g: GL10, uglScrollAlbString: LanguageTextStyled, uglScrollButton: FixedSprite, offsetX: Float, offsetY: Float, horizonZero: TextDirection, verticalZero: VerticalPosition, drawOffset: Float, red: Float, green: Float, blue: Float, opacity: Float): Boolean {
        if (!uglScrollButton.isTouchable) return false
        val delta = uglScrollButton.x - offsetX
        val shouldMirror = GlScene.isDefaultEnabled() && rtl
        // The x handed on is picked so that drawAlbStringForButton ends up at offsetX in LTR and
        // at mirrorEdge - offsetX in RTL. Example: button.x 100, offsetX 130, mirrorEdge 800 gives
        // 130 in LTR and 670 in RTL, while the button is visible. The alignment is flipped with
        // it.
        return drawAlbStringForButton(g, uglScrollAlbString, uglScrollButton, if (shouldMirror) uglScrollButton.x + delta else uglScrollButton.x - delta, offsetY, if (shouldMirror) horizonZero.opposite else horizonZero, verticalZero, drawOffset, red, green, blue, opacity)
    }

    /**
     * Draws a UGL string attached to a button.
     *
     * @param g OpenGL context
     * @param uglScrollString text blob to render
     * @param uglScrollButton button used as the anchor
     * @param offsetX horizontal offset in panel units
     * @param offsetY vertical offset in panel units
     * @param horizonZero align direction relative to the button
     * @param drawOffset outline or shadow offset amount
     * @param red normalized color red amount
     * @param green normalized color green amount
     * @param blue normalized color blue amount
     * @param opacity overall string opacity
     * @return `true` when the text buffer was rebuilt
     */
    protected open fun drawScrollStringAligned(g: GL10, uglScrollString: PlainText, uglScrollButton: FixedSprite, offsetX: Float, offsetY: Float, horizonZero: TextDirection, drawOffset: Float, red: Float, green: Float, blue: Float, opacity: Float): Boolean {
        return drawScrollStringForButton(g, uglScrollString, uglScrollButton, offsetX, offsetY, horizonZero, drawOffset, red, green, blue, opacity)
    }

    /**
     * Draws a scroll-aware UGL string on top of [uglScrollButton] while respecting mirrored offsets.
     *
     * @param g OpenGL context
     * @param uglScrollString text blob to render
     * @param uglScrollButton button used as the anchor
     * @param mirrorAnchorX mirror anchor x in panel units
     * @param baseY base y position in panel units
     * @param horizonZero align direction relative to the base x
     * @param drawOffset outline or shadow offset amount
     * @param red normalized color red amount
     * @param green normalized color green amount
     * @param blue normalized color blue amount
     * @param opacity overall string opacity
     * @return `true` when the text buffer was rebuilt
     */
    protected open fun drawScrollStringOnButton(g: GL10, uglScrollString: PlainText, uglScrollButton: FixedSprite, mirrorAnchorX: Float, baseY: Float, horizonZero: TextDirection, drawOffset: Float, red: Float, green: Float, blue: Float, opacity: Float): Boolean {
        val delta = uglScrollButton.x - mirrorAnchorX
        val shouldMirror = GlScene.isDefaultEnabled() && rtl
        // This is the same reflection as drawAlbStringOnButton. mirrorAnchorX ends up unchanged in
        // LTR and at mirrorEdge - mirrorAnchorX in RTL. baseY goes through as an absolute y.
        return drawScrollStringForButtonMirrored(g, uglScrollString, uglScrollButton, if (shouldMirror) uglScrollButton.x + delta else uglScrollButton.x - delta, baseY, if (shouldMirror) horizonZero.opposite else horizonZero, drawOffset, red, green, blue, opacity)
    }

}
