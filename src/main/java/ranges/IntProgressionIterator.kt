/*
 * Yields first, first+step and so on, up to and including last.
 */
package ranges

import java.util.NoSuchElementException

internal class IntProgressionIterator(first: Int, last: Int,
																															private val step: Int): IntIterator() {
	private val last: Int = last

	private var hasNext: Boolean =
			if (step > 0) first <= last else first >= last

	private var next: Int = if (hasNext) first else this.last

	override fun hasNext(): Boolean {
		return hasNext
	}

	override fun nextInt(): Int {
		val value = next
		// Ends only on an exact hit of last, for example 1, 3, 5 for step 2 and last 5; a later
		// call throws.
		if (value == last) {
			if (!hasNext) {
				throw NoSuchElementException()
			}
			hasNext = false
		} else {
			next += step
		}
		return value
	}
}
