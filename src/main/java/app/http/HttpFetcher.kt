/*
 * Wraps HttpsURLConnection for one-shot requests: downloading a bitmap, reading text with or
 * without Basic authentication, and posting JSON. Every method opens the connection, throws
 * IOException if the URL does not give an HTTPS connection, sets timeouts, turns off caching,
 * connects and throws IOException for any status other than 200. The body is read in full, then
 * the finally block closes the input stream and disconnects. No state is kept between calls, so
 * each call stands alone.
 */
package app.http

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.util.Base64
import java.io.DataOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject

/**
 * Simple class for HTTPS fetching.
 */
class HttpFetcher {
    companion object {
        @Throws(IOException::class)
        fun fetchBitmap(url: String): Bitmap {
            // A plain http URL gives a non-HTTPS connection, so the safe cast yields null and the
            // call fails before any network traffic.
            val connection: HttpsURLConnection = URL(url).openConnection() as? HttpsURLConnection
                ?: throw IOException("Cannot open connection.")
            try {
                // The timeouts are in milliseconds, 40 seconds here against 20 seconds in the text
                // methods.
                connection.readTimeout = 40000
                connection.connectTimeout = 40000
                connection.requestMethod = "GET"
                connection.doInput = true
                connection.useCaches = false
                // Redirects are not followed, so a 3xx answer reaches the status check below and
                // becomes an IOException.
                connection.instanceFollowRedirects = false

                connection.connect()
                if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                    throw IOException("HTTP error code: ${connection.responseCode}")
                }
                // decodeStream returns null when the bytes are not a decodable image, and that
                // null is turned into an IOException.
                return connection.inputStream.use { BitmapFactory.decodeStream(it) }
                    ?: throw IOException("Cannot open connection.")
            } finally {
                // Reading inputStream can throw after an error status or a failed connect, so
                // runCatching swallows that and disconnect still runs.
                runCatching { connection.inputStream?.close() }
                connection.disconnect()
            }
        }

        fun fetchString(url: String): String {
            val connection: HttpsURLConnection = URL(url).openConnection() as? HttpsURLConnection
                ?: throw IOException("Cannot open connection.")
            try {
                connection.readTimeout = 20000
                connection.connectTimeout = 20000
                connection.requestMethod = "GET"
                connection.doInput = true
                connection.useCaches = false

                connection.connect()
                if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                    throw IOException("HTTP error code: ${connection.responseCode}")
                }
                // readText decodes the whole body as UTF-8, which is the default charset of
                // bufferedReader.
                return connection.inputStream.bufferedReader().use { it.readText() }
            } finally {
                runCatching { connection.inputStream?.close() }
                connection.disconnect()
            }
        }

        fun fetchStringWithAuth(url: String, user: String, pass: String): String {
            val connection: HttpsURLConnection = URL(url).openConnection() as? HttpsURLConnection
                ?: throw IOException("Cannot open connection.")
            try {
                // The credentials are sent as Base64 of "user:pass", so "a:b" becomes "Basic
                // YTpi". NO_WRAP keeps the encoding free of line breaks, which a header value
                // cannot contain.
                connection.setRequestProperty(
                    "Authorization",
                    "Basic " + Base64.encodeToString(
                        "$user:$pass".toByteArray(),
                        Base64.NO_WRAP
                    )
                )
                connection.readTimeout = 20000
                connection.connectTimeout = 20000
                connection.requestMethod = "GET"
                connection.doInput = true
                connection.useCaches = false

                connection.connect()
                if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                    throw IOException("HTTP error code: ${connection.responseCode}")
                }
                return connection.inputStream.bufferedReader().use { it.readText() }
            } finally {
                runCatching { connection.inputStream?.close() }
                connection.disconnect()
            }
        }

        fun postJson(url: String, jsonObject: JSONObject): String {
            // The body is serialized before connecting because its byte count is needed for
            // fixed-length streaming.
            val bytes = jsonObject.toString().toByteArray()
            val connection: HttpsURLConnection = URL(url).openConnection() as? HttpsURLConnection
                ?: throw IOException("Cannot open connection.")
            try {
                connection.readTimeout = 20000
                connection.connectTimeout = 20000
                connection.requestMethod = "POST"
                connection.doInput = true
                connection.doOutput = true
                connection.useCaches = false
                // This sets Content-Length to the byte count, not the character count, and the
                // output stream then expects exactly that many bytes.
                connection.setFixedLengthStreamingMode(bytes.size)
                connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8")

                // Below KitKat the request asks for the connection to be closed rather than kept
                // alive.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    connection.setRequestProperty("Connection", "close")
                }

                connection.connect()
                // Closing the stream through use ends the request body before responseCode is
                // read.
                DataOutputStream(connection.outputStream).use { output ->
                    output.write(bytes)
                    output.flush()
                }

                if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                    throw IOException("HTTP error code: ${connection.responseCode}")
                }
                return connection.inputStream.bufferedReader().use { it.readText() }
            } finally {
                runCatching { connection.inputStream?.close() }
                connection.disconnect()
            }
        }
    }
}
