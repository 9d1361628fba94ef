/*
 * Turns a progress value t into a curve value for the animation classes. Each constant overrides
 * the abstract ease, mostly by calling an easing class with begin 0, change 1 and duration 1. With
 * those arguments t is used directly as elapsed time and the result is the curve for a unit
 * change. The exceptions are ZERO and FULL, which ignore t and return constants, and LINEAR, which
 * returns t unchanged.
 */
package animation

import easing.Back
import easing.Bounce
import easing.Circ
import easing.Cubic
import easing.Elastic
import easing.Expo
import easing.Quad
import easing.Quart
import easing.Quint
import easing.Sine

//Easing animation curves
enum class Easing {
    /**
     * As a frame-in easing this keeps an Animation at its start position on every frame. In
     * frame-out, 1 - 0 keeps it at rest until the run ends.
     */
    ZERO {
        override fun ease(t: Float) = 0f
    },
    FULL {
        override fun ease(t: Float) = 1f
    },
    LINEAR {
        // No call into the easing classes; t is returned as is, so frame progress maps evenly to
        // movement.
        override fun ease(t: Float) = t
    },
    IN_SINE {
        // Arguments follow the usual time, begin, change and duration order, so only t varies
        // between calls.
        override fun ease(t: Float) = Sine.easeIn(t, 0f, 1f, 1f)
    },
    OUT_SINE {
        override fun ease(t: Float) = Sine.easeOut(t, 0f, 1f, 1f)
    },
    IN_OUT_SINE {
        override fun ease(t: Float) = Sine.easeInOut(t, 0f, 1f, 1f)
    },
    IN_QUAD {
        override fun ease(t: Float) = Quad.easeIn(t, 0f, 1f, 1f)
    },
    OUT_QUAD {
        override fun ease(t: Float) = Quad.easeOut(t, 0f, 1f, 1f)
    },
    IN_OUT_QUAD {
        override fun ease(t: Float) = Quad.easeInOut(t, 0f, 1f, 1f)
    },
    IN_CUBIC {
        override fun ease(t: Float) = Cubic.easeIn(t, 0f, 1f, 1f)
    },
    OUT_CUBIC {
        override fun ease(t: Float) = Cubic.easeOut(t, 0f, 1f, 1f)
    },
    IN_OUT_CUBIC {
        override fun ease(t: Float) = Cubic.easeInOut(t, 0f, 1f, 1f)
    },
    IN_QUART {
        override fun ease(t: Float) = Quart.easeIn(t, 0f, 1f, 1f)
    },
    OUT_QUART {
        override fun ease(t: Float) = Quart.easeOut(t, 0f, 1f, 1f)
    },
    IN_OUT_QUART {
        override fun ease(t: Float) = Quart.easeInOut(t, 0f, 1f, 1f)
    },
    IN_QUINT {
        override fun ease(t: Float) = Quint.easeIn(t, 0f, 1f, 1f)
    },
    OUT_QUINT {
        override fun ease(t: Float) = Quint.easeOut(t, 0f, 1f, 1f)
    },
    IN_OUT_QUINT {
        override fun ease(t: Float) = Quint.easeInOut(t, 0f, 1f, 1f)
    },
    IN_EXPO {
        override fun ease(t: Float) = Expo.easeIn(t, 0f, 1f, 1f)
    },
    OUT_EXPO {
        override fun ease(t: Float) = Expo.easeOut(t, 0f, 1f, 1f)
    },
    IN_OUT_EXPO {
        override fun ease(t: Float) = Expo.easeInOut(t, 0f, 1f, 1f)
    },
    IN_CIRC {
        override fun ease(t: Float) = Circ.easeIn(t, 0f, 1f, 1f)
    },
    OUT_CIRC {
        override fun ease(t: Float) = Circ.easeOut(t, 0f, 1f, 1f)
    },
    IN_OUT_CIRC {
        override fun ease(t: Float) = Circ.easeInOut(t, 0f, 1f, 1f)
    },
    /**
     * Back curves are known to go slightly past their end values, so an Animation using them can
     * briefly pass its target position.
     */
    IN_BACK {
        override fun ease(t: Float) = Back.easeIn(t, 0f, 1f, 1f)
    },
    OUT_BACK {
        override fun ease(t: Float) = Back.easeOut(t, 0f, 1f, 1f)
    },
    IN_OUT_BACK {
        override fun ease(t: Float) = Back.easeInOut(t, 0f, 1f, 1f)
    },
    /**
     * Elastic curves oscillate around the target before settling, giving the same kind of
     * overshoot in movement.
     */
    IN_ELASTIC {
        override fun ease(t: Float) = Elastic.easeIn(t, 0f, 1f, 1f)
    },
    OUT_ELASTIC {
        override fun ease(t: Float) = Elastic.easeOut(t, 0f, 1f, 1f)
    },
    IN_OUT_ELASTIC {
        override fun ease(t: Float) = Elastic.easeInOut(t, 0f, 1f, 1f)
    },
    IN_BOUNCE {
        override fun ease(t: Float) = Bounce.easeIn(t, 0f, 1f, 1f)
    },
    OUT_BOUNCE {
        override fun ease(t: Float) = Bounce.easeOut(t, 0f, 1f, 1f)
    },
    IN_OUT_BOUNCE {
        override fun ease(t: Float) = Bounce.easeInOut(t, 0f, 1f, 1f)
    },
    /**
     * Computes exactly what OUT_ELASTIC computes for every t, so swapping one for the other does
     * not change motion.
     */
    BUTTON_PUSH {
        override fun ease(t: Float) = Elastic.easeOut(t, 0f, 1f, 1f)
    };

    //Get the interpolated value
    abstract fun ease(t: Float): Float

}
