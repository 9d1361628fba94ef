/*
 * Sends user feedback to a support endpoint and, if needed, through a mail app. submit creates a
 * numeric inquiry id, attaches a debug dump and posts a JSON payload in the background. When the
 * user chose an email reply, submit also waits for a second, synchronous post that includes the
 * address. If that post does not answer exactly "200", sendViaEmail opens a mail app instead, with
 * the same id in the subject, using sendEmailIntent. Each call's duration is reported to
 * SlowCallLogger.
 */
package app.debuginfo

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import app.analytics.Logging
import app.analytics.SlowCallLogger
import app.core.AppInfo
import app.core.ToastHelper
import app.deviceinfo.AppUtils
import app.log.LogPriority
import app.web.HttpPostJson
import com.talderix.FirebaseLog
import com.talderix.FirebaseToken
import com.talderix.MyException
import com.talderix.firebase.FirebaseIdService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject
import com.talderix.easysudokuclassic.R.string as Strings
import java.util.Locale
import java.util.UUID

class Inquiry {
    companion object {
        /**
         * Returns true only when an email app was found and started without throwing. A missing
         * app or any exception is logged and gives false.
         */
        private fun sendEmailIntent(
            activity: Context,
            addresses: Array<String>,
            subject: String,
            text: String
        ): Boolean {
            var ok = false
            try {
                val intent = Intent(Intent.ACTION_SENDTO)
                intent.data = Uri.parse("mailto:") // only email apps should handle this
                intent.putExtra(Intent.EXTRA_EMAIL, addresses)
                intent.putExtra(Intent.EXTRA_SUBJECT, subject)
                intent.putExtra(Intent.EXTRA_TEXT, text)
                // The parameter is only a Context, which may not be an Activity, so starting an
                // activity from it needs a new task.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                // A null result means no installed app handles mailto, so the intent is not
                // started.
                if (intent.resolveActivity(activity.packageManager) == null) {
                    logInfo("composeEmail() intent.resolveActivity is null.")
                } else {
                    activity.startActivity(intent)
                    ok = true
                }
            } catch (e: Exception) {
                logInfo("composeEmail() " + AppUtils.stackTraceToString(e))
            }
            return ok
        }

        private fun logInfo(message: String) {
            Logging.logMessage(LogPriority.INFO, "Inquiry", message)
        }

        private fun logMessage(message: String) {
            Logging.logMessage(LogPriority.DEBUG, "Inquiry", message)
        }

        /**
         * Fallback path. It sends the report to the fixed support address through the user's mail
         * app, adding API level, manufacturer and device lines to the body.
         */
        private fun sendViaEmail(
            activity: Context,
            caller: String,
            uuid: String,
            contents0: String
        ) {
            var contents = contents0
            var result = false
            try {
                val addresses: Array<String> = arrayOf("support@support.example")
                // For example, with caller "menu" and uuid "000000012345", the subject becomes
                // "InquiryNo:" + appId + ".menu.000000012345".
                val subject: String =
                    "InquiryNo:" + AppInfo.appId() + "." + caller + "." + uuid
                contents =
                    contents0 + AppUtils.lineSeparator + AppUtils.lineSeparator +
                            "Build.API : " + Build.VERSION.SDK_INT + AppUtils.lineSeparator +
                            "Build.MANUFACTURER : " + Build.MANUFACTURER + AppUtils.lineSeparator +
                            "Build.DEVICE : " + Build.DEVICE + AppUtils.lineSeparator
                logMessage(subject)
                logMessage(contents)
                result = sendEmailIntent(activity, addresses, subject, contents)
            } catch (e: Exception) {
                logMessage("viaEmail() " + AppUtils.stackTraceToString(e))
            }
            // If building the body threw, contents is still contents0 here, so the log entry holds
            // the report without device lines.
            val token = FirebaseToken("send email intent End. $contents")
            logMessage(token.token)
            // Success is logged through the token. Failure shows a toast and logs an exception
            // containing the full body.
            if (result) {
                Logging.logThrowable(token)
            } else {
                ToastHelper.showResource(
                    activity,
                    Strings.mailer_error
                )
                Logging.logThrowable(MyException("email intent failure. (CouldN'T start mailer) : $contents"))
            }
        }

        /**
         * Runs on the caller's thread and, when emailCheck is set, waits there for the network
         * response. It returns false only when an email reply was requested, that post failed and
         * the mail-app fallback ran.
         */
        fun submit(
            activity: Activity,
            emailCheck: Boolean,
            emailAddress: String,
            caller: String,
            contentsAppend: String,
            feedback: String
        ): Boolean {
            val begin = System.nanoTime()
            // The UUID hash is zero-padded to 12 digits, so a hash of 12345 gives "000000012345".
            val uuid: String = String.format(Locale.US, "%012d", Math.abs(UUID.randomUUID().hashCode()))
            val debug = DebugReport.obtain(activity)
            // The feedback is quoted after the debug dump so it can be told apart from the
            // appended diagnostics.
            val codeMessage = contentsAppend + debug.dump()
            val contents = codeMessage + AppUtils.lineSeparator + "\"" + feedback + "\""
            // A missing messaging token is sent as an empty string.
            val token = FirebaseIdService.getToken(activity) ?: ""
            val message = "byEmail: $emailCheck Feedback: $contents"
            val firebaseToken0 = FirebaseToken(message)
            logMessage(message)
            logMessage(firebaseToken0.token)
            Logging.logThrowable(firebaseToken0)
            val finalToken: String = token
            // coroutine
            CoroutineScope(Dispatchers.IO).launch {
                // async request
                val json = JSONObject()
                try {
                    json.put("appID", AppInfo.appId())
                    json.put("callerCode", caller)
                    json.put("api", Build.VERSION.SDK_INT)
                    json.put("device", Build.MANUFACTURER + " : " + Build.DEVICE)
                    json.put("codeMessage", codeMessage)
                    json.put("feedback", feedback)
                    json.put("token", finalToken)
                    json.put("uuid", uuid)
                    json.put("byEmail", emailCheck)
                } catch (e: JSONException) {
                    Logging.logThrowable(e)
                }
                // Fire-and-forget post. Its result is only logged and never affects the return
                // value. The base origin comes from the system property support.origin when that
                // is set.
                val httpHandler = HttpPostJson(System.getProperty("support.origin", "https://www.support.example") + "/apps/module/feedback.php", json)
                try {
                    val response: String = httpHandler.response
                    if ("200" != response) {
                        Logging.logThrowable(FirebaseLog("response: $response / json: $json"))
                    }
                } catch (e: Exception) {
                    Logging.logThrowable(e)
                }
            }
            // response wait
            var ok = false
            // An email reply sends a second payload with byEmail forced to true and the address
            // added, and this post's result alone decides ok.
            if (emailCheck) {
                val json = JSONObject()
                try {
                    json.put("appID", AppInfo.appId())
                    json.put("callerCode", caller)
                    json.put("api", Build.VERSION.SDK_INT)
                    json.put("device", Build.MANUFACTURER + " : " + Build.DEVICE)
                    json.put("codeMessage", codeMessage)
                    json.put("feedback", feedback)
                    json.put("token", finalToken)
                    json.put("uuid", uuid)
                    json.put("byEmail", true)
                    json.put("emailAddress", emailAddress)
                } catch (e: JSONException) {
                    logMessage(message)
                    logMessage(firebaseToken0.token)
                    Logging.logThrowable(e)
                }
                val httpHandler = HttpPostJson(System.getProperty("support.origin", "https://www.support.example") + "/apps/module/feedback.php", json)
                try {
                    val response: String = httpHandler.response
                    // Only the exact body "200" counts as success. Any other text or an exception
                    // leaves ok false.
                    ok = ("200" == response)
                    if (!ok) {
                        logMessage(message)
                        logMessage(firebaseToken0.token)
                        Logging.logThrowable(FirebaseLog("response: $response / json: $json"))
                    }
                } catch (e: Exception) {
                    logMessage(message)
                    logMessage(firebaseToken0.token)
                    logMessage("json: $json")
                    Logging.logThrowable(e)
                }
            }
            val end = System.nanoTime()
            // Nanoseconds are converted to whole milliseconds, so 2,500,000,000 ns gives 2500 ms.
            val ms: Long = (end - begin) / 1000000L
            val slowText = "submit() END:" + ms + "ms"
            logInfo(slowText)
            SlowCallLogger.reportSlowCall(
                Inquiry::class.java, ms, slowText
            )
            // Without an email reply, ok stays false, but this branch is skipped and submit
            // returns true.
            if (!ok && emailCheck) {
                sendViaEmail(activity, caller, uuid, contents)
                return false
            }
            return true
        }
    }
}
