/*
 * Declares the tunable animation values (grid and frame counts, timings, spring parameters and
 * easings) that one settings object supplies to GlConstants and ScaleSettings.
 */
package app.animation

import animation.Easing

interface AnimationSettings {
    val presetName: String
    val startDelay: Int
    val threshold: Float
    val frameCount: Int
    val rowCount: Int
    val columnCount: Int
    val frameDelayMs: Long
    val stiffness: Float
    val dampingRatio: Float
    val damping: Float
    val bounce: Float
    val scaleFactor: Float
    val pressEasing: Easing
    val enterEasing: Easing
    val showEasing: Easing
    val hideEasing: Easing
    val exitEasing: Easing
}
