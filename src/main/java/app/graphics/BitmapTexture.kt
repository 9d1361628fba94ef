package app.graphics

import android.graphics.Bitmap
import app.log.LogPriority
import logging.LibsLog
import java.util.concurrent.atomic.AtomicBoolean
import javax.microedition.khronos.opengles.GL10

/**
 * Holds a bitmap read from a supplier and uploads it as a GL texture on the next
 * [upload] call; [reset] reads the bitmap again and schedules another upload.
 */
class BitmapTexture(
    readBitmap: () -> Bitmap,
    width: Int,
    height: Int
) {
    /** The width given to the constructor, or the bitmap's width when a size of 0 was given. */
    var width = 0; private set

    /** The height given to the constructor, or the bitmap's height when a size of 0 was given. */
    var height = 0; private set

    /** Whether the bitmap has been read. */
    var isReady = false; private set

    private var reusable = true

    private val bitmapSupplier = readBitmap
    private var bitmap: Bitmap? = null
    private var textureId = 0

    private val needsUpload = AtomicBoolean(true)

    init {
        loadBitmap(bitmapSupplier, width, height)
    }

    /**
     * GL texture name for binding; `0` until [upload] has uploaded the bitmap.
     */
    fun getTextureId(): Int = textureId

    /**
     * Only exact halving down to 2 counts: 8 -> 4 -> 2 is true, 6 -> 3 is false, and 1 is false.
     */
    private fun isPowerOfTwo(value: Int): Boolean {
        return value / 2f == 1f || ((value % 2) != 1) && isPowerOfTwo(value / 2)
    }

    private fun logWarning(message: String) {
        LibsLog.log(LogPriority.WARN, "UglBitmap", message)
    }

    private fun loadBitmap(readBitmap: () -> Bitmap, w: Int, h: Int) {
        isReady = false
        var bitmap = readBitmap()
        // The size is taken from the bitmap as read, before any power-of-two conversion, so width
        // and height never report the padded size.
        if (w == 0 || h == 0) {
            width = bitmap.width
            height = bitmap.height
        } else {
            width = w
            height = h
        }
        if (bitmap.width != bitmap.height || !isPowerOfTwo(bitmap.width)) {
            logWarning("bitmap size is NOT suitable. ${bitmap.width}*${bitmap.height}")
            val converted = TextRenderer.drawer.makePowerOfTwoBitmap(bitmap)
            // The source bitmap is recycled once the converted copy replaces it.
            bitmap.recycle()
            bitmap = converted
        }
        // Shares the lock with upload so the GL thread never sees a half-swapped bitmap.
        synchronized(this) {
            this.bitmap = bitmap
            // Set only after the bitmap is stored, so the next upload finds it.
            needsUpload.set(true)
        }
        isReady = true
    }

    /**
     * Re-reads the bitmap from the source and schedules GPU upload again.
     */
    fun reset() {
        // If the supplier throws, the failure is only logged and isReady stays false.
        try {
            loadBitmap(bitmapSupplier, width, height)
        } catch (e: Exception) {
            logWarning("reset $e")
        }
    }

    fun upload(gl: GL10) {
        // getAndSet lets exactly one upload act per load.
        if (!needsUpload.getAndSet(false)) return
        val drawer = TextRenderer.drawer
        drawer.deleteTexture(gl, textureId)
        textureId = 0
        synchronized(this) {
            bitmap?.let {
                // A recycled bitmap is skipped and textureId stays 0.
                if (!it.isRecycled) textureId = drawer.uploadBitmapTexture(gl, it)
                // The bitmap is dropped after upload, so a new texture needs reset to read it
                // again.
                bitmap = null
            }
            needsUpload.set(false)
        }
    }
}
