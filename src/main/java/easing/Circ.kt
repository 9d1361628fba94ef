/*
 * The curves follow a quarter circle of p = t/d, and easeInOut joins two quarters at d/2. Outside
 * t from 0 to d the argument of sqrt can turn negative and the result NaN.
 */
package easing

import kotlin.math.sqrt

/**
 * Penner Circ easing. Each function takes t (current time), b (start value), c (change in value)
 * and d (duration) and returns the eased value at t.
 */
object Circ {
    fun easeIn(t: Float, b: Float, c: Float, d: Float): Float {
        val p = t / d
        return -c * (sqrt(1f - p * p) - 1f) + b
    }

    fun easeOut(t: Float, b: Float, c: Float, d: Float): Float {
        val p = t / d - 1f
        return c * sqrt(1f - p * p) + b
    }

    fun easeInOut(t: Float, b: Float, c: Float, d: Float): Float {
        var p = t / (d / 2f)
        if (p < 1f) return -c / 2f * (sqrt(1f - p * p) - 1f) + b
        p -= 2f
        return c / 2f * (sqrt(1f - p * p) + 1f) + b
    }
}
