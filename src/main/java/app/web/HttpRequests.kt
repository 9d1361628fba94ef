package app.web

import android.graphics.Bitmap
import android.os.Build
import app.http.HttpFetcher as HttpsFetcher
import app.log.LogPriority
import app.net.HttpFetcher
import java.io.IOException
import logging.LibsLog
import org.json.JSONObject

// Performs HTTP requests: an https request falls back to http on old devices,
// an http request fails over to https.
class HttpRequests {

    companion object {

        private fun logWarn(s: String) {
            LibsLog.log(LogPriority.WARN, "Http", s)
        }

        @Throws(IOException::class)
        fun fetchBitmap(url: String): Bitmap {
            return if (url.startsWith("https://")) {
                try {
                    HttpsFetcher.fetchBitmap(url)
                } catch (e: Exception) {
                    // An SDK_INT of 8 or lower falls through to the http retry. From 9 upward, the
                    // https error is rethrown unchanged and no retry is made.
                    if (Build.VERSION.SDK_INT > 8) {
                        throw e
                    }
                    try {
                        val url2 = url.replace("https://", "http://")
                        logWarn(e.toString() + " <<Fallback>> " + url + " -> "  + url2)
                        HttpFetcher.downloadBitmap(url2)
                    } catch (ee: Exception) {
                        // The retry's error is the one thrown, and it carries the https failure so
                        // that failure is not lost.
                        ee.addSuppressed(e)
                        throw ee
                    }
                }
            } else {
                try {
                    HttpFetcher.downloadBitmap(url)
                } catch (e: Exception) {
                    try {
                        val url2 = url.replace("http://", "https://")
                        logWarn(e.toString() + " <<FailOver>> " + url + " -> "  + url2)
                        HttpsFetcher.fetchBitmap(url2)
                    } catch (ee: Exception) {
                        ee.addSuppressed(e)
                        throw ee
                    }
                }
            }
        }

        /**
         * Routes the same way as fetchBitmap but uses the text fetchers. Any exception it throws
         * becomes HttpGet's failure or HttpGetCallback's null.
         */
        fun fetchString(url: String): String {
            return if (url.startsWith("https://")) {
                try {
                    HttpsFetcher.fetchString(url)
                } catch (e: Exception) {
                    if (Build.VERSION.SDK_INT > 8) {
                        throw e
                    }
                    try {
                        val url2 = url.replace("https://", "http://")
                        logWarn(e.toString() + " <<Fallback>> " + url + " -> "  + url2)
                        HttpFetcher.fetchText(url2)
                    } catch (ee: Exception) {
                        ee.addSuppressed(e)
                        throw ee
                    }
                }
            } else {
                try {
                    HttpFetcher.fetchText(url)
                } catch (e: Exception) {
                    try {
                        val url2 = url.replace("http://", "https://")
                        // For a URL outside the https branch, this failover is tried whatever the
                        // SDK level is.
                        logWarn(e.toString() + " <<FailOver>> " + url + " -> "  + url2)
                        HttpsFetcher.fetchString(url2)
                    } catch (ee: Exception) {
                        ee.addSuppressed(e)
                        throw ee
                    }
                }
            }
        }

        /**
         * Routes the same way again. user and pass go unchanged to both attempts, so after a
         * failover they are sent to the https URL.
         */
        fun fetchWithCredentials(url: String, user: String, pass: String): String {
            return if (url.startsWith("https://")) {
                try {
                    HttpsFetcher.fetchStringWithAuth(url, user, pass)
                } catch (e: Exception) {
                    if (Build.VERSION.SDK_INT > 8) {
                        throw e
                    }
                    try {
                        val url2 = url.replace("https://", "http://")
                        logWarn(e.toString() + " <<Fallback>> " + url + " -> "  + url2)
                        HttpFetcher.fetchTextWithAuth(url2, user, pass)
                    } catch (ee: Exception) {
                        ee.addSuppressed(e)
                        throw ee
                    }
                }
            } else {
                try {
                    HttpFetcher.fetchTextWithAuth(url, user, pass)
                } catch (e: Exception) {
                    try {
                        val url2 = url.replace("http://", "https://")
                        logWarn(e.toString() + " <<FailOver>> " + url + " -> "  + url2)
                        HttpsFetcher.fetchStringWithAuth(url2, user, pass)
                    } catch (ee: Exception) {
                        ee.addSuppressed(e)
                        throw ee
                    }
                }
            }
        }

        /**
         * The same JSON object is passed to both attempts, so a failed first post is followed by a
         * second post of that body using the other scheme.
         */
        fun postJson(url: String, jsonObject: JSONObject): String {
            return if (url.startsWith("https://")) {
                try {
                    HttpsFetcher.postJson(url, jsonObject)
                } catch (e: Exception) {
                    if (Build.VERSION.SDK_INT > 8) {
                        throw e
                    }
                    try {
                        val url2 = url.replace("https://", "http://")
                        logWarn(e.toString() + " <<Fallback>> " + url + " -> "  + url2)
                        HttpFetcher.postJson(url2, jsonObject)
                    } catch (ee: Exception) {
                        ee.addSuppressed(e)
                        throw ee
                    }
                }
            } else {
                try {
                    HttpFetcher.postJson(url, jsonObject)
                } catch (e: Exception) {
                    try {
                        val url2 = url.replace("http://", "https://")
                        logWarn(e.toString() + " <<FailOver>> " + url + " -> "  + url2)
                        HttpsFetcher.postJson(url2, jsonObject)
                    } catch (ee: Exception) {
                        ee.addSuppressed(e)
                        throw ee
                    }
                }
            }
        }
    }
}
