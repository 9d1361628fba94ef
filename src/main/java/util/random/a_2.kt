/*
 * A Kotlin Random over a Java generator.
 */
package util.random

import java.util.Random

/**
 * A Kotlin random that takes its bits from the Java generator that [d] supplies.
 */
abstract class a_2 : kotlin.random.Random() {
    abstract fun d(): Random

    /**
     * Keeps the top bitCount bits, so 3 gives a value in 0..7; the mask makes bitCount 0 give 0,
     * since a shift by 32 wraps to 0.
     */
    override fun nextBits(bitCount: Int): Int = (d().nextInt() ushr (32 - bitCount)) and (-bitCount shr 31)

    override fun nextInt(): Int = d().nextInt()
}
