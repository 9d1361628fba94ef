/*
 * Each function maps t from 0 to d onto b to b + c with a curve that leaves that range: easeIn
 * first dips below b, easeOut overshoots b + c before settling, and easeInOut does both with a
 * larger constant.
 */
package easing

/**
 * Penner Back easing. Each function takes t (current time), b (start value), c (change in value)
 * and d (duration) and returns the eased value at t.
 */
object Back {
    private const val S = 1.70158f

    fun easeIn(t: Float, b: Float, c: Float, d: Float): Float {
        val p = t / d
        return c * p * p * ((S + 1f) * p - S) + b
    }

    fun easeOut(t: Float, b: Float, c: Float, d: Float): Float {
        val p = t / d - 1f
        return c * (p * p * ((S + 1f) * p + S) + 1f) + b
    }

    fun easeInOut(t: Float, b: Float, c: Float, d: Float): Float {
        val s = S * 1.525f
        var p = t / (d / 2f)
        if (p < 1f) return c / 2f * (p * p * ((s + 1f) * p - s)) + b
        p -= 2f
        return c / 2f * (p * p * ((s + 1f) * p + s) + 2f) + b
    }
}
