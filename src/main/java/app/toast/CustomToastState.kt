/*
 * Applies the same merge-and-replace pattern as the API 30 strategy, using CustomToast for older
 * API levels. CustomToast offers no hide callback here, so its view is wrapped in a FrameLayout.
 * When the wrapper is detached from the window, the buffer is cleared if no newer enqueue arrived,
 * using the same counter check.
 */
package app.toast

import android.content.Context
import android.widget.FrameLayout
import android.widget.Toast
import app.customtoast.CustomToast
import app.deviceinfo.AppUtils

object CustomToastStrategy : ToastStrategy {
    private var currentCustomToast: CustomToast? = null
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
        currentCustomToast?.cancel()
    }

    private fun postAccumulate(context: Context, text: String, duration: Int) {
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
        val customToast =
            CustomToast.makeText(context, accumulatedText, duration)
        // Wraps the toast view to reset the accumulated text once it leaves the window
        object : FrameLayout(context) {
            // Putting the wrapper in place of the toast's view lets its detach event reach this
            // code; with no view to wrap, the buffer is cleared at once, so the next message
            // starts fresh.
            init {
                customToast.view?.let {
                    addView(it)
                    customToast.view = this
                } ?: run {
                    // Missing toast view
                    accumulatedText = ""
                }
            }

            // Detach follows the toast leaving the screen, whether it timed out or was cancelled;
            // an older toast's detach sees a newer showCount and leaves the buffer alone.
            override fun onDetachedFromWindow() {
                super.onDetachedFromWindow()
                if (showId == showCount) {
                    accumulatedText = ""
                }
            }
        }
        customToast.show()
        currentCustomToast = customToast
    }

    private fun showImmediate(
            context: Context,
            text: String,
            duration: Int
    ) {
        cancel()
        CustomToast.makeText(context, text, duration).show()
    }
}
