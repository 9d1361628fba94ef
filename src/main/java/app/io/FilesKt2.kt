/*
 * Writes or appends bytes and text to a file, opening a FileOutputStream for each call in append
 * or truncate mode. Text is encoded with the given charset, UTF-8 by default, and handed to the
 * byte writers, which close the stream through closeFinally.
 */
package app.io

import java.io.File
import java.io.FileOutputStream

fun File.appendBytes(array: ByteArray): Unit {
    val fileOutputStream = FileOutputStream(this, true)
    var cause : Throwable? = null
    try {
        fileOutputStream.write(array)
    } catch (t : Throwable) {
        // Kept so that closeFinally attaches a close failure to this exception rather than
        // replacing it.
        cause = t
        throw t
    } finally {
        closeFinally(fileOutputStream, cause)
    }
}

fun File.appendText (
    text : String, charset : java.nio.charset.Charset = Charsets.UTF_8) {
    val array = text.toByteArray(charset)
    this.appendBytes(array)
}

fun File.writeBytes(array : ByteArray) : Unit {
    val fileOutputStream = FileOutputStream(this)
    var cause : Throwable? = null
    try {
        fileOutputStream.write(array)
    } catch (t : Throwable) {
        cause = t
        throw t
    } finally {
        closeFinally(fileOutputStream, cause)
    }
}

fun File.writeText(text : String, charset : java.nio.charset.Charset = Charsets.UTF_8) {
    val array = text.toByteArray(charset)
    this.writeBytes(array)
}
