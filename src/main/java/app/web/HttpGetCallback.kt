/*
 * Runs HttpRequests.fetchString in a coroutine launched at construction. It hands the text, or
 * null after any exception, to the callback on an IO worker thread.
 */
package app.web

import app.log.LogPriority
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import logging.LibsLog

// Instance fetches the URL in the background and passes the response to the callback,
// or null if the request failed.
class HttpGetCallback(url: String, callback: (String?) -> Unit) {
    private val job: Job = CoroutineScope(Dispatchers.IO).launch {
        var data: String? = null
        try {
            data = HttpRequests.fetchString(url)
        } catch (e: Exception) {
            reportError(e.toString())
            LibsLog.logThrowable(e)
        }

        callback(data)
    }
    /**
     * This stops the request only if the coroutine has not started yet. fetchString has no
     * suspension point, so once it is running it completes and the callback still fires.
     */
    fun cancel() { job.cancel() }
    private fun reportError(that: String) { LibsLog.log(LogPriority.ERROR, "HttpGetCallback", that) }
}
