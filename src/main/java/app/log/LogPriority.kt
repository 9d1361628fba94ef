/*
 * Enumerates six log levels, each holding a private numeric priority from 2 for VERBOSE to 7 for
 * ASSERT; every constant implements log by returning Unit, discarding tag and message.
 */
package app.log

enum class LogPriority(private val priority: Int) {
    ASSERT(7) {
        override fun log(tag: String, message: String) = Unit
    },
    DEBUG(3) {
        override fun log(tag: String, message: String) = Unit
    },
    ERROR(6) {
        override fun log(tag: String, message: String) = Unit
    },
    INFO(4) {
        override fun log(tag: String, message: String) = Unit
    },
    VERBOSE(2) {
        override fun log(tag: String, message: String) = Unit
    },
    WARN(5) {
        override fun log(tag: String, message: String) = Unit
    };

    abstract fun log(tag: String, message: String)
}
