/*
 * Forwards toast requests to a strategy chosen by API level. The platform-toast merging strategy
 * is used on Android 11 (R) and newer, and the CustomToast one below that. Both are singletons, so
 * every Toaster subclass shares one buffer.
 */
package app.toast

import android.content.Context
import android.os.Build
import androidx.annotation.StringRes

abstract class Toaster {
    private val strategy: ToastStrategy =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                AccumulatingToast
            } else CustomToastStrategy

    open fun showResource(context: Context, @StringRes resId: Int) {
        strategy.enqueueResource(context, resId)
    }

    open fun showText(context: Context, text: String) {
        strategy.enqueueText(context, text)
    }

    open fun showResourceDirect(context: Context, @StringRes resId: Int) {
        context.getString(resId).let { strategy.showDirectText(context, it) }
    }

    open fun cancel() {
        strategy.cancel()
    }
}
