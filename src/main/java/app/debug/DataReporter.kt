/*
 * Collects debug lines in a file named analyze.txt under the app's private files directory and
 * later sends its contents, plus device details, through a plain-text share intent. Each public
 * call launches a coroutine on one shared single-thread dispatcher, so clearing, appending and
 * sending run one at a time in the order they were requested, and a send queued after appends sees
 * their text. File errors are printed and swallowed, never thrown to callers.
 */
package app.debug

import android.content.Context
import android.content.Intent
import android.os.Build
import com.google.ads.consent.ConsentInformation
import app.deviceinfo.AppUtils
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import java.util.concurrent.Executors

class DataReporter {
    companion object {
        // Single background thread so file writes run in order
        private val scope: CoroutineDispatcher = Executors.newSingleThreadExecutor().asCoroutineDispatcher()

        fun deleteFile(context: Context) {
            CoroutineScope(scope).launch {
                try {
                    // Writing an empty string with the last argument false, where gatherData
                    // passes true, is what makes this a clearing call rather than an append.
                    AppUtils.writeFile(context.filesDir, "analyze.txt", "", false);
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
        }

        fun gatherData(context: Context, debugString: String) {
            CoroutineScope(scope).launch {
                try {
                    // Each entry gets its own trailing newline so the sent text shows one entry
                    // per line.
                    AppUtils.writeFile(context.filesDir, "analyze.txt", "$debugString\n", true);
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }

        fun sendMail(context: Context) {
            CoroutineScope(scope).launch {
                // The whole message build, including startActivity, runs on the background thread.
                buildAndSendMail(context)
            }
        }

        private fun buildAndSendMail(context: Context) {
            var message = "Analyze Data\n"
            try {
                // If reading fails, the message still goes out with only the header and the device
                // details.
                message += AppUtils.readText(context.filesDir, "analyze.txt");
            } catch (e: Exception) {
                e.printStackTrace()
            }
            message +=
                "\n" +
                        Build.MANUFACTURER + " " +
                        Build.BRAND + " " +
                        Build.MODEL + " " +
                        Build.PRODUCT +
                        " API:" +
                        Build.VERSION.SDK_INT +
                        " API_Name:" +
                        Build.VERSION.CODENAME +
                        "Build.DEVICE:" + Build.DEVICE +
                        "App Ver.5.0.2056"
            message += "\n\nGDPR ConsentInformation testDevice : " + ConsentInformation.getInstance(context).isTestDevice()

            val mailIntent: Intent = Intent()
            // NEW_TASK is required because the context may not be an Activity, and Android refuses
            // to start an activity from a non-Activity context without it.
            mailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            mailIntent.setAction(Intent.ACTION_SEND)
            mailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            mailIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf("feedback@developer.example"));
            mailIntent.putExtra(Intent.EXTRA_SUBJECT, "analyze.txt")
            mailIntent.putExtra(Intent.EXTRA_TEXT, message)
            // With ACTION_SEND and no chooser, the system picks or asks for an app that accepts
            // plain-text shares.
            mailIntent.setType("text/plain")
            context.startActivity(mailIntent)
        }
    }
}
