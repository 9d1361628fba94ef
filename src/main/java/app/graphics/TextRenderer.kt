/*
 * Draws text, numbers, colored shapes and texture rectangles through the OpenGL ES 1.x
 * fixed-function API. Strings are rendered once with an Android Canvas into a bitmap, copied into
 * the top-left corner of a square power-of-two bitmap, uploaded as a texture, and then drawn as a
 * textured quad until their dirty flag asks for a rebuild. Numbers, timers and clocks are instead
 * composed cell by cell from a 4×4 glyph atlas. Glyphs are laid out from the least significant
 * digit leftwards, starting at the right edge that the alignment computes. Every drawing path
 * shares one Paint, one Canvas and per-size arrays and buffers held in the companion object, which
 * are reused without locking, so calls must not overlap.
 */
package app.graphics

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.opengl.ETC1Util
import android.opengl.GLUtils
import android.text.TextPaint
import app.animation.GlConstants
import app.log.LogPriority
import app.text.HorizontalAlign
import app.text.LanguageTextModel
import app.text.PlainTextModel
import app.text.TextDirection
import app.text.VerticalPosition
import app.text2.LineBreakerBase
import app.texture.SpriteBitmapRes
import app.texture.TextureRegion
import java.io.IOException
import java.io.InputStream
import java.math.BigDecimal
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.util.HashMap
import javax.microedition.khronos.opengles.GL10
import javax.microedition.khronos.opengles.GL11
import javax.microedition.khronos.opengles.GL11Ext
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin
import logging.LibsLog

/**
 * Holds only nested types and the companion object; no instance state is ever used, so every
 * operation is reached through the companion.
 */
class TextRenderer {
    /**
     * Horizontal anchor for the numeric drawers: RIGHT treats the given x as the right edge of the
     * number, LEFT as its left edge, and CENTER as its middle.
     */
    enum class NumberAlign
    {
        LEFT { override fun next() : NumberAlign { return RIGHT } },
        CENTER { override fun next() : NumberAlign { return CENTER } },
        RIGHT { override fun next() : NumberAlign { return LEFT } };
        // Cycles the alignment: LEFT goes to RIGHT, RIGHT goes back to LEFT, and CENTER maps to
        // itself.
        abstract fun next() : NumberAlign
    }

    /**
     * Describes a digit atlas laid out as a 4×4 grid: cells 0–9 hold digits and cells 10, 11 and
     * 12 hold the decimal point, the group separator and the timer dot used by the drawers below.
     * Width factors are multiplied by the tracked cell width when proportional spacing is
     * requested.
     */
    class NumericFont(bitmapRes: SpriteBitmapRes, val cellWidth: Float, private val cellHeight: Float, widths: FloatArray?, private val symbols: String?) {
        val atlas: SpriteBitmapRes = bitmapRes

        /** Width over height of one glyph cell. */
        fun aspectRatio(): Float = cellWidth / cellHeight
        /**
         * The side length in texels of one cell in a 4×4 atlas grid. For example, an atlas of size
         * 256 gives 64.
         */
        val cellTexelSize = bitmapRes.size / 4
        /**
         * With no widths given, the companion's whiteColor table supplies the factors, so indices
         * 0–12 must exist in whatever array ends up here.
         */
        val glyphWidths = widths ?: whiteColor
    }

    // Named as callers reach it: TextRenderer.drawer.drawX(...) as well as TextRenderer.drawX(...).
    companion object drawer {
        /**
         * Read only by drawTextureRectQuad, which then disables the color array before drawing and
         * re-enables it afterwards.
         */
        private var useVertexArrays = false
        /**
         * One Canvas is re-pointed at each new bitmap by renderText, renderMultilineText and
         * makePowerOfTwoBitmap, so a bitmap must be finished before the next of those calls.
         */
        private val canvas: Canvas = Canvas()
        /**
         * Shared by renderText and renderMultilineText, which overwrite its size and typeface on
         * every call; the measuring helpers make their own TextPaint instead.
         */
        private val paint = TextPaint()

        init {
            // Color -1 is opaque white, so the rendered text bitmaps carry only coverage and the
            // GL color passed at draw time decides the final tint.
            paint.isAntiAlias = true
            paint.color = -1
        }

        /**
         * Scratch arrays keyed by element count. A caller gets the same array back for the same
         * size, so contents are whatever the previous user left, and the array must be fully
         * rewritten before each use and not kept across another request of that size.
         */
        @SuppressLint("UseSparseArrays")
        private val vertexCache = HashMap<Int, FloatArray>()
        @SuppressLint("UseSparseArrays")
        private val colorCache = HashMap<Int, FloatArray>()
        @SuppressLint("UseSparseArrays")
        private val texCoordCache = HashMap<Int, FloatArray>()
        /**
         * Reused four-int crop rectangle for the draw-texture path: x, y, width, height in texels.
         */
        private val cropRectCache = IntArray(4)
        /**
         * Direct FloatBuffers keyed by element count, refilled and rewound on each request, so a
         * buffer handed to GL is only valid until the next request of the same size.
         */
        @SuppressLint("UseSparseArrays")
        private val vertexBufferCache = HashMap<Int, FloatBuffer>()
        @SuppressLint("UseSparseArrays")
        private val colorBufferCache = HashMap<Int, FloatBuffer>()
        @SuppressLint("UseSparseArrays")
        private val texCoordBufferCache = HashMap<Int, FloatBuffer>()
        /**
         * Default per-glyph width factors for non-proportional numbers: digits 0–9 get factor 1,
         * and indices 10, 11 and 12 give the decimal point, separator and dot cells narrower slots
         * of 0.5, 0.5 and 0.6 cell widths.
         */
        private val whiteColor: FloatArray = floatArrayOf(1f, 1f, 1f, 1f, 1f, 1f, 1f, 1f, 1f, 1f, 0.5f, 0.5f, 0.6f, 1f, 1f, 1f)
        /**
         * Per-size scratch arrays for the numeric drawers: digit values and the slot width of each
         * drawn cell, both indexed from the rightmost cell.
         */
        @SuppressLint("UseSparseArrays")
        private val digitCache = HashMap<Int, IntArray>()
        @SuppressLint("UseSparseArrays")
        private val widthCache = HashMap<Int, FloatArray>()

        /**
         * Reused by makePowerOfTwoBitmap to copy a bitmap unscaled into the top-left corner of the
         * square one.
         */
        private val srcRect = Rect()
        private val dstRect = Rect()

        /**
         * Forwards the region's texel rectangle to drawTextureRectQuad, so left, top, right and
         * bottom are window coordinates with top greater than bottom.
         */
        fun drawTextureQuad(gl: GL10, left: Float, top: Float, right: Float, bottom: Float, textureId: Int, textureRegion: TextureRegion, red: Float, green: Float, blue: Float, alpha: Float) {
            drawTextureRectQuad(gl, left, top, right, bottom, textureId, textureRegion.x, textureRegion.y, textureRegion.width, textureRegion.height, red, green, blue, alpha)
        }

        /**
         * Draws milliseconds as minutes and seconds with a dot between, e.g. 125000 ms as 2·05.
         * The minutes are not wrapped, so 100 minutes or more simply adds digits on the left.
         */
        fun drawTimerText(gl: GL10, x: Float, y: Float, cellWidth: Float, cellHeight: Float, numericFont: NumericFont, milliseconds: Long, tracking: Float, proportional: Boolean, align: NumberAlign, red: Float, green: Float, blue: Float, alpha: Float) {
            // Negative durations are shown as zero.
            val time = if(milliseconds < 0) 0L else milliseconds
            var timeVal = time/1000
            val seconds = timeVal%60
            val minutes = timeVal/60
            // Packs minutes and seconds into one decimal number so digits can be peeled off with %
            // 10. For example, 125000 ms gives 125 s, then seconds 5 and minutes 2, and finally
            // 205.
            timeVal = seconds+minutes*100

            val textureWidths = if(proportional) numericFont.glyphWidths else whiteColor
            var totalWidth = 0f

            // One extra slot for the dot, with at least four slots so the minutes always show at
            // least one digit. For 205 this gives 4 slots: 5, 0, dot, 2. For 5 seconds it also
            // gives 4 slots, so the output reads 0·05.
            var digitCount = timeVal.toString().length+1
            digitCount = if(digitCount < 4) 4 else digitCount
            // Tracking widens every slot proportionally. For example, a cell of 40 with tracking
            // 0.1 gives slots of 44 times the glyph's width factor.
            val charWidth = cellWidth * (1+tracking)
            // Both arrays are shared per size, so they are fully rewritten below before being
            // read.
            val digits = getOrCreateIndexArray(digitCount)
            val widths = getOrCreateWidthArray(digitCount)

            // calculate text width and put digits into an array
            for (i in 0 until digitCount) {
                // Slot 2, counted from the right, is always the separator dot, taking atlas width
                // factor 12 and consuming no digit.
                if(i == 2) {
                    totalWidth += charWidth*textureWidths[12]; widths[i] = charWidth*textureWidths[12]
                } else {
                    digits[i] = (timeVal % 10).toInt()
                    totalWidth += charWidth * textureWidths[digits[i]]; widths[i] = charWidth * textureWidths[digits[i]]
                    timeVal /= 10
                }
            }
            // change x coordinate for different alignments
            var curX: Float = x
            // Drawing runs right to left from curX, so alignment only decides where the right edge
            // lies. LEFT moves it a full width right of x, and CENTER moves it half a width right.
            when(align) {
                NumberAlign.CENTER -> curX += totalWidth/2
                NumberAlign.LEFT -> curX += totalWidth
                NumberAlign.RIGHT -> {}
            }
            // draw digits
            for (i in 0 until digitCount) {
                // Each glyph is centered in its slot, and curX then steps left by that slot's
                // width.
                val width = widths[i]
                if(i == 2)
                    drawNumericDot(gl, curX-width/2, y, cellWidth, cellHeight, numericFont, red, green, blue, alpha)
                else
                    drawNumericDigit(gl, curX-width/2, y, cellWidth, cellHeight, numericFont, digits[i], red, green, blue, alpha)
                curX -= width
            }
        }

        /**
         * Draws milliseconds as hours, minutes and seconds with dots between, e.g. 3725000 ms as
         * 1·02·05. Hours are not wrapped at 24 and may take any number of digits.
         */
        fun drawClockText(gl: GL10, x: Float, y: Float, cellWidth: Float, cellHeight: Float, numericFont: NumericFont, milliseconds: Long, tracking: Float, proportional: Boolean, align: NumberAlign, red: Float, green: Float, blue: Float, alpha: Float) {
            val time = if(milliseconds < 0) 0L else milliseconds
            var timeVal = time/1000
            val seconds = timeVal%60
            val minutes = (timeVal/60)%60
            // Packs h, mm and ss into one decimal number. For example, 3725000 ms gives 3725 s,
            // then seconds 5, minutes 2 and hours 1, which becomes 10000 + 200 + 5 = 10205.
            timeVal = timeVal/3600*100*100+minutes*100+seconds

            val textureWidths = if(proportional) numericFont.glyphWidths else whiteColor
            var totalWidth = 0f

            // Two extra slots for the dots, with a minimum of 7. 10205 gives 5 digits plus 2, so 7
            // slots: 5, 0, dot, 2, 0, dot, 1. With zero hours, 205 is padded to 7 slots and shows
            // a leading 0 hour.
            var digitCount = timeVal.toString().length+2
            digitCount = if(digitCount < 7) 7 else digitCount
            val charWidth = cellWidth * (1+tracking)
            val digits = getOrCreateIndexArray(digitCount)
            val widths = getOrCreateWidthArray(digitCount)

            // calculate text width and put digits into an array
            for (i in 0 until digitCount) {
                // Slots 2 and 5 from the right are the dots; every other slot consumes the next
                // lowest digit.
                if(i == 5 || i == 2) {
                    totalWidth += charWidth*textureWidths[12]; widths[i] = charWidth*textureWidths[12]
                } else {
                    digits[i] = (timeVal % 10).toInt()
                    totalWidth += charWidth * textureWidths[digits[i]]; widths[i] = charWidth * textureWidths[digits[i]]
                    timeVal /= 10
                }
            }
            // change x coordinate for different alignments
            var curX: Float = x
            // Same right-edge placement as drawTimerText: the glyphs are laid out leftwards from
            // curX.
            when(align) {
                NumberAlign.CENTER -> curX += totalWidth/2
                NumberAlign.LEFT -> curX += totalWidth
                NumberAlign.RIGHT -> {}
            }
            // draw digits
            for (i in 0 until digitCount) {
                val width = widths[i]
                if(i == 5 || i == 2)
                    drawNumericDot(gl, curX-width/2, y, cellWidth, cellHeight, numericFont, red, green, blue, alpha)
                else
                    drawNumericDigit(gl, curX-width/2, y, cellWidth, cellHeight, numericFont, digits[i], red, green, blue, alpha)
                curX -= width
            }
        }

        /**
         * Returns the shared color scratch array of this length, creating and caching it on first
         * request; see the cache note above.
         */
        fun getOrCreateColorArray(size: Int): FloatArray {
            if (colorCache.containsKey(size)) {
                val cached = colorCache[size]
                if (cached != null) return cached
            }
            val array = FloatArray(size)
            colorCache[size] = array
            return array
        }

        /**
         * Same per-size caching as getOrCreateColorArray, for texture coordinates.
         */
        fun getOrCreateTexCoordArray(size: Int): FloatArray {
            if (texCoordCache.containsKey(size)) {
                val cached = texCoordCache[size]
                if (cached != null) return cached
            }
            val array = FloatArray(size)
            texCoordCache[size] = array
            return array
        }

        /**
         * Rebuilds the texture for a single-line string and stores its id in charIndex, where 0
         * means nothing to draw.
         */
        fun prepareUglText(gl: GL10, abstractUglString: PlainTextModel) {
            // Empty text or a size below 1 leaves no texture, and every draw call then returns
            // early.
            if (abstractUglString.text.isEmpty() || abstractUglString.size < 1) { abstractUglString.charIndex = 0; return }
            val bitmap = renderText(abstractUglString.text, abstractUglString.size, abstractUglString.typeface)
            abstractUglString.totalWidth = bitmap.width
            abstractUglString.totalHeight = bitmap.height
            // The shadow offset for single-line text scales with the full bitmap height.
            abstractUglString.drawOffset = abstractUglString.totalHeight
            // The texture is square and power-of-two sized, while totalWidth and totalHeight keep
            // the real text size, which the draw calls use to crop the top-left part.
            val nearestBitmap = makePowerOfTwoBitmap(bitmap)
            abstractUglString.setFrameCount(nearestBitmap.width)
            // uploadBitmapTexture recycles the padded bitmap, and the unpadded one is recycled on
            // the next line, so neither may be used afterwards.
            abstractUglString.charIndex = uploadBitmapTexture(gl, nearestBitmap)
            bitmap.recycle()
        }

        /**
         * Multi-line counterpart of prepareUglText: wraps the text at offsetX pixels, spaces lines
         * by offsetY, and aligns each line inside the widest one.
         */
        fun prepareUglAlbumText(gl: GL10, abstractUglAlbString: LanguageTextModel) {
            // A wrap width below 1 is treated like empty text and leaves charIndex at 0.
            if (abstractUglAlbString.text.isEmpty() || abstractUglAlbString.size < 1 || abstractUglAlbString.offsetX < 1) { abstractUglAlbString.charIndex = 0; return }
            val bitmap = renderMultilineText(abstractUglAlbString.text, abstractUglAlbString.size, abstractUglAlbString.typeface, abstractUglAlbString.language, abstractUglAlbString.align, abstractUglAlbString.offsetX, abstractUglAlbString.offsetY)
            abstractUglAlbString.totalWidth = bitmap.width
            abstractUglAlbString.totalHeight = bitmap.height
            // Here the shadow offset scales with one line's height rather than the height of the
            // whole block.
            abstractUglAlbString.drawOffset = measureLineHeight(abstractUglAlbString.size, abstractUglAlbString.typeface).toInt()
            val nearestBitmap = makePowerOfTwoBitmap(bitmap)
            abstractUglAlbString.setFrameCount(nearestBitmap.width)

            abstractUglAlbString.charIndex = uploadBitmapTexture(gl, nearestBitmap)
            bitmap.recycle()
        }

        /**
         * Same per-size caching for vertex coordinates; drawColorRect, drawColorArc and
         * drawTexturedQuad all draw from it.
         */
        fun getOrCreateVertexArray(size: Int): FloatArray {
            if (vertexCache.containsKey(size)) {
                val cached = vertexCache[size]
                if (cached != null) return cached
            }
            val array = FloatArray(size)
            vertexCache[size] = array
            return array
        }

        /**
         * Private per-size digit array for the numeric drawers.
         */
        private fun getOrCreateIndexArray(size: Int): IntArray {
            if (digitCache.containsKey(size)) {
                val cached = digitCache[size]
                if (cached != null) return cached
            }
            val array = IntArray(size)
            digitCache[size] = array
            return array
        }

        /**
         * Private per-size slot-width array for the numeric drawers.
         */
        private fun getOrCreateWidthArray(size: Int): FloatArray {
            if (widthCache.containsKey(size)) {
                val cached = widthCache[size]
                if (cached != null) return cached
            }
            val array = FloatArray(size)
            widthCache[size] = array
            return array
        }

        fun isUsingVertexArrays(): Boolean = useVertexArrays
        /**
         * Copies the array into the cached direct buffer of the same length and rewinds it, so GL
         * reads from index 0. A new buffer is made only for a length not seen before.
         */
        fun getOrCreateColorBuffer(array: FloatArray): FloatBuffer {
            if (colorBufferCache.containsKey(array.size)) {
                val cached = colorBufferCache[array.size]
                if (cached != null) {
                    // clear resets position and limit before the copy; position(0) then rewinds so
                    // the pointer starts at the first float.
                    cached.clear()
                    cached.put(array)
                    cached.position(0)
                    return cached
                }
            }
            // toFloatBuffer returns a buffer already filled and rewound.
            val buffer = toFloatBuffer(array)
            colorBufferCache[array.size] = buffer
            return buffer
        }

        fun getOrCreateTexCoordBuffer(array: FloatArray): FloatBuffer {
            if (texCoordBufferCache.containsKey(array.size)) {
                val cached = texCoordBufferCache[array.size]
                if (cached != null) {
                    cached.clear()
                    cached.put(array)
                    cached.position(0)
                    return cached
                }
            }
            val buffer = toFloatBuffer(array)
            texCoordBufferCache[array.size] = buffer
            return buffer
        }

        fun getOrCreateVertexBuffer(array: FloatArray): FloatBuffer {
            if (vertexBufferCache.containsKey(array.size)) {
                val cached = vertexBufferCache[array.size]
                if (cached != null) {
                    cached.clear()
                    cached.put(array)
                    cached.position(0)
                    return cached
                }
            }
            val buffer = toFloatBuffer(array)
            vertexBufferCache[array.size] = buffer
            return buffer
        }

        /**
         * Toggles the extra color-array handling in drawTextureRectQuad; no other method reads it.
         */
        fun setUseVertexArrays(use: Boolean) {
            useVertexArrays = use
        }

        /**
         * Creates a GL texture from a bitmap and returns its id. The binding is reset to 0 and the
         * bitmap is recycled, so the caller gives up ownership of the bitmap.
         */
        fun uploadBitmapTexture(gl: GL10, bitmap: Bitmap): Int {
            val textureIds = IntArray(1)
            gl.glGenTextures(1, textureIds, 0)
            val textureId = textureIds[0]
            gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId)

            // Uploads mip level 0 only; the linear minification filter below needs no mipmaps.
            GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0)

            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR.toFloat())
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR.toFloat())
            // Clamping keeps linear filtering at the edges from sampling texels from the opposite
            // side.
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE.toFloat())
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE.toFloat())

            gl.glBindTexture(GL10.GL_TEXTURE_2D, 0)
            bitmap.recycle()

            return textureId
        }

        /**
         * Loads an ETC1 texture from the stream into a new texture id, with the same linear and
         * clamp settings as uploadBitmapTexture. The stream is left open for the caller to close.
         */
        @Throws(IOException::class)
        fun loadEtc1Texture(gl: GL10, inputStream: InputStream): Int {
            val textureIds = IntArray(1)
            gl.glGenTextures(1, textureIds, 0)
            val textureId = textureIds[0]
            gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId)

            // If the device lacks ETC1 support, ETC1Util decodes the data and uploads it as RGB
            // 565 instead.
            ETC1Util.loadTexture(GL10.GL_TEXTURE_2D, 0, 0, GL10.GL_RGB, GL10.GL_UNSIGNED_SHORT_5_6_5, inputStream)

            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR.toFloat())
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR.toFloat())
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE.toFloat())
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE.toFloat())

            gl.glBindTexture(GL10.GL_TEXTURE_2D, 0)
            return textureId
        }

        /**
         * Finds the largest whole text size whose line height, bottom minus top of the font
         * metrics, still fits in height. It steps 1, 2, 3 and so on until the height overflows.
         */
        fun measureFontSizeForHeight(typeface: Typeface?, height: Float): Float {
            val paint: TextPaint = TextPaint()
            paint.isAntiAlias = true
            paint.typeface = typeface
            var textSize = 0f
            do {
                textSize++
                paint.textSize = textSize
                val fontMetrics: Paint.FontMetrics = paint.fontMetrics
                // top is negative above the baseline, so this sum is the full line height.
                val regH = + fontMetrics.bottom + -fontMetrics.top
                if (regH > height) break
            } while (true)
            // The loop exits at the first size that overflows, so subtracting one gives the last
            // size that fit. For example, if size 20 first exceeds the height, 19 is returned, and
            // 0 if even size 1 is too tall.
            return textSize - 1
        }

        /**
         * Returns the largest whole text size at which every non-empty line fits within width
         * pixels on its own.
         */
        fun fitFontSizeForWidth(text: String, typeface: Typeface?, width: Float): Float {
            val paint: TextPaint = TextPaint()
            paint.isAntiAlias = true
            paint.typeface = typeface
            // Each line is measured on its own, so the widest line decides the result.
            val lines = text.split("\n").toTypedArray()
            var result = 0f
            for (line in lines) {
                // An empty line never overflows, so it is left out.
                if (line.isEmpty()) continue
                var textSize = 0f
                do {
                    textSize++
                    paint.textSize = textSize
                    val regW: Float = paint.measureText(line)
                    if (regW > width) {
                        // Keeps the smallest overflowing size over all lines. For example, if one
                        // line first overflows at 30 and another at 24, the result is 24 - 1 = 23.
                        // Text with no non-empty line leaves result at 0 and returns -1.
                        if (result == 0f || textSize < result) {
                            result = textSize
                        }
                        break
                    }
                } while (true)
            }
            return result - 1
        }

        /**
         * Like measureFontSizeForHeight, but also stops when the whole text, measured as a single
         * line, is wider than width; the result is the last size that fits both limits.
         */
        fun fitFontSizeForBox(text: String, typeface: Typeface?, width: Float, height: Float): Float {
            val paint = TextPaint()
            paint.isAntiAlias = true
            paint.typeface = typeface
            var textSize = 0f
            do {
                textSize++
                paint.textSize = textSize
                val fontMetrics = paint.fontMetrics
                val regH = -fontMetrics.top + fontMetrics.bottom
                // measureText does not split at newlines, so multi-line text is treated here as
                // one long line.
                val regW = paint.measureText(text)
                if (regH > height || regW > width) break
            } while (true)
            return textSize - 1
        }

        /**
         * Predicts the bitmap height used for wrapped text, without rendering it. It returns 0 for
         * empty text, a size below 1, or a wrap width below 1.
         */
        fun measureWrappedTextHeight(text: String, textSize: Float, typeface: Typeface?, language: LineBreakerBase, offsetX: Float, offsetY: Float): Float {
            if (text.isEmpty() || textSize < 1 || offsetX < 1) { return 0f }
            val paint = TextPaint()
            paint.isAntiAlias = true
            paint.textSize = textSize
            paint.typeface = typeface
            val metrics = paint.fontMetrics
            val lineHeight = -metrics.top + metrics.bottom
            // The line breaker decides where lines wrap at offsetX pixels using this paint's size
            // and typeface.
            val lines = language.breakLines(text, paint, offsetX)
            // Line spacing is scaled by offsetY only when there is more than one line. For
            // example, a line height of 20, offsetY 1.2 and 3 lines give 3 × 24 + 1 = 73. The
            // value is truncated to a whole number but returned as a Float.
            return (lines.size * (if(lines.size > 1) lineHeight * offsetY else lineHeight)+1).toInt().toFloat()
        }

        /**
         * One line's height for a text size, or 0 below size 1.
         */
        fun measureLineHeight(textSize: Float, typeface: Typeface?): Float {
            if (textSize < 1) { return 0f }
            val paint = TextPaint()
            paint.isAntiAlias = true
            paint.textSize = textSize
            paint.typeface = typeface
            val metrics = paint.fontMetrics
            return (-metrics.top + metrics.bottom)
        }

        /**
         * Width of the text drawn as a single line; newlines are not split.
         */
        fun measureTextWidth(text: String, textSize: Float, typeface: Typeface?): Float {
            val paint = TextPaint()
            paint.isAntiAlias = true
            paint.typeface = typeface
            paint.textSize = textSize
            return paint.measureText(text)
        }

        /**
         * Deletes one texture id. GL ignores id 0, so models that were never prepared can pass
         * their charIndex safely.
         */
        fun deleteTexture(gl: GL10, textureId: Int) {
            val textures = IntArray(1);
            textures[0] = textureId
            // Unbinds first so the deleted id is not left as the current binding.
            gl.glBindTexture(GL10.GL_TEXTURE_2D, 0)
            gl.glDeleteTextures(1, textures, 0)
        }

        /**
         * Fills an axis-aligned rectangle with a flat color in current model-view coordinates,
         * using a 4-vertex triangle strip.
         */
        fun drawColorRect(
            gl: GL10,
            left: Float,
            top: Float,
            right: Float,
            bottom: Float,
            red: Float,
            green: Float,
            blue: Float,
            alpha: Float
        ) {
            // Strip order is bottom-left, bottom-right, top-left, top-right, which gives two
            // triangles that cover the rectangle.
            val vertices = getOrCreateVertexArray(8)
            vertices[0] = left
            vertices[1] = bottom
            vertices[2] = right
            vertices[3] = bottom
            vertices[4] = left
            vertices[5] = top
            vertices[6] = right
            vertices[7] = top

            val vertexBuffer = getOrCreateVertexBuffer(vertices)

            // The color is premultiplied by alpha to match the textured paths.
            gl.glColor4f(red * alpha, green * alpha, blue * alpha, 1f * alpha)
            // With the color array off, glColor4f applies to every vertex. The texture state is
            // left unchanged, so texturing is expected to be disabled, as the other draw methods
            // leave it.
            gl.glDisableClientState(GL10.GL_COLOR_ARRAY)
            gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertexBuffer)
            gl.glEnableClientState(GL10.GL_VERTEX_ARRAY)
            gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4)
        }

        /**
         * Draws a filled sector around (x, y) as density triangles that share the center.
         * fromAngle and toAngle are in radians, and rotation is in degrees about the z axis.
         */
        fun drawColorArc(
            gl: GL10,
            x: Float,
            y: Float,
            density: Int,
            radius: Float,
            fromAngle: Float,
            toAngle: Float,
            rotation: Float,
            red: Float,
            green: Float,
            blue: Float,
            alpha: Float
        ) {
            // The translation and rotation are confined to this call by the matching glPopMatrix
            // at the end.
            gl.glPushMatrix()
            gl.glTranslatef(x, y, 0f)
            gl.glRotatef(rotation, 0f, 0f, 1f)

            // Each segment takes 3 vertices of 2 floats, so the array and the buffer are always
            // density × 6 long.
            val vertices = getOrCreateVertexArray(density * 3 * 2)
            var i = 0
            var j = 0
            while (i < density) {
                // Splits the full turn into density equal steps. For example, density 4 gives
                // quarter-turn segments, and a range from 0 to π draws segments 0 and 1 only.
                val step = 6.2831855f / density
                val beginAngle = i * step
                val endAngle = step * (i + 1)
                // only segments lying fully inside the requested angle range are drawn
                if (fromAngle <= beginAngle && endAngle <= toAngle) {
                    vertices[j++] = 0f
                    vertices[j++] = 0f
                    vertices[j++] = cos(beginAngle.toDouble()).toFloat() * radius
                    vertices[j++] = sin(beginAngle.toDouble()).toFloat() * radius
                    vertices[j++] = cos(endAngle.toDouble()).toFloat() * radius
                    vertices[j++] = sin(endAngle.toDouble()).toFloat() * radius
                } else {
                    // Segments outside the range become degenerate triangles at the origin. They
                    // draw nothing but keep the vertex count fixed for glDrawArrays.
                    vertices[j++] = 0f
                    vertices[j++] = 0f
                    vertices[j++] = 0f
                    vertices[j++] = 0f
                    vertices[j++] = 0f
                    vertices[j++] = 0f
                }
                i++
            }

            val vertexBuffer = getOrCreateVertexBuffer(vertices)

            gl.glColor4f(red * alpha, green * alpha, blue * alpha, 1f * alpha)
            gl.glDisableClientState(GL10.GL_COLOR_ARRAY)
            gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertexBuffer)
            gl.glEnableClientState(GL10.GL_VERTEX_ARRAY)
            gl.glDrawArrays(GL10.GL_TRIANGLES, 0, density * 3)
            gl.glPopMatrix()
        }

        /**
         * Draws a single-line string as a rotated textured quad, with an optional shadow first. It
         * returns true only when the texture was rebuilt in this call.
         */
        fun drawUglText(
            gl: GL10,
            x: Float, y: Float,
            scaleX: Float, scaleY: Float, angle: Float,
            abstractUglString: PlainTextModel,
            offset: Float,
            align: TextDirection,
            red: Float, green: Float, blue: Float,
            alpha: Float): Boolean {

            var needToBeUpscaled = false
            // getAndSet clears the flag and reports whether it was set, so a change triggers
            // exactly one rebuild. The old texture is deleted before the new one is made.
            if (abstractUglString.dirty.getAndSet(false)) {
                deleteTexture(gl, abstractUglString.charIndex)
                prepareUglText(gl, abstractUglString)
                needToBeUpscaled = true
            }
            // Id 0 means nothing was rendered, such as empty text, so nothing is drawn.
            if(abstractUglString.charIndex == 0) return needToBeUpscaled
            val width = (abstractUglString.totalWidth) * scaleX
            val height = (abstractUglString.totalHeight) * scaleY
            // (x, y) is the anchor. START shifts the quad's center half a width toward the text's
            // end, so x marks the start edge, and END shifts it the other way.
            val correctX = when (align) {
                TextDirection.START -> width / 2f
                TextDirection.END -> -(width / 2f)
                else -> 0f
            }

            val correctSin = sin(angle.toDouble() * Math.PI / 180).toFloat()
            val correctCos = cos(angle.toDouble() * Math.PI / 180).toFloat()

            // The shift follows the rotated text direction. For example, at 90 degrees with a
            // START width of 100, the center moves from (x, y) to (x, y - 50).
            val drawX = x + correctCos * correctX
            val drawY = y - correctX * correctSin
            // draw shadow if offset != 0
            if(offset != 0f) {
                // The shadow is drawn first, so the text covers it. It is offset right and down by
                // drawOffset × offset scaled per axis, and its color is scaled by
                // GlConstants.access.bounce.
                val offsetUnscaled = abstractUglString.drawOffset * offset
                drawTexturedQuad(gl, drawX + offsetUnscaled * scaleX, drawY - offsetUnscaled * scaleY, width, height, angle, abstractUglString.charIndex, 0f, 0f, abstractUglString.frameWidth, abstractUglString.frameHeight, red * GlConstants.access.bounce, green * GlConstants.access.bounce, blue * GlConstants.access.bounce, alpha)
            }
            drawTexturedQuad(gl, drawX, drawY, width, height, angle, abstractUglString.charIndex, 0f, 0f, abstractUglString.frameWidth, abstractUglString.frameHeight, red, green, blue, alpha)
            return needToBeUpscaled
        }

        /**
         * Unrotated counterpart of drawUglText using the draw-texture path. x is the start, center
         * or end edge, depending on align, and y is the vertical center.
         */
        fun drawUglTextAligned(
            gl: GL10,
            x: Float, y: Float,
            scaleX: Float, scaleY: Float,
            abstractUglString: PlainTextModel,
            offset: Float,
            align: TextDirection,
            red: Float, green: Float, blue: Float,
            alpha: Float
        ): Boolean {
            var needToBeUpscaled = false
            if (abstractUglString.dirty.getAndSet(false)) {
                deleteTexture(gl, abstractUglString.charIndex)
                prepareUglText(gl, abstractUglString)
                needToBeUpscaled = true
            }
            if (abstractUglString.charIndex == 0) return needToBeUpscaled

            var oldX = x
            val width = (abstractUglString.totalWidth) * scaleX
            val height = (abstractUglString.totalHeight) * scaleY
            // Turns the anchor into the quad's left edge: START keeps x, CENTER subtracts half the
            // width and END the full width.
            when (align) {
                TextDirection.START -> oldX = x
                TextDirection.CENTER -> oldX = x - width/2f
                TextDirection.END -> oldX = x - width
            }
            // Top edge is half the height above y; bottom is then top minus height.
            val oldY = y + height/2f

            if(offset != 0f) {
                val offsetUnscaled = abstractUglString.drawOffset * offset
                val offsetX = offsetUnscaled * scaleX
                val offsetY = offsetUnscaled * scaleY

                // The crop is the real text size in texels from the texture's top-left corner, so
                // the transparent power-of-two padding is never drawn.
                drawTextureRectQuad(gl, oldX+offsetX, oldY-offsetY, oldX+width+offsetX, oldY-height-offsetY, abstractUglString.charIndex, 0, 0, abstractUglString.totalWidth, abstractUglString.totalHeight, red * GlConstants.access.bounce, green * GlConstants.access.bounce, blue * GlConstants.access.bounce, alpha)
            }
            drawTextureRectQuad(gl, oldX, oldY, oldX+width, oldY-height, abstractUglString.charIndex, 0, 0, abstractUglString.totalWidth, abstractUglString.totalHeight, red, green, blue, alpha)
            return needToBeUpscaled
        }

        /**
         * Draws a multi-line text block unrotated via the draw-texture path, with horizontal and
         * vertical anchors and an optional shadow. It returns true only when the texture was
         * rebuilt.
         */
        fun drawUglAlbumText(
            gl: GL10,
            x: Float, y: Float,
            scaleX: Float, scaleY: Float,
            abstractUglAlbString: LanguageTextModel,
            offset: Float,
            hAlign: TextDirection,
            vAlign: VerticalPosition,
            red: Float, green: Float, blue: Float,
            alpha: Float
        ): Boolean {
            var needToBeUpscaled = false
            if (abstractUglAlbString.dirty.getAndSet(false)) {
                deleteTexture(gl, abstractUglAlbString.charIndex)
                prepareUglAlbumText(gl, abstractUglAlbString)
                needToBeUpscaled = true
            }
            if (abstractUglAlbString.charIndex == 0 ) return needToBeUpscaled

            val width = (abstractUglAlbString.totalWidth) * scaleX
            val height = (abstractUglAlbString.totalHeight) * scaleY

            var oldX = x
            var oldY = y
            when (hAlign) {
                TextDirection.START -> oldX = x
                TextDirection.CENTER -> oldX = x - width/2f
                TextDirection.END -> oldX = x - width
            }
            // Sets the top edge: TOP uses y as the top, CENTER puts it half a height above y, and
            // BOTTOM a full height above, which makes y the bottom edge.
            when (vAlign) {
                VerticalPosition.TOP -> oldY = y
                VerticalPosition.CENTER -> oldY = y + height/2f
                VerticalPosition.BOTTOM -> oldY = y + height
            }

            // The shadow offset is a multiple of one line's height, as set in prepareUglAlbumText.
            if(offset != 0f) {
                val offsetUnscaled = abstractUglAlbString.drawOffset * offset
                val offsetX = offsetUnscaled * scaleX
                val offsetY = offsetUnscaled * scaleY

                drawTextureRectQuad(gl, oldX+offsetX, oldY-offsetY, oldX+width+offsetX, oldY-height-offsetY, abstractUglAlbString.charIndex, 0, 0, abstractUglAlbString.totalWidth, abstractUglAlbString.totalHeight, red * GlConstants.access.bounce, green * GlConstants.access.bounce, blue * GlConstants.access.bounce, alpha)
            }

            drawTextureRectQuad(gl, oldX, oldY, oldX+width, oldY-height, abstractUglAlbString.charIndex, 0, 0, abstractUglAlbString.totalWidth, abstractUglAlbString.totalHeight, red, green, blue, alpha)
            return needToBeUpscaled
        }

        /**
         * Draws a textured rectangle centered at (x, y), rotated by rotation degrees, with texture
         * coordinates spanning srcX to srcX + srcWidth and srcY to srcY + srcHeight. It returns
         * before touching the matrix stack when either size is not positive.
         */
        fun drawTexturedQuad(gl: GL10, x: Float, y: Float, width: Float, height: Float, rotation: Float, textureId: Int, srcX: Float, srcY: Float, srcWidth: Float, srcHeight: Float, red: Float, green: Float, blue: Float, alpha: Float) {
            if (width <= 0 || height <= 0) {
                return // Invalid dimensions
            }

            // Translate origin to the center of the quad
            gl.glPushMatrix()
            gl.glTranslatef(x, y, 0f)

            // Apply rotation
            gl.glRotatef(-1 * rotation, 0f, 0f, 1f)

            // Define vertex coordinates
            var beginX = -width * 0.5f
            var beginY = -height * 0.5f
            var endX = width * 0.5f
            var endY = height * 0.5f

            // Same strip order as drawColorRect, but centered on the origin, so the rotation turns
            // the quad about its middle.
            val texVertices = getOrCreateVertexArray(8)
            texVertices[0] = beginX
            texVertices[1] = beginY
            texVertices[2] = endX
            texVertices[3] = beginY
            texVertices[4] = beginX
            texVertices[5] = endY
            texVertices[6] = endX
            texVertices[7] = endY

            // Define color
            val colors = getOrCreateColorArray(16)
            // All four vertices get the same color, premultiplied by alpha, through the color
            // array.
            colors[12] = red * alpha
            colors[8] = colors[12]
            colors[4] = colors[8]
            colors[0] = colors[4]
            colors[13] = green * alpha
            colors[9] = colors[13]
            colors[5] = colors[9]
            colors[1] = colors[5]
            colors[14] = blue * alpha
            colors[10] = colors[14]
            colors[6] = colors[10]
            colors[2] = colors[6]
            colors[15] = alpha
            colors[11] = colors[15]
            colors[7] = colors[11]
            colors[3] = colors[7]

            // Define texture coordinates
            val texCoords = getOrCreateTexCoordArray(8)
            // Vertices at the bottom take the coordinate at srcY + srcHeight. This flips the image
            // vertically, so the first bitmap row shows at the top.
            texCoords[0] = srcX / 1
            texCoords[1] = (srcY + srcHeight) / 1
            texCoords[2] = (srcX + srcWidth) / 1
            texCoords[3] = (srcY + srcHeight) / 1
            texCoords[4] = srcX / 1
            texCoords[5] = srcY / 1
            texCoords[6] = (srcX + srcWidth) / 1
            texCoords[7] = srcY / 1

            // Create buffers
            val texVertexBuffer = getOrCreateVertexBuffer(texVertices)
            val colorBuffer = getOrCreateColorBuffer(colors)
            val texCoordBuffer = getOrCreateTexCoordBuffer(texCoords)

            // Enable texture and draw quad
            gl.glEnable(GL10.GL_TEXTURE_2D)
            gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId)
            gl.glVertexPointer(2, GL10.GL_FLOAT, 0, texVertexBuffer)
            gl.glEnableClientState(GL10.GL_VERTEX_ARRAY)
            gl.glColorPointer(4, GL10.GL_FLOAT, 0, colorBuffer)
            gl.glEnableClientState(GL10.GL_COLOR_ARRAY)
            gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texCoordBuffer)
            gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY)
            gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4)
            // Only the texcoord array and texturing are turned off afterwards; the vertex and
            // color arrays stay enabled for whatever draws next.
            gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY)
            gl.glDisable(GL10.GL_TEXTURE_2D)

            // Restore the matrix
            gl.glPopMatrix()
        }

        fun drawTextureRegion(gl: GL10, x: Float, y: Float, width: Float, height: Float, rotation: Float, textureId: Int, textureRegion: TextureRegion, red: Float, green: Float, blue: Float, alpha: Float) {
            drawTexturedQuad(gl, x, y, width, height, rotation, textureId, textureRegion.u0, textureRegion.v0, textureRegion.u1, textureRegion.v1, red, green, blue, alpha)
        }

        /**
         * Centers a width × height rectangle on (x, y) and draws it with a texel crop through
         * drawTextureRectQuad.
         */
        fun drawTextureRect(gl: GL10, x: Float, y: Float, width: Float, height: Float, textureId: Int, srcX: Int, srcY: Int, srcWidth: Int, srcHeight: Int, red: Float, green: Float, blue: Float, alpha: Float) {
            val halfWidth = width / 2f
            val halfHeight = height / 2f
            drawTextureRectQuad(gl, x - halfWidth, y + halfHeight, x + halfWidth, y - halfHeight, textureId, srcX, srcY, srcWidth, srcHeight, red, green, blue, alpha)
        }

        /**
         * Draws a texel rectangle of the bound texture with the draw-texture extension. left and
         * bottom are window coordinates, and this path ignores the model-view and projection
         * matrices. It returns early unless right > left and top > bottom.
         */
        fun drawTextureRectQuad(gl: GL10, left: Float, top: Float, right: Float, bottom: Float, textureId: Int, srcX: Int, srcY: Int, srcWidth: Int, srcHeight: Int, red: Float, green: Float, blue: Float, alpha: Float) {
            val width = right - left
            val height = top - bottom

            if (width <= 0 || height <= 0) {
                return // Invalid dimensions
            }

            // Enable texture and set up texture environment
            gl.glEnable(GL10.GL_TEXTURE_2D)
            gl.glActiveTexture(GL10.GL_TEXTURE0)
            gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId)

            if (isUsingVertexArrays()) {
                gl.glDisableClientState(GL11.GL_COLOR_ARRAY)
            }

            // Premultiplied tint; with no color array active, this one color modulates the
            // texture.
            gl.glColor4f(red * alpha, green * alpha, blue * alpha, 1f * alpha)


            // The crop starts at the bottom row of the source area and has a negative height. For
            // example, srcY 0 and srcHeight 64 give the crop (srcX, 64, srcWidth, -64). This shows
            // the bitmap's first row at the top of the drawn rectangle.
            val cropRect = cropRectCache
            cropRect[0] = srcX
            cropRect[1] = srcY + srcHeight
            cropRect[2] = srcWidth
            cropRect[3] = -srcHeight
            (gl as GL11).glTexParameteriv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, cropRect, 0)
            (gl as GL11Ext).glDrawTexfOES(left, bottom, 0f, width, height)

            if (isUsingVertexArrays()) {
                val texCoords = getOrCreateTexCoordArray(8)
                texCoords[0] = srcX.toFloat()
                texCoords[1] = srcY.toFloat() + srcHeight
                texCoords[2] = srcX.toFloat() + srcWidth
                texCoords[3] = srcY.toFloat() + srcHeight
                texCoords[4] = srcX.toFloat()
                texCoords[5] = srcY.toFloat()
                texCoords[6] = srcX.toFloat() + srcWidth
                texCoords[7] = srcY.toFloat()

                val texCoordBuffer = getOrCreateTexCoordBuffer(texCoords)

                gl.glTexCoordPointer(2, GL11.GL_FLOAT, 0, texCoordBuffer)
                gl.glEnableClientState(GL10.GL_COLOR_ARRAY)
            }

            // Disable textures after drawing
            gl.glDisable(GL10.GL_TEXTURE_2D)
        }

        /**
         * Centered variant of drawTextureQuad: the region's texel rectangle is drawn as width ×
         * height around (x, y).
         */
        fun drawTextureRegionAt(gl: GL10, x: Float, y: Float, width: Float, height: Float, textureId: Int, textureRegion: TextureRegion, red: Float, green: Float, blue: Float, alpha: Float) {
            drawTextureRect(gl, x, y, width, height, textureId, textureRegion.x, textureRegion.y, textureRegion.width, textureRegion.height, red, green, blue, alpha)
        }

        /**
         * Draws atlas cell number centered on (x, y), cellWidth wide and cellHeight tall, in
         * window coordinates.
         */
        fun drawNumericDigit(gl: GL10, x: Float, y: Float, cellWidth: Float, cellHeight: Float, numericFont: NumericFont, number: Int, red: Float, green: Float, blue: Float, alpha: Float) {
            // The atlas is a 4×4 grid of square cells, each cellTexelSize texels wide. Cell n sits
            // at column n % 4 and row n / 4. For example, with a 256-texel atlas the cells are 64
            // texels, so digit 7 is cropped from (192, 64). number must be 0..15.
            val scrX = (number%4)*numericFont.cellTexelSize
            val scrY = (number/4)*numericFont.cellTexelSize;
            val halfWidth = cellWidth/2
            val halfHeight = cellHeight/2
            drawTextureRectQuad(gl, x-halfWidth, y+halfHeight, x+halfWidth, y-halfHeight, numericFont.atlas.textureId, scrX, scrY, numericFont.cellTexelSize, numericFont.cellTexelSize, red, green, blue, alpha)
        }

        /**
         * Renders one line of text into a new bitmap sized to fit it, using the shared paint and
         * canvas. The caller owns the returned bitmap.
         */
        private fun renderText(text: String, textSize: Float, typeface: Typeface?): Bitmap {
            paint.textSize = textSize
            paint.typeface = typeface

            val metrics = paint.fontMetrics
            val width = paint.measureText(text)
            val height = -metrics.top + metrics.bottom

            val padding = 10f

            // Adds 10 pixels of horizontal padding and one extra pixel each way, so antialiased
            // edges are not clipped. abs keeps the size positive.
            val bitmap = Bitmap.createBitmap(abs((width + padding).toInt()) + 1, abs(height.toInt()) + 1, Bitmap.Config.ARGB_8888)
            canvas.setBitmap(bitmap)
            // Draws at x 5, half the padding, with the baseline at -top, so the tallest ascent
            // starts at row 0.
            canvas.drawText(text, padding / 2, -metrics.top, paint)
            return bitmap
        }

        /**
         * Draws a non-negative float with decimalPlace fractional digits and optional three-digit
         * grouping, composed from atlas cells right to left like the integer drawer.
         */
        fun drawNumericFloat(gl: GL10, centerX: Float, centerY: Float, cellWidth: Float, cellHeight: Float, numericFont: NumericFont, floatValue: Float, decimalPlace: Int, tracking: Float, proportional: Boolean, align: NumberAlign, splitIntegralPart: Boolean, red: Float, green: Float, blue: Float, alpha: Float) {
            var floatValue = floatValue
            // Negative values are drawn as zero.
            if(floatValue < 0) floatValue = 0f

            val textureWidths = if(proportional) numericFont.glyphWidths else whiteColor
            val intPartLength = floatValue.toLong().toString().length
            var totalWidth = 0f
            // 1 when a decimal point is drawn
            val sign = if(decimalPlace > 0) 1 else 0;
            // Slot count is integer digits, fraction digits, one separator per full group of three
            // beyond the first, plus the point. For example, 1234.5 with decimalPlace 1 and
            // grouping gives 4 + 1 + 1 + 1 = 7.
            val numericPartSize = intPartLength + decimalPlace + (if(splitIntegralPart) (intPartLength-1)/3 else 0) + sign
            // Digits are taken from the value's decimal form scaled by 10^decimalPlace and are
            // truncated, not rounded. For example, 3.25 with decimalPlace 2 gives 325.0, and 0.7
            // with decimalPlace 1 gives 7.0 (not the 6.99... its binary value would give).
            var currentValue = if (floatValue.isFinite()) BigDecimal(floatValue.toString()).movePointRight(decimalPlace).toDouble() else floatValue.toDouble() * pow10(decimalPlace)
            val charWidth = cellWidth * (1 + tracking)
            val digits = getOrCreateIndexArray(numericPartSize)
            val widths = getOrCreateWidthArray(numericPartSize)

            // calculate numeric part digits
            for (i in 0 until numericPartSize) {
                // With decimalPlace > 0, slot decimalPlace holds the point, and the slots to its
                // right hold the fraction digits.
                if(i == decimalPlace && i != 0) {
                    widths[i] = charWidth * textureWidths[10]
                } else if(!splitIntegralPart || i <= decimalPlace+sign || (i-decimalPlace-sign) % 4 != 3) {
                    digits[i] = (currentValue % 10).toInt()
                    widths[i] = charWidth * textureWidths[digits[i]]
                    currentValue /= 10
                } else {
                    widths[i] = charWidth * textureWidths[11]
                }
                totalWidth += widths[i]
            }
            // change x coordinate for different alignments
            var curX: Float = centerX
            // Same right-edge placement as the other numeric drawers.
            when(align) {
                NumberAlign.CENTER -> curX += totalWidth/2
                NumberAlign.LEFT -> curX += totalWidth
                NumberAlign.RIGHT -> {}
            }
            // draw digits
            for (i in 0 until numericPartSize) {
                val width = widths[i]
                // These tests repeat the slot rules of the first loop, so each slot draws the
                // glyph whose width it was given.
                if(i == decimalPlace && i != 0)
                    drawNumericDecimal(gl, curX-width/2, centerY, cellWidth, cellHeight, numericFont, red, green, blue, alpha)
                else if(splitIntegralPart && i > decimalPlace+sign && (i-decimalPlace-sign) % 4 == 3)
                    drawNumericSeparator(gl, curX-width/2, centerY, cellWidth, cellHeight, numericFont, red, green, blue, alpha)
                else
                    drawNumericDigit(gl, curX-width/2, centerY, cellWidth, cellHeight, numericFont, digits[i], red, green, blue, alpha)
                curX -= width
            }
        }


        /**
         * Draws a non-negative integer from atlas cells, right to left, with an optional separator
         * after every three digits. Negative values are drawn as zero.
         */
        fun drawNumericInt(gl: GL10, centerX: Float, centerY: Float, cellWidth: Float, cellHeight: Float, numericFont: NumericFont, intValue: Int, tracking: Float, proportional: Boolean, align: NumberAlign, splitIntegralPart: Boolean, red: Float, green: Float, blue: Float, alpha: Float) {
            var intPart = if(intValue >= 0) intValue else 0;
            val textureWidths = if(proportional) numericFont.glyphWidths else whiteColor

            var totalWidth = 0f
            val intPartLength = intPart.toLong().toString().length
            // One separator per full group of three beyond the first. For example, 1234567 has 7
            // digits plus 2 separators, giving 9 slots.
            val numericPartSize = intPartLength + (if(splitIntegralPart) (intPartLength-1)/3 else 0)
            val numericPart = getOrCreateIndexArray(numericPartSize)
            val charWidth = cellWidth * (1 + tracking)
            val widths = getOrCreateWidthArray(numericPartSize)

            // calculate numeric part digits
            for (i in 0 until numericPartSize) {
                // Slots 3, 7, 11 and so on from the right are separators. For 1234567 the slots
                // read 7, 6, 5, separator, 4, 3, 2, separator, 1, which displays as 1,234,567.
                if(splitIntegralPart && i % 4 == 3) {
                    widths[i] = charWidth * textureWidths[11]
                } else {
                    numericPart[i] = intPart % 10
                    widths[i] = charWidth * textureWidths[numericPart[i]]
                    intPart /= 10
                }
                totalWidth += widths[i]
            }
            var curX: Float = centerX
            when(align) {
                NumberAlign.CENTER -> curX += totalWidth/2
                NumberAlign.LEFT -> curX += totalWidth
                NumberAlign.RIGHT -> {}
            }

            // draw digits
            for (i in 0 until numericPartSize) {
                val width = widths[i]
                if(splitIntegralPart && i % 4 == 3)
                    drawNumericSeparator(gl, curX-width/2, centerY, cellWidth, cellHeight, numericFont, red, green, blue, alpha)
                else
                    drawNumericDigit(gl, curX-width/2, centerY, cellWidth, cellHeight, numericFont, numericPart[i], red, green, blue, alpha)
                curX -= width
            }
        }



        /**
         * Draws atlas cell 12, at column 0 and row 3, which the timer and clock drawers use
         * between their fields.
         */
        fun drawNumericDot(gl: GL10, centerX: Float, centerY: Float, cellWidth: Float, cellHeight: Float, numericFont: NumericFont, red: Float, green: Float, blue: Float, alpha: Float) {
            val scrX = 0
            val scrY = 3 * numericFont.cellTexelSize
            val halfWidth = cellWidth/2
            val halfHeight = cellHeight/2
            drawTextureRectQuad(gl, centerX-halfWidth, centerY+halfHeight, centerX+halfWidth, centerY-halfHeight, numericFont.atlas.textureId, scrX, scrY, numericFont.cellTexelSize, numericFont.cellTexelSize, red, green, blue, alpha)
        }

        /**
         * Draws atlas cell 11, at column 3 and row 2, which is used between digit groups.
         */
        fun drawNumericSeparator(gl: GL10, centerX: Float, centerY: Float, cellWidth: Float, cellHeight: Float, numericFont: NumericFont, red: Float, green: Float, blue: Float, alpha: Float) {
            val scrX = 3*numericFont.cellTexelSize
            val scrY = 2*numericFont.cellTexelSize
            val halfWidth = cellWidth/2
            val halfHeight = cellHeight/2
            drawTextureRectQuad(gl, centerX-halfWidth, centerY+halfHeight, centerX+halfWidth, centerY-halfHeight, numericFont.atlas.textureId, scrX, scrY, numericFont.cellTexelSize, numericFont.cellTexelSize, red, green, blue, alpha)
        }

        /**
         * Draws atlas cell 10, at column 2 and row 2, which is used as the decimal point.
         */
        fun drawNumericDecimal(gl: GL10, centerX: Float, centerY: Float, cellWidth: Float, cellHeight: Float, numericFont: NumericFont, red: Float, green: Float, blue: Float, alpha: Float) {
            val scrX = 2*numericFont.cellTexelSize
            val scrY = 2*numericFont.cellTexelSize
            val halfWidth = cellWidth/2
            val halfHeight = cellHeight/2
            drawTextureRectQuad(gl, centerX-halfWidth, centerY+halfHeight, centerX+halfWidth, centerY-halfHeight, numericFont.atlas.textureId, scrX, scrY, numericFont.cellTexelSize, numericFont.cellTexelSize, red, green, blue, alpha)
        }

        /**
         * Returns a new square ARGB bitmap whose side is the next power of two of the larger
         * dimension, with the source copied unscaled into its top-left corner. For example, 300×40
         * becomes 512×512. The input is not recycled here.
         */
        fun makePowerOfTwoBitmap(nonPowerOfTwoBitmap: Bitmap): Bitmap {
            val width = nonPowerOfTwoBitmap.width
            val height = nonPowerOfTwoBitmap.height

            // The original bitmap keeps its size in the top-left corner of the new square bitmap
            srcRect.set(0, 0, width, height)
            dstRect.set(0, 0, width, height)

            // Both sides use the same size, so the texture is square even for wide, flat text.
            val size = nearestPowerOfTwo(if (width < height) height else width)
            val currentBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)

            // Draw the original bitmap onto the canvas
            canvas.setBitmap(currentBitmap);
            // The source and destination rectangles are equal, so the copy is pixel for pixel with
            // no scaling. The area outside it stays transparent.
            canvas.drawBitmap(nonPowerOfTwoBitmap, srcRect, dstRect, null)

            return currentBitmap
        }

        /**
         * Smallest power of two that is at least size. For example, 300 gives 512, and size 1 or
         * less gives 1. Sizes above 2048 are logged.
         */
        private fun nearestPowerOfTwo(size: Int): Int {
            var outSize = 1
            while (outSize < size) {
                outSize = outSize shl 1
            }
            if (outSize > 2048) {
                logInfo("nearestSquare outSize:$outSize")
            }
            return outSize
        }

        private fun logInfo(message: String) {
            LibsLog.log(LogPriority.INFO, "Ugl", message)
        }

        /**
         * Allocates a direct buffer in native byte order, 4 bytes per float, as GL client arrays
         * require. It is returned filled and rewound to position 0.
         */
        private fun toFloatBuffer(array: FloatArray): FloatBuffer {
            val buffer = ByteBuffer.allocateDirect(array.size * 4)
            buffer.order(ByteOrder.nativeOrder())
            val floatBuffer = buffer.asFloatBuffer()
            floatBuffer.put(array)
            floatBuffer.position(0)
            return floatBuffer
        }

        /**
         * 10 raised to pow by repeated multiplication; pow 0 or below gives 1.
         */
        private fun pow10(pow: Int): Double {
            var pw = 1.0
            var i = 0
            while (i < pow) {
                pw *= 10.0
                i++
            }
            return pw
        }



        /**
         * Renders wrapped text as a block: lines are broken at offsetX pixels, spaced by offsetY
         * line heights, and each line is aligned within the widest line. The caller owns the
         * returned bitmap.
         */
        private fun renderMultilineText(text: String, textSize: Float, typeface: Typeface?, language: LineBreakerBase, align: HorizontalAlign, offsetX: Float, offsetY: Float): Bitmap {
            paint.textSize = textSize
            paint.typeface = typeface

            val metrics = paint.fontMetrics
            val lineHeight = -metrics.top + metrics.bottom

            // Break text into lines
            val lines = language.breakLines(text, paint, offsetX)
            // Distance between baselines. A single line uses plain line height, so offsetY has no
            // effect on it.
            val lineFactor = if(lines.size > 1) lineHeight * offsetY else lineHeight

            // Calculate line widths and the maximum width
            var maxWidth = 0f
            val lineWidths: FloatArray = FloatArray(lines.size)

            for (i in lines.indices) {
                val lineWidth = paint.measureText(lines[i])
                lineWidths[i] = lineWidth
                if (lineWidth > maxWidth) {
                    maxWidth = lineWidth
                }
            }

            // When lines are packed closer than one line height, the last line still gets a full
            // line height so its descent fits. For example, 3 lines of height 20 at offsetY 0.8
            // give 2 × 16 + 20 = 52, and at offsetY 1.5 they give 3 × 30 = 90.
            val lineGap = if (offsetY < 1.0f) {lineFactor * (lines.size - 1) + lineHeight} else lineFactor * lines.size
            val bitmapHeight = lineGap.toInt()

            // As in renderText, 10 pixels of horizontal padding plus one extra pixel each way.
            val bitmap = Bitmap.createBitmap(abs((maxWidth + 10f).toInt()) + 1, abs(bitmapHeight) + 1, Bitmap.Config.ARGB_8888)
            canvas.setBitmap(bitmap)

            // Draw each line
            for (i in lines.indices) {
                // Lines start 5 pixels in, half the padding. CENTER and RIGHT shift them by part
                // or all of the gap between the line and the widest line.
                var x = 5f
                when (align) {
                    HorizontalAlign.CENTER -> x = 5f + (maxWidth - lineWidths[i]) / 2
                    HorizontalAlign.RIGHT -> x = 5f + maxWidth - lineWidths[i]
                    HorizontalAlign.LEFT -> {}
                }
                // Line i has its baseline i line-spacings below the first, which sits at -top, so
                // the first line's ascent starts at row 0.
                canvas.drawText(lines[i], x, -metrics.top + i * lineFactor, paint)
            }

            return bitmap
        }
    }
}
