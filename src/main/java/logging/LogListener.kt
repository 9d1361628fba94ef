/*
 * Callback receiving log messages and throwables, each through its own method.
 */
package logging

import app.log.LogPriority

interface LogListener {
    fun onThrowable(throwable: Throwable)
    fun onLog(logPriority: LogPriority, tag: String, message: String)
}
