/*
 * Holds analytics events and user properties until init has run its block on the main thread, then
 * sends them to b_2, and later calls go straight to b_2. Each public call first tests enabled and
 * b_2.c(). When both hold, the call reports at once. Otherwise events are queued only while init
 * has not yet run, properties are always kept, and errors are dropped. Every exception is logged
 * through LibsLog and never reaches the caller.
 */
package app.analytics3

import a4.b_2
import android.content.Context
import android.os.Handler
import android.os.Looper
import app.log.LogPriority
import java.math.BigInteger
import java.nio.charset.Charset
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import logging.LibsLog

class Analytics {

    companion object {

        // Events and properties are held here until the analytics session has started.
        private val queuedEvents: MutableList<Pair<String, Map<String, String>>> = CopyOnWriteArrayList()

        /**
         * Keyed by group, so a second setProperty for the same group before the replay replaces
         * the first value.
         */
        private val pendingProperties: MutableMap<String, String> = ConcurrentHashMap()

        private var enabled = false

        /**
         * Set inside the block that init posts to the main thread; logEvent reads it from any
         * thread to decide whether queuing an event is still worthwhile.
         */
        @Volatile
        private var initDone = false


        /**
         * The lock only covers posting the block. The work runs later on the main looper, so init
         * returns before anything is sent, and each call posts a block of its own.
         */
        @Synchronized
        fun init(
            context: Context,
            apiKey: String,
            versionName: String,
            debugMode: Boolean,
            userId: String?
        ) {
            Handler(Looper.getMainLooper()).post {
                enabled = debugMode
                initDone = true
                // With debugMode false no event can ever be sent, so the events buffered so far
                // are discarded; pending properties stay in their map.
                if (!enabled) {
                    queuedEvents.clear()
                }
                if (enabled && !b_2.c()) {
                    val start = System.nanoTime()
                    try {

                        // The user id is only reported as a SHA-256 hash.
                        val uid = if (userId == null) {
                            "anonymous " + "null"
                        } else {
                            try {
                                val digest = MessageDigest.getInstance("SHA-256")
                                digest.reset()
                                digest.update(userId.toByteArray(Charset.forName("utf8")))
                                // SHA-256 yields 32 bytes, and BigInteger(1, …) reads them as a
                                // positive number. The %064x format pads the result to 64 hex
                                // digits, so a digest that starts with a zero byte still gives a
                                // full-length string.
                                String.format("%064x", BigInteger(1, digest.digest()))
                            } catch (ex: Exception) {
                                "anonymous " + ex
                            }
                        }

                        b_2.h(versionName)
                        b_2.g(uid)

                        b_2.a_2()
                                .c(true)
                                .b(true)
                                .a(context, apiKey)

                        // The replay runs only if every call above returned; an exception skips
                        // both pushes and leaves both buffers as they were.
                        pushLog()
                        pushProperties()

                    } catch (ex: Exception) {
                        LibsLog.logThrowable(ex)
                    }
                    // Integer division turns nanoseconds into whole milliseconds; for example,
                    // 45_300_000 ns is logged as 45ms.
                    logInfo("init: " + (System.nanoTime() - start) / 1000000 + "ms")
                }
            }
        }

        fun logEvent(event: String, params: Map<String, String>) {
            try {
                if (enabled && b_2.c()) {
                    b_2.d(event, params)
                } else if (!initDone) {
                    queuedEvents.add(Pair(event, params))
                }
            } catch (ex: Exception) {
                LibsLog.logThrowable(ex)
            }

        }

        fun logError(errorId: String, message: String, error: Throwable) {
            try {
                if (enabled && b_2.c()) {
                    b_2.e(errorId, message, error)
                }
            } catch (ex: Exception) {
                LibsLog.logThrowable(ex)
            }

        }

        fun setProperty(group: String, property: String) {
            try {
                if (enabled && b_2.c()) {
                    b_2.b_3.a(group, property)
                } else {
                    pendingProperties[group] = property
                }
            } catch (ex: Exception) {
                LibsLog.logThrowable(ex)
            }

        }

        private fun logInfo(s: String) {
            LibsLog.log(LogPriority.INFO, "LibsFlurry", s)
        }

        private fun pushLog() {
            try {
                logInfo("+++ pushLog " + queuedEvents.size + " START +++")
                // The loop walks a snapshot of the copy-on-write list. If b_2.d throws partway
                // through, the catch is reached before clear, so the whole queue stays.
                for ((first, second) in queuedEvents) {
                    b_2.d(first, second)
                    logInfo(first + second)
                }
                logInfo("+++ pushLog END +++")
                // Clear the list of events
                queuedEvents.clear()
            } catch (ex: Exception) {
                LibsLog.logThrowable(ex)
            }

        }

        private fun pushProperties() {
            for ((key, value) in pendingProperties) {
                b_2.b_3.a(key, value)
            }
            pendingProperties.clear()
        }
    }
}
