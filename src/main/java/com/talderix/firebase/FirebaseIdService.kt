/*
 * Keeps the Firebase Cloud Messaging registration token in TokenPrefs and sets it as the
 * Crashlytics user ID. getToken reads the cached token; when none is stored it starts an
 * asynchronous fetch whose result reaches storeToken through onTokenTask. The first call therefore
 * returns null, and later calls see the stored token. onNewToken stores tokens the platform
 * pushes, using the context from Logging's info provider. Failures are logged and never thrown to
 * callers.
 */
package com.talderix.firebase

import android.content.Context
import app.analytics.Logging
import app.analytics.TokenPrefs
import app.log.LogPriority
import com.talderix.FirebaseLog
import com.talderix.FirebaseToken
import com.google.android.gms.tasks.Task
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessagingService

class FirebaseIdService : FirebaseMessagingService() {
    companion object {
        private var verboseLog = false

        /**
         * Completion handler for the token fetch. On failure it logs a warning, and the throwable
         * when one exists, and stores nothing; on success it stores the result.
         */
        private fun onTokenTask(context: Context, task: Task<String>) {
            if (!task.isSuccessful) {
                val errorMsg = StringBuilder().run {
                    append("Fetching FCM registration token failed ")
                    append(task.exception)
                    toString()
                }
                writeWarning(errorMsg)
                task.exception?.let { exception ->
                    Logging.logThrowable(FirebaseLog(errorMsg, exception))
                }
                return
            }

            // Get new FCM registration token
            val token = task.result
            storeToken(context, token)
        }

        private fun writeInfo(value: String) {
            Logging.logMessage(LogPriority.INFO, "FirebaseIdService", value)
        }

        private fun writeWarning(value: String) {
            Logging.logMessage(LogPriority.WARN, "FirebaseIdService", value)
        }

        /**
         * The context is null when Logging has no info provider; the token is then only set as the
         * Crashlytics user ID and is not saved.
         */
        private fun storeToken(context: Context?, token: String) {
            context?.let {
                TokenPrefs.obtain(it).setString(TokenPrefs.PrefKey.Token.name, token)
            }
            FirebaseCrashlytics.getInstance().setUserId(token)
        }

        /**
         * Each call made while no token is stored starts another fetch and adds another listener.
         * Exceptions thrown while the fetch is being started are logged, and null is returned.
         */
        fun getToken(context: Context): String? {
            val token = TokenPrefs.obtain(context).getString(TokenPrefs.PrefKey.Token.name, null)
            if (token == null) {
                try {
                    writeInfo("getTokenCache() token is null. -> call FirebaseMessaging.getInstance().getToken()")
                    FirebaseMessaging.getInstance().token.addOnCompleteListener {
                        onTokenTask(context, it)
                    }
                }catch (e: Exception) {
                    Logging.logThrowable(FirebaseLog(e.toString(), e))
                }
            }
            return token
        }
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        storeToken(Logging.getInfoProvider()?.getContext(), token)
        writeInfo("FirebaseIdService onNewToken token|$token")
        if (verboseLog) {
            Logging.logThrowable(FirebaseToken("onNewToken"))
        }
    }
}
