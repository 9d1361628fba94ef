/*
 * Launches other apps from any Context: a URL in a viewer, the store listing of an app, or a
 * plain-text ACTION_SEND carrying a link to this app. Each method sets FLAG_ACTIVITY_NEW_TASK,
 * which Android requires when starting an activity from a non-Activity context. Each method also
 * turns any exception, such as no installed app handling the intent, into a logged throwable and a
 * toast with its own error string.
 */
package app.core

import android.content.Context
import android.content.Intent
import android.net.Uri
import app.analytics.Logging
import com.talderix.easysudokuclassic.R.string as Strings

/**
 * [ExternalIntents]
 * * 他のアプリ起動や、外部WEBページを開く。
 */
class ExternalIntents {
    companion object {
        fun openUrl(context: Context, url: String) {
            try {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                context.startActivity(intent)
            } catch (e: Exception) {
                Logging.logThrowable(e)
                ToastHelper.showResource(context, Strings.openUrlError)
            }
        }

        /**
         * appId defaults to this app's package, and the address is the storeUrlPrefix resource
         * with the id appended. Returns true once startActivity returns without throwing and false
         * after the error toast, so callers can tell whether the store was opened.
         */
        fun openStoreListing(context: Context, appId: String = context.packageName): Boolean {
            return try {
                val marketUri = context.getString(Strings.storeUrlPrefix) + appId
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(marketUri))
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                context.startActivity(intent)
                true
            } catch (e: Exception) {
                Logging.logThrowable(e)
                ToastHelper.showResource(context, Strings.openStoreError)
                false
            }
        }

        fun shareApp(context: Context) {
            try {
                val shareIntent = Intent()
                shareIntent.action = Intent.ACTION_SEND
                shareIntent.type = "text/plain"
                // The shared text is the shareTextPrefix resource followed by this app's package
                // name; the intent is started directly, without createChooser.
                val packageUri = context.getString(Strings.shareTextPrefix) + context.packageName
                shareIntent.putExtra(Intent.EXTRA_TEXT, packageUri)
                shareIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                context.startActivity(shareIntent)
            } catch (e: Exception) {
                Logging.logThrowable(e)
                ToastHelper.showResource(context, Strings.shareError)
            }
        }
    }
}
