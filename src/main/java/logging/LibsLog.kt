package logging

import app.log.LogPriority

/**
 * Forwards log messages and throwables to the registered [LogListener], if any.
 */
class LibsLog {
    companion object {
        /**
         * Null until setListener is called; until then log and logThrowable do nothing.
         */
        private var listener: LogListener? = null
        fun log(logPriority: LogPriority, tag: String, message: String) {
            listener?.onLog(logPriority, tag, message)
        }

        fun logThrowable(throwable: Throwable) {
            listener?.onThrowable(throwable)
        }

        /**
         * Replaces any earlier listener, so only one receives messages at a time.
         */
        fun setListener(libsLogListener: LogListener) {
            listener = libsLogListener
        }
    }
}
