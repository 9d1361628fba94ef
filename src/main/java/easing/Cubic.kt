/*
 * Cube of the normalised time p = t/d: easeIn is c*p^3 + b, and easeOut mirrors it about the end.
 * easeInOut joins the two at d/2, where both halves give b + c/2.
 */
package easing

/**
 * Penner Cubic easing. Each function takes t (current time), b (start value), c (change in value)
 * and d (duration) and returns the eased value at t.
 */
object Cubic {
    fun easeIn(t: Float, b: Float, c: Float, d: Float): Float {
        val p = t / d
        return c * p * p * p + b
    }

    fun easeOut(t: Float, b: Float, c: Float, d: Float): Float {
        val p = t / d - 1f
        return c * (p * p * p + 1f) + b
    }

    fun easeInOut(t: Float, b: Float, c: Float, d: Float): Float {
        var p = t / (d / 2f)
        if (p < 1f) return c / 2f * p * p * p + b
        p -= 2f
        return c / 2f * (p * p * p + 2f) + b
    }
}
