/*
 * logError writes one ERROR line tagged "Tracker", holding the label and the throwable's toString,
 * then reports the throwable itself. recordError writes no log line and reports the throwable
 * wrapped in a FirebaseLog together with its message.
 */
package app.tracking

import app.analytics.Logging
import app.log.LogPriority
import com.talderix.FirebaseLog

/**
 * Sends the app's own errors to the crash log (Logging) with a label saying where
 * they came from.
 */
object Tracker {

    /**
     * A serious error (an uncaught exception, a broken purchase): the label is logged, and the
     * throwable is reported and also makes the next onStop report.
     */
    fun logError(label: String, throwable: Throwable) {
        Logging.logMessage(LogPriority.ERROR, "Tracker", "$label $throwable")
        Logging.reportException(throwable)
    }

    /**
     * An error the game recovers from: reported once, wrapped with its message.
     */
    fun recordError(message: String, throwable: Throwable) {
        Logging.logThrowable(FirebaseLog(message, throwable))
    }
}
