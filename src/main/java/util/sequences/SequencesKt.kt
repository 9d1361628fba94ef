/*
 * A sequence made from an iterator reuses that one iterator, hence the once-only wrapping.
 */
package util.sequences

fun <T> Iterator<T>.asSequence(): Sequence<T> = Sequence {this}.constrainedOnce()

fun <T> Sequence<T>.constrainedOnce(): Sequence<T> = if (this is ConsumableSequence<*>) this else ConsumableSequence(this)
