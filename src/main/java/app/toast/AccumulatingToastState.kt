/*
 * Merges queued messages into one platform Toast on API 30 and newer. Each enqueue bumps a counter
 * and posts to the main handler, where the text is appended to a shared buffer, the previous toast
 * is cancelled and a new toast shows the whole buffer. A hide callback clears the buffer only if
 * no newer enqueue has happened since. Direct shows bypass the buffer, and all state lives in this
 * app-wide object.
 */
package app.toast

import android.content.Context
import android.os.Build
import android.widget.Toast
import androidx.annotation.RequiresApi
import app.deviceinfo.AppUtils

@RequiresApi(Build.VERSION_CODES.R)
object AccumulatingToast : ToastStrategy {
    private var currentToast: Toast? = null
    private var showCount: Int = 0
    private var accumulatedText: String = ""

    override fun enqueueText(context: Context, text: String) {
        postAccumulate(context, text, Toast.LENGTH_LONG)
    }

    override fun enqueueResource(context: Context, resId: Int) {
        context.getString(resId).let {
            postAccumulate(
                context,
                it,
                Toast.LENGTH_LONG
            )
        }
    }

    override fun showDirectText(context: Context, text: String) {
        showImmediate(context, text, Toast.LENGTH_LONG)
    }

    override fun cancel() {
        currentToast?.cancel()
    }

    private fun postAccumulate(context: Context, text: String, duration: Int) {
        // The id is captured at enqueue time. With two quick enqueues, ids 1 and 2, the first
        // toast is hidden when the second is shown; its callback sees 1 against 2 and keeps the
        // buffer, so the second toast reads "first\n\nsecond".
        ++showCount
        val showId = showCount
        AppUtils.getMainHandler()
                .post { buildAndShow(text, context, duration, showId) }
    }

    private fun buildAndShow(
            text: String,
            context: Context,
            duration: Int,
            showId: Int
    ) {
        val previous = if (accumulatedText.isNotEmpty()) "\n\n" else ""
        accumulatedText += "$previous$text"
        // No need for previous toast anymore as we display it again
        cancel()
        Toast.makeText(context, accumulatedText, duration)
                .apply {
                    // Toast.Callback needs API 30, which is why the object is marked RequiresApi
                    // R.
                    addCallback(object : Toast.Callback() {
                        override fun onToastHidden() {
                            super.onToastHidden()
                            if (showId == showCount) {
                                accumulatedText = ""
                            }
                        }
                    })
                    show()
                    currentToast = this
                }
    }

    /**
     * Shows on the calling thread without posting, leaves the buffer untouched and does not store
     * the new toast in currentToast.
     */
    private fun showImmediate(
            context: Context,
            text: String,
            duration: Int
    ) {
        cancel()
        Toast.makeText(context, text, duration).show()
    }
}
