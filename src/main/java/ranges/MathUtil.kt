/*
 * Integer and float helpers that keep no state.
 */
package ranges

import kotlin.math.min

/**
 * Small numeric helpers for frame counts and sizes.
 */
object MathUtil {
    /**
     * Rounds value to the nearest multiple of step, but never below one step: 12 gives 10, 13
     * gives 15, 2 gives 5. Callers divide and take remainders by the result, so it is never 0.
     */
    fun roundToStep(value: Int, step: Int): Int {
        // Adding half a step before the truncating division rounds to the nearest multiple: with
        // step 10, value 15 gives 20 and 14 gives 10.
        val rounded = (value + step / 2) / step * step
        // step must be above zero; zero makes the division throw.
        return if (rounded < step) step else rounded
    }

    /** The shorter of two sides. */
    fun minSide(width: Float, height: Float): Float = min(width, height)

    /** The fitted size when it is smaller than the wanted size, else the wanted size. */
    fun fit(fittedSize: Float, size: Float): Float = min(fittedSize, size)
}
