/*
 * Shows single CustomToast messages at long or short duration. Each is posted to the main handler
 * so callers on any thread can use it, and nothing is merged, tracked or cancelled.
 */
package app.toast

import android.content.Context
import android.widget.Toast
import app.customtoast.CustomToast
import app.deviceinfo.AppUtils

class Toasts {
    companion object {
        private fun postShow(context: Context, text: String, duration: Int) {
            AppUtils.getMainHandler().post { CustomToast.makeText(context, text, duration).show() }
        }

        fun showLong(context: Context, text: String) {
            postShow(context, text, Toast.LENGTH_LONG)
        }

        fun showShort(context: Context, text: String) {
            postShow(context, text, Toast.LENGTH_SHORT)
        }
    }
}
