/*
 * Wraps a platform Toast behind a private constructor, so instances come only from makeText; view
 * access, show and cancel pass straight through to the wrapped toast.
 */
package app.customtoast

import android.content.Context
import android.view.View
import android.view.WindowManager
import android.widget.Toast
import app.log.LogPriority
import logging.LibsLog

/**
 * A Toast whose view can be read and replaced (CustomToastStrategy wraps it to learn when it
 * leaves the window) and whose show never throws: on Android 7.1 a toast shown after its window
 * token has expired throws BadTokenException, which is only logged here.
 */
class CustomToast private constructor(private val toast: Toast) {

    /**
     * Null for a text toast on Android R and later, where the system draws the text itself.
     */
    @Suppress("DEPRECATION")
    var view: View?
        get() = toast.view
        set(value) {
            // Replacing the view uses the deprecated Toast.view setter, hence the suppression
            // above.
            toast.view = value
        }

    fun show() {
        try {
            toast.show()
        } catch (e: WindowManager.BadTokenException) {
            // Only BadTokenException is caught; any other exception from show still propagates.
            LibsLog.log(LogPriority.WARN, "CustomToast", "show() $e")
        }
    }

    fun cancel() {
        toast.cancel()
    }

    companion object {
        fun makeText(context: Context, text: CharSequence, duration: Int): CustomToast =
            CustomToast(Toast.makeText(context, text, duration))
    }
}
