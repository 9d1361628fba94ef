/*
 * Wraps HttpURLConnection in static helpers that connect, read the body only on status 200 and
 * turn any other status, even another 2xx, into an IOException carrying the code. downloadBitmap
 * decodes the body into a Bitmap, the two fetch helpers return it as text with one adding Basic
 * authorization, and postJson first sends a JSON object. Each helper disconnects in finally, on
 * success or failure.
 */
package app.net

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.util.Base64
import java.io.DataOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

class HttpFetcher {

    companion object {
        @Throws(IOException::class)
        fun downloadBitmap(address: String): Bitmap {
            // Declared outside try so finally can reach it; if URL parsing or openConnection
            // throws, it stays null and the safe call skips disconnect.
            var urlConnection: HttpURLConnection? = null
            try {
                val url = URL(address)
                urlConnection = url.openConnection() as HttpURLConnection

                // Timeouts are in milliseconds, so 40000 allows 40 seconds for connecting and for
                // each read, twice the 20000 used by the text helpers.
                urlConnection.readTimeout = 40000
                urlConnection.connectTimeout = 40000
                urlConnection.requestMethod = "GET"
                // With redirects off, a 301 or 302 is not followed and ends in the IOException
                // branch with that code.
                urlConnection.instanceFollowRedirects = false
                urlConnection.connect()

                val responseCode = urlConnection.responseCode
                return when (responseCode) {
                    HttpURLConnection.HTTP_OK -> {
                        val stream = urlConnection.inputStream
                        stream.use { inputStream ->
                            BitmapFactory.decodeStream(inputStream)
                        }
                    }
                    else -> throw IOException("Response code: $responseCode")
                }
            } finally {
                urlConnection?.disconnect()
            }
        }

        fun fetchText(uri: String): String {
            var urlConnection: HttpURLConnection? = null
            try {
                val url = URL(uri)
                urlConnection = url.openConnection() as HttpURLConnection
                urlConnection.readTimeout = 20000
                urlConnection.connectTimeout = 20000
                urlConnection.requestMethod = "GET"
                urlConnection.doInput = true
                urlConnection.connect()

                val responseCode = urlConnection.responseCode
                return when (responseCode) {
                    HttpURLConnection.HTTP_OK -> {
                        val stream = urlConnection.inputStream
                        // readText loads the whole body into memory as one string, decoded as
                        // UTF-8 by Kotlin's bufferedReader default.
                        stream.bufferedReader().use { reader ->
                            reader.readText()
                        }
                    }
                    else -> throw IOException("Response code: $responseCode")
                }
            } finally {
                urlConnection?.disconnect()
            }
        }

        fun fetchTextWithAuth(uri: String, user: String, pass: String): String {
            var urlConnection: HttpURLConnection? = null
            try {
                val url = URL(uri)
                urlConnection = url.openConnection() as HttpURLConnection

                // For user "a" and pass "b" the bytes of "a:b" encode to "YTpi", giving the header
                // "Basic YTpi"; NO_WRAP keeps a trailing line break out of the header value.
                val auth = "$user:$pass".toByteArray()
                val authEncoded = "Basic " + Base64.encodeToString(auth, Base64.NO_WRAP)
                urlConnection.setRequestProperty("Authorization", authEncoded)

                urlConnection.readTimeout = 20000
                urlConnection.connectTimeout = 20000
                urlConnection.requestMethod = "GET"
                urlConnection.doInput = true
                urlConnection.connect()

                val responseCode = urlConnection.responseCode
                return when (responseCode) {
                    HttpURLConnection.HTTP_OK -> {
                        val stream = urlConnection.inputStream
                        stream.bufferedReader().use { reader ->
                            reader.readText()
                        }
                    }
                    else -> throw IOException("Response code: $responseCode")
                }
            } finally {
                urlConnection?.disconnect()
            }
        }

        fun postJson(url: String, jsonObject: JSONObject): String {
            // Serialized before connecting because fixed-length mode needs the byte count;
            // toByteArray uses UTF-8, so a non-ASCII character counts as several bytes.
            val body = jsonObject.toString().toByteArray()
            var urlConnection: HttpURLConnection? = null
            try {
                val server = URL(url)
                urlConnection = server.openConnection() as HttpURLConnection
                urlConnection.readTimeout = 20000
                urlConnection.connectTimeout = 20000
                urlConnection.requestMethod = "POST"
                urlConnection.doInput = true
                urlConnection.doOutput = true
                // Must be set before connect, and exactly body.size bytes must then be written to
                // the output stream.
                urlConnection.setFixedLengthStreamingMode(body.size)
                urlConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
                // Only on API levels below 19 does the request ask the server to close the
                // connection after the response.
                if (Build.VERSION.SDK_INT < 19) {
                    urlConnection.setRequestProperty("Connection", "close")
                }
                urlConnection.connect()

                DataOutputStream(urlConnection.outputStream).use { wr ->
                    wr.write(body)
                    wr.flush()
                }

                val responseCode = urlConnection.responseCode
                return when (responseCode) {
                    HttpURLConnection.HTTP_OK -> {
                        urlConnection.inputStream.bufferedReader().use {
                            it.readText()
                        }
                    }
                    else -> throw IOException("Response code: $responseCode")
                }
            } finally {
                urlConnection?.disconnect()
            }
        }
    }

}
