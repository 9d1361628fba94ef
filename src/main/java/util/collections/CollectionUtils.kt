/*
 * Normalizes very short lists.
 */
package util.collections

/**
 * Helpers for the read-only lists that the sequence functions return.
 */
object CollectionUtils {
    /** An empty or one-element list becomes the compact immutable list; a longer one is returned as it is. */
    fun <T> toReadOnlyList(list: List<T>): List<T> = when (list.size) {
        0 -> emptyList()
        // This is a new list that stops following the argument; a longer list is returned as the
        // same object and keeps following it.
        1 -> listOf(list[0])
        else -> list
    }
}
