/*
 * Copies the current animation settings into companion fields once, when the companion is first
 * touched, and logs which preset they came from. The fields are never reread, so
 * AnimationSettingsHolder.current must be set before any of them is first read; a later
 * reassignment is not seen here.
 */
package app.animation

import app.log.LogPriority
import logging.LibsLog

class GlConstants {
    // Named as callers reach it: GlConstants.access.bounce as well as GlConstants.bounce.
    companion object access {
        private val presetName = AnimationSettingsHolder.current.presetName
        private val threshold = AnimationSettingsHolder.current.threshold
        val bounce = AnimationSettingsHolder.current.bounce
        val frameDelayMs = AnimationSettingsHolder.current.frameDelayMs
        val stiffness = AnimationSettingsHolder.current.stiffness
        val dampingRatio = AnimationSettingsHolder.current.dampingRatio
        val damping = AnimationSettingsHolder.current.damping
        val pressEasing = AnimationSettingsHolder.current.pressEasing
        val exitEasing = AnimationSettingsHolder.current.exitEasing
        val showEasing = AnimationSettingsHolder.current.showEasing
        val startDelay = AnimationSettingsHolder.current.startDelay
        val scaleFactor = AnimationSettingsHolder.current.scaleFactor
        val hideEasing = AnimationSettingsHolder.current.hideEasing
        val enterEasing = AnimationSettingsHolder.current.enterEasing

        /**
         * This runs after the field initializers above, so presetName is already set. A "default"
         * preset only logs a Throwable as a warning; nothing is thrown and the values stay in use.
         */
        init {
            LibsLog.log(LogPriority.INFO, "OpenGl", "Const is set by \"$presetName\"")
            if (presetName == "default") {
                LibsLog.logThrowable(
                    Throwable(
                        "Warning. Is the const setting overridden? OpenGl Const set by $presetName"
                    )
                )
            }
        }
    }
}
