/*
 * easeOut is four parabolic arcs over t/d, each ending exactly at b + c, since 2.75 squared is
 * 7.5625. easeIn mirrors it in time. easeInOut runs easeIn over the first half of d and easeOut
 * over the second, each at half the change.
 */
package easing

/**
 * Penner Bounce easing. Each function takes t (current time), b (start value), c (change in value)
 * and d (duration) and returns the eased value at t.
 */
object Bounce {
    fun easeIn(t: Float, b: Float, c: Float, d: Float): Float = c - easeOut(d - t, 0f, c, d) + b

    fun easeOut(t: Float, b: Float, c: Float, d: Float): Float {
        var p = t / d
        return if (p < 1f / 2.75f) {
            c * (7.5625f * p * p) + b
        } else if (p < 2f / 2.75f) {
            p -= 1.5f / 2.75f
            c * (7.5625f * p * p + .75f) + b
        } else if (p < 2.5f / 2.75f) {
            p -= 2.25f / 2.75f
            c * (7.5625f * p * p + .9375f) + b
        } else {
            p -= 2.625f / 2.75f
            c * (7.5625f * p * p + .984375f) + b
        }
    }

    fun easeInOut(t: Float, b: Float, c: Float, d: Float): Float =
        if (t < d / 2f) easeIn(t * 2f, 0f, c, d) * .5f + b
        else easeOut(t * 2f - d, 0f, c, d) * .5f + c * .5f + b
}
