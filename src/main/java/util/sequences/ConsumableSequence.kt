/*
 * Lets only the first iterator() call through. getAndSet(null) clears the stored sequence
 * atomically, so even two concurrent callers cannot both obtain it.
 */
package util.sequences

import java.util.concurrent.atomic.AtomicReference

/**
 * Sequence that can be iterated only once.
 */
class ConsumableSequence<T>: Sequence<T> {
	private val sequenceRef: AtomicReference<Sequence<T>>

	constructor(sequence: Sequence<T>) {
		this.sequenceRef = AtomicReference(sequence)
	}

	override fun iterator(): Iterator<T> {
		val sequence: Sequence<T> = sequenceRef.getAndSet(null) ?:
		throw IllegalStateException("This sequence can be consumed only once.")
		return sequence.iterator()
	}
}
