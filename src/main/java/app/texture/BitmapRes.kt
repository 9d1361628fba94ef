/*
 * Loads one image file, either PKM (ETC1-compressed) or any format BitmapFactory decodes, as an
 * OpenGL texture through a pluggable StreamLoader. getSize reads only the dimensions, load uploads
 * the image and stores the GL name in textureId, and unload deletes it. A textureId of 0 means
 * nothing is loaded, so load does nothing while a texture is loaded and unload does nothing while
 * none is. Each call opens its own stream and closes it in finally.
 */
package app.texture

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Point
import android.opengl.ETC1Util
import app.graphics.TextRenderer
import java.io.IOException
import java.io.InputStream
import javax.microedition.khronos.opengles.GL10
import logging.LibsLog

/**
 * OpenGL のテクスチャとして画像ファイルを読み込むクラス
 */
open class BitmapRes(
    private val loader: StreamLoader,
    /**
     * ファイル種類 (PKM か NORMAL)
     */
    private val fileType: FileType,
    val fileName: String
) {

    /**
     * ファイルを InputStream として開くためのインターフェイス
     */
    interface StreamLoader {

        @Throws(IOException::class)
        fun open(context: Context, fileName: String): InputStream

        companion object {
            /**
             * Shared loader instances; neither loader class has fields, so any number of BitmapRes
             * objects can use them.
             */
            val assetLoader: StreamLoader = AssetStreamLoader()
            val drawableLoader: StreamLoader = DrawableStreamLoader()
        }
    }

    enum class FileType {
        PKM, NORMAL
    }

    /**
     * Shared by every getSize call on this object; the init block sets inJustDecodeBounds, so
     * decoding fills only outWidth and outHeight without building a bitmap.
     */
    private val options = BitmapFactory.Options()
    var textureId = 0
        private set

    // Callers also read it in getter form (getTextureId()); the JVM name keeps clear of the
    // property's own getter.
    @JvmName("textureIdValue")
    fun getTextureId(): Int = textureId

    @Throws(IOException::class)
    fun getSize(context: Context): Point {
        var width = 0
        var height = 0
        var inputStream: InputStream? = null
        try {
            inputStream = loader.open(context, fileName)
            when (fileType) {
                FileType.NORMAL -> {
                    BitmapFactory.decodeStream(inputStream, null, options)
                    width = options.outWidth
                    height = options.outHeight
                }
                FileType.PKM -> {
                    // Unlike the NORMAL branch, this reads the whole compressed texture into
                    // memory just to learn its size.
                    val texture = ETC1Util.createTexture(inputStream)
                    width = texture.width
                    height = texture.height
                }
            }
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close()
                } catch (e: Exception) {
                    LibsLog.logThrowable(e)
                }
            }
        }
        return Point(width, height)
    }

    /**
     * テクスチャを解放する
     */
    fun unload(gl: GL10) {
        val id = textureId
        if (id == 0) {
            return
        }
        TextRenderer.deleteTexture(gl, id)
        textureId = 0
    }

    /**
     * 画像ファイルを読み込んで、テクスチャとしてロードする
     */
    fun load(context: Context, gl: GL10) {
        // Returning here keeps repeated calls from uploading a second texture while one is loaded.
        if (textureId != 0) {
            return
        }
        var inputStream: InputStream? = null
        try {
            inputStream = loader.open(context, fileName)
            // textureId is assigned only if the upload returns, so after a caught failure it stays
            // 0 and a later load tries again.
            textureId = when (fileType) {
                FileType.NORMAL -> {
                    val bitmap = BitmapFactory.decodeStream(inputStream)
                    TextRenderer.uploadBitmapTexture(gl, bitmap)
                }
                FileType.PKM -> TextRenderer.loadEtc1Texture(gl, inputStream)
            }
        } catch (e: IOException) {
            // These three exception types are wrapped with the file name and logged rather than
            // thrown; any other exception reaches the caller.
            LibsLog.logThrowable(IOException("BitmapRes.setTextureId FileName : $fileName", e))
        } catch (e: NullPointerException) {
            LibsLog.logThrowable(IOException("BitmapRes.setTextureId FileName : $fileName", e))
        } catch (e: IllegalArgumentException) {
            LibsLog.logThrowable(IOException("BitmapRes.setTextureId FileName : $fileName", e))
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close()
                } catch (e: Exception) {
                    LibsLog.logThrowable(e)
                }
            }
        }
    }

    init {
        options.inJustDecodeBounds = true
    }
}
