/*
 * Maps a sequence lazily. Each iterator() call opens a fresh source iterator, and the transformer
 * runs once for each next(), only when an element is pulled.
 */
package util.sequences

internal class TransformingSequence<T, R>: Sequence<R> {
	private val source: Sequence<T>
	private val transformer: (T) -> R

	constructor(sequence: Sequence<T>, transformer: (T) -> R) {
		this.source = sequence
		this.transformer = transformer
}

	override fun iterator(): Iterator<R> {
		return object: Iterator<R> {
			private val sourceIterator: Iterator<T> = source.iterator()

			override fun hasNext(): Boolean {
				return sourceIterator.hasNext()
			}

			override fun next(): R {
				return transformer(sourceIterator.next())
			}
		}
	}
}
