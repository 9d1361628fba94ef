/*
 * Delegates each draw to the generator that random yields at that call.
 */
package util.random

import java.util.Random

/**
 * A PlatformRandom that draws every value from the Java generator [random] supplies.
 */
abstract class RandomSource : PlatformRandom() {
    abstract val random: Random

    override fun nextInt(): Int = random.nextInt()

    /**
     * bound must be positive, or java.util.Random throws.
     */
    override fun nextIntBounded(bound: Int): Int = random.nextInt(bound)
}
