/*
 * Starts a GET on the IO dispatcher as soon as an instance is built, with or without credentials.
 * It keeps the Deferred so that callers can block for the text through response or through the
 * timed getResponse.
 */
package app.web

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

// Instance starts an HTTP request when created; reading the response blocks until the request
// completes or fails. The response can be read any number of times, even after the request has completed.
//
// Exceptions from HTTP are automatically propagated.
//
class HttpGet {

    constructor(url: String) {
        val requestScope = CoroutineScope(Dispatchers.IO)
        this.deferred = requestScope.async { HttpRequests.fetchString(url) }
    }

    constructor(url: String, user: String, pass: String) {
        val requestScope = CoroutineScope(Dispatchers.IO)
        this.deferred = requestScope.async  { HttpRequests.fetchWithCredentials(url, user, pass) }
    }

    /**
     * Each constructor assigns this field. The coroutine has no parent job, so nothing cancels it
     * when the instance is dropped.
     */
    private val deferred: Deferred<String>

    // Waits until the response is received from the server.
    val response: String
        @Throws(InterruptedException::class)
        get() = runBlocking  { deferred.await() }

    // Waits at most the given number of seconds for the response.
    @Throws(InterruptedException::class)
    fun getResponse(timeoutSeconds: Long): String = runBlocking  {
            // For example, 5 seconds gives 5000 ms, and a zero or negative value times out at
            // once. A timeout ends only this wait, so a later read can still get the result.
            val timeoutMillis: Long = timeoutSeconds * 1000
            withTimeout(timeoutMillis) {
                deferred.await()
            }
        }
}
