package app.strictmode

import android.os.Build
import android.os.StrictMode
import android.os.strictmode.Violation
import app.deviceinfo.AppUtils
import app.log.LogPriority
import logging.LibsLog
import java.util.concurrent.Executors

/**
 * [StrictModePolicy] class helps set the policies of StrictMode.
 * It also adds listeners for dispatching violations on a separate thread instead of the UI thread.
 */
class StrictModePolicy {

    companion object {

        private fun logMessage(message: String) {
            LibsLog.log(LogPriority.VERBOSE, "StrictModeLog", message)
        }

        /**
         * @return an [StrictMode.OnThreadViolationListener] instance
         */
        private val threadViolationListener by lazy {
            // Built lazily, so one listener instance serves every thread policy.
            StrictMode.OnThreadViolationListener { violation ->
                logViolation(violation)
            }
        }

        /**
         * @return an [StrictMode.OnVmViolationListener] instance
         */
        private val vmViolationListener by lazy {
            StrictMode.OnVmViolationListener { violation ->
                logViolation(violation)
            }
        }

        /**
         * @return a single threaded executor's worker thread.
         * This thread dispatches violations to the thread and VM violation listeners.
         */
        private val workerThreadExecutor by lazy {
            // A single worker thread runs the listeners one at a time, in the order violations are
            // dispatched, and off the thread that hit them.
            Executors.newSingleThreadExecutor()
        }

        /**
         * Logs the Violation info.
         */
        private fun logViolation(violation: Violation) {
            // From P on, the whole violation is logged as a throwable. Otherwise its cause is
            // logged, or its message if there is no cause, and nothing is logged if both are null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                logMessage(
                    /* message = */
                    AppUtils.stackTraceToString(violation)
                )
            } else {
                violation.cause?.let {
                    logMessage(
                        /* message = */
                        AppUtils.stackTraceToString(it)
                    )
                } ?: violation.message?.let {
                    logMessage(
                        /* message = */
                        it
                    )
                }
            }
        }

        /**
         * Calls StrictMode.setThreadPolicy() and StrictMode.setVmPolicy()
         * to enable the needed policy.
         *
         * Supported starting from Android API [Build.VERSION_CODES.P]
         */
        fun applyPolicies() {
            val sdkInt = Build.VERSION.SDK_INT
            // penaltyListener needs API 28. Below that no policy is installed at all, and only the
            // running SDK level is logged.
            if (sdkInt >= Build.VERSION_CODES.P) {
                // penaltyLog and penaltyListener both apply, so each violation reaches the system
                // log and also LibsLog.
                StrictMode.setThreadPolicy(
                    /* policy = */
                    StrictMode.ThreadPolicy.Builder()
                        .detectCustomSlowCalls()
                        .detectDiskWrites()
                        .detectNetwork()
                        .detectResourceMismatches()
                        .penaltyLog()
                        .penaltyListener(workerThreadExecutor, threadViolationListener)
                        .build()
                )
                StrictMode.setVmPolicy(
                    /* policy = */
                    StrictMode.VmPolicy.Builder()
                        .detectActivityLeaks()
                        .detectCleartextNetwork()
                        .detectContentUriWithoutPermission()
                        .detectFileUriExposure()
                        .detectLeakedClosableObjects()
                        .detectLeakedRegistrationObjects()
                        .detectLeakedSqlLiteObjects()
                        .penaltyLog()
                        .penaltyListener(workerThreadExecutor, vmViolationListener)
                        .build()
                )
            } else {
                logMessage(
                    /* message = */
                    "only Build.VERSION.SDK_INT >= Build.VERSION_CODES.P(28) " + sdkInt
                )
            }
        }
    }
}
