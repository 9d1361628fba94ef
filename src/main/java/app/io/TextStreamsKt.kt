/*
 * Copies a Reader into a Writer in buffer-sized chunks until read returns -1, and returns the
 * number of chars copied; readText collects the copy in a StringWriter.
 */
package app.io

import java.io.Reader
import java.io.StringWriter
import java.io.Writer

fun Reader.copyTo(out: Writer, bufferSize: Int = DEFAULT_BUFFER_SIZE): Long {
    var chars = 0L
    var charsRead: Int
    val buffer = CharArray(bufferSize)
    charsRead = this.read(buffer)
    while (charsRead >= 0) {
        out.write(buffer, 0, charsRead)
        chars += charsRead
        charsRead = this.read(buffer)
    }
    return chars
}

inline fun Reader.readText (): String {
    val sw = StringWriter()
    this.copyTo(sw)
    return sw.toString()
}
