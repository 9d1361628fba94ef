/*
 * Powers of two of the normalised time, which never quite reach 0 or c. The checks at t == 0 and t
 * == d give the exact end values; easeIn at t = d already gives b + c, since 2^0 is 1.
 */
package easing

import kotlin.math.pow

/**
 * Penner Expo easing. Each function takes t (current time), b (start value), c (change in value)
 * and d (duration) and returns the eased value at t.
 */
object Expo {
    fun easeIn(t: Float, b: Float, c: Float, d: Float): Float =
        if (t == 0f) b else c * 2f.pow(10f * (t / d - 1f)) + b

    fun easeOut(t: Float, b: Float, c: Float, d: Float): Float =
        if (t == d) b + c else c * (-(2f.pow(-10f * t / d)) + 1f) + b

    fun easeInOut(t: Float, b: Float, c: Float, d: Float): Float {
        if (t == 0f) return b
        if (t == d) return b + c
        var p = t / (d / 2f)
        if (p < 1f) return c / 2f * 2f.pow(10f * (p - 1f)) + b
        p -= 1f
        return c / 2f * (-(2f.pow(-10f * p)) + 2f) + b
    }
}
