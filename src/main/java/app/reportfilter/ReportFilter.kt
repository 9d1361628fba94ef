package app.reportfilter

import java.util.concurrent.ConcurrentHashMap

/**
 * A list of throwables that are not worth a crash report: a throwable matches when it, or one
 * of its causes, is of a listed class (by name, so classes missing on older systems can be
 * listed). Logging drops a report that any filter matches.
 */
abstract class ReportFilter(private val classNames: Set<String>) {

    private val answers: MutableMap<String, Boolean> = ConcurrentHashMap()

    fun matches(throwable: Throwable): Boolean {
        var current: Throwable? = throwable
        // The depth limit stops a cause chain that loops back on itself.
        var depth = 0
        while (current != null && depth < 16) {
            if (current.javaClass.name in classNames) return true
            current = current.cause
            depth++
        }
        return false
    }

    /**
     * Like [matches], but the answer is kept per chain of classes that [matches] reads, so a flush
     * of many cached reports of the same kind walks each cause chain once.
     */
    fun matchesCached(throwable: Throwable): Boolean {
        val key = generateSequence(throwable) { it.cause }.take(16).joinToString(">") { it.javaClass.name }
        return answers.getOrPut(key) { matches(throwable) }
    }
}
