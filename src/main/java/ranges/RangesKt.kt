/*
 * Helpers for half-open and descending ranges, plus min, max and clamp on numbers.
 */
package ranges

public infix fun Int.until(to: Int): IntRange {
  // Here to - 1 would wrap to Int.MAX_VALUE, so an empty range is returned instead; 0 until 3
  // gives 0..2.
  if (to <= Int.MIN_VALUE) return IntRange.empty
  return IntRange(this, to - 1)
}

internal infix fun Int.downTo(to: Int): IntProgression {
  return IntProgression.fromClosedRange(this, to, -1)
}

/**
 * On equal values each max and min returns the receiver.
 */
public fun Float.max(b: Float): Float = if (this < b) b else this
public fun Int.max(b: Int): Int = if (this >= b) this else b
public fun Long.max(b: Long): Long = if (this >= b) this else b

public fun Float.min(b: Float): Float = if (this > b) b else this
public fun Int.min(b: Int): Int = if (this <= b) this else b
public fun Long.min(b: Long): Long = if (this <= b) this else b

public fun Int.coerceIn(min: Int, max: Int): Int {
	// For example, 12.coerceIn(0, 9) returns 9.
	if (min > max) throw IllegalArgumentException("Cannot coerce value to an empty range: maximum $max is less than minimum $min.")
	return when {
		this < min -> min
		this > max -> max
		else -> this
	}
}
