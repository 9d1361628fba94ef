/*
 * Sine or cosine of t/d: easeIn and easeOut cover a quarter turn over d, and easeInOut covers half
 * a turn, so at t = d/2 easeInOut returns b + c/2.
 */
package easing

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * Penner Sine easing. Each function takes t (current time), b (start value), c (change in value)
 * and d (duration) and returns the eased value at t.
 */
object Sine {
    fun easeIn(t: Float, b: Float, c: Float, d: Float): Float =
        -c * cos(t / d * (PI.toFloat() / 2f)) + c + b

    fun easeOut(t: Float, b: Float, c: Float, d: Float): Float =
        c * sin(t / d * (PI.toFloat() / 2f)) + b

    fun easeInOut(t: Float, b: Float, c: Float, d: Float): Float =
        -c / 2f * (cos(PI.toFloat() * t / d) - 1f) + b
}
