/*
 * Contract for toast backends: two queued entry points, one immediate show and cancellation.
 */
package app.toast

import android.content.Context
import androidx.annotation.StringRes

interface ToastStrategy {
    fun enqueueText(context: Context, text: String)
    fun enqueueResource(context: Context, @StringRes resId: Int)
    fun showDirectText(context: Context, text: String)
    fun cancel()
}
