/*
 * A closed step-1 range whose equality and hash treat all empty ranges alike; start and
 * endInclusive return first and last.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package ranges

class IntRange(first: Int, last: Int): IntProgression(first, last, 1), ClosedRange<Int> {
	override fun equals(other: Any?): Boolean =
			other is IntRange && if (isEmpty()) other.isEmpty() else (first == other.first && last == other.last)

	override fun hashCode(): Int {
		// 2..4 hashes to 2*31+4 = 66; empty ranges such as 1..0 all give -1.
		return if (isEmpty()) -1 else first * 31 + last
	}

	override fun isEmpty(): Boolean = first > last

	override fun toString(): String = "${first}..${last}"

	override val endInclusive get() = last

	override val start get() = first

	companion object {
    val empty get() = EMPTY
		private val EMPTY = IntRange(1, 0)
	}
}
