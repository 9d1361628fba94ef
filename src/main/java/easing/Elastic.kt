/*
 * Decaying sine waves around the target: the period is 0.3 of d (0.45 in easeInOut), and the
 * amplitude c shrinks by powers of two. The checks at t = 0 and at the end return b and b + c
 * exactly.
 */
package easing

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.pow
import kotlin.math.sin

/**
 * Penner Elastic easing. Each function takes t (current time), b (start value), c (change in value)
 * and d (duration) and returns the eased value at t.
 */
object Elastic {
    fun easeIn(t: Float, b: Float, c: Float, d: Float): Float {
        if (t == 0f) return b
        var p = t / d
        if (p == 1f) return b + c
        val period = d * .3f
        val s = period / 4f
        p -= 1f
        return -(c * 2f.pow(10f * p) * sin((p * d - s) * (2f * PI.toFloat()) / period)) + b
    }

    fun easeOut(t: Float, b: Float, c: Float, d: Float): Float {
        if (t == 0f) return b
        val p = t / d
        if (p == 1f) return b + c
        val period = d * .3f
        val s = period / 4f
        // The shift s = period/4 makes the sine -1 at p = 0, so c*1*(-1) + c + b = b and the curve
        // starts at b.
        return c * 2f.pow(-10f * p) * sin((p * d - s) * (2f * PI.toFloat()) / period) + c + b
    }

    fun easeInOut(t: Float, b: Float, c: Float, d: Float): Float {
        if (t == 0f) return b
        var p = t / (d / 2f)
        if (p == 2f) return b + c
        val period = d * (.3f * 1.5f)
        val a = abs(c)
        // asin(c/a) is plus or minus pi/2, so s is a quarter period in the sign of c; a zero
        // change skips the 0/0.
        val s = if (a == 0f) 0f else period / (2f * PI.toFloat()) * asin(c / a)
        p -= 1f
        return if (p < 0f) {
            -.5f * (a * 2f.pow(10f * p) * sin((p * d - s) * (2f * PI.toFloat()) / period)) + b
        } else {
            a * 2f.pow(-10f * p) * sin((p * d - s) * (2f * PI.toFloat()) / period) * .5f + c + b
        }
    }
}
