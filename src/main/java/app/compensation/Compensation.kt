/*
 * Runs one background check that gates compensation on the remote config and this device's token,
 * asks the compensation server and, for a positive amount, posts the notice to the main thread.
 * The server's answer is stored only through recordGiven, after the notice. The same answer is
 * then skipped on later checks, while a different answer from the server is shown again.
 */
package app.compensation

import android.content.Context
import app.analytics.Logging
import app.config.AppConfig
import app.core.App
import app.core.SettingsStore
import app.deviceinfo.AppUtils
import app.log.LogPriority
import app.web.HttpGet
import com.talderix.firebase.FirebaseIdService
import com.talderix.easysudokuclassic.BuildConfig
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Crash compensation: when the remote config turns it on (CrashCompensationAble) and names this
 * device's Firebase token in its comma-separated CrashCompensationToken list, the compensation
 * server (the config's crashCompensationUrl followed by the token) is asked what this device is
 * given, and the notice is shown with it.
 */
class Compensation {

    /**
     * What the notice shows: the amount given and its text (null: the default text).
     */
    class Contents(val amount: Int, val label: String?)

    companion object {
        /**
         * Checks in the background. The server answers a JSON object {"amount": n, "label": "..."};
         * a positive amount is handed to [show] on the main thread. Nothing is shown when this
         * device is not named, the amount is 0 or the request fails (the failure is logged).
         */
        fun check(context: Context, show: (Contents) -> Unit): Job =
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    // Without a token nothing is checked.
                    val token = FirebaseIdService.getToken(context) ?: return@launch
                    val config = AppConfig.getInstance(context)
                    // The config may not be fetched yet at start: fetch it (or keep its 12-hour cache) first.
                    val fetched = CompletableDeferred<Unit>()
                    // The callback ignores the fetch outcome, so a failed fetch still goes on with
                    // whatever values the config already holds.
                    config.fetch(context, if (BuildConfig.DEBUG) 0 else 43200) { _, _ -> fetched.complete(Unit) }
                    fetched.await()
                    if (!config.getBoolean(AppConfig.crashCompensationAbleKey)) return@launch
                    // Entries are trimmed and compared exactly: the list "a, b" names the token
                    // "b".
                    val named = config.getString(AppConfig.crashCompensationTokenKey).split(",")
                        .any { it.trim() == token }
                    if (!named) return@launch
                    val url = App.getInstance().diContainer.crashCompensationUrl + token
                    val answer = HttpGet(url).getResponse(40)
                    // The compensation already given (the same answer) is neither shown nor given again.
                    if (answer == SettingsStore.obtain(context).getString(GIVEN_KEY, null)) return@launch
                    val contents = parse(answer) ?: return@launch
                    logInfo("compensation amount:${contents.amount}")
                    // Shown is set on the main thread right before the notice, so recordGiven
                    // called from it stores this answer.
                    AppUtils.getMainHandler().post { shown = answer; show(contents) }
                } catch (e: Exception) {
                    // Network, JSON and config errors all end here: logged, and no notice.
                    Logging.logThrowable(e)
                }
            }

        /** The server's answer whose notice is up, recorded by [recordGiven] once the notice gives it. */
        @Volatile
        private var shown: String? = null

        private const val GIVEN_KEY = "PrK1_K"

        fun recordGiven(context: Context) = SettingsStore.obtain(context).setString(GIVEN_KEY, shown)

        private fun parse(response: String): Contents? {
            val json = JSONObject(response)
            // Example: {"amount": 100} gives Contents(100, null); a missing or zero amount gives
            // null.
            val amount = json.optInt("amount", 0)
            if (amount <= 0) return null
            // A JSON null label counts as absent rather than the text "null".
            val label = if (json.isNull("label")) null else json.optString("label")
            return Contents(amount, label)
        }

        private fun logInfo(message: String) =
            Logging.logMessage(LogPriority.INFO, "Compensation", message)
    }
}
