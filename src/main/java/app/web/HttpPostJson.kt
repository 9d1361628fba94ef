/*
 * Posts the JSON through HttpRequests.postJson on the IO dispatcher as the instance is built.
 * Reading response blocks the calling thread and, through the Deferred, rethrows the request's
 * exception on every read.
 */
package app.web

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.json.JSONObject

// Instance posts the JSON object when created; reading the response blocks until the request
// completes or fails. The response can be read any number of times, even after the request has completed.
class HttpPostJson(url: String, jsonObject: JSONObject) {

    private val deferred = CoroutineScope(Dispatchers.IO).async {
        HttpRequests.postJson(url, jsonObject)
    }

    // Waits until the response is received from the server.
    val response: String
        @Throws(InterruptedException::class)
        get() = runBlocking { deferred.await() }
}
