/*
 * Adds Iterable adaptation, lazy mapping via TransformingSequence, and eager collection into a
 * given collection or a new ArrayList. asIterable asks the sequence for a new iterator on each
 * loop, so a once-only sequence fails on the second pass.
 */
package util.sequences

import util.collections.CollectionUtils

fun <T> Sequence<T>.asIterable(): Iterable<T> = object : Iterable<T> {
	override fun iterator(): Iterator<T> = this@asIterable.iterator()
}

fun <T, R> Sequence<T>.map(transform: (T) -> R): Sequence<R> {
	return TransformingSequence(this, transform)
}

fun <T, C : MutableCollection<in T>> Sequence<T>.toCollection(destination: C): C {
	for (item in this) {
		destination.add(item)
	}
	return destination
}
fun <T> Sequence<T>.toList(): List<T> = CollectionUtils.toReadOnlyList(this.toArrayList())
fun <T> Sequence<T>.toArrayList(): MutableList<T> = toCollection(ArrayList<T>())
