/*
 * Supplies a fixed value for every setting. Members marked override stay open, so a preset class
 * can extend this one and override single values. A presetName of "default" is what GlConstants
 * treats as a sign that no other preset was installed.
 */
package app.animation

import animation.Easing

open class DefaultAnimationSettings : AnimationSettings {
    companion object Defaults

    override val frameCount = 30

    override val presetName = "default"

    override val startDelay = 0

    override val threshold = 0.03f

    override val rowCount = 12

    override val columnCount = 12

    override val frameDelayMs = 16L

    override val stiffness = 0.5f

    override val dampingRatio = 0.4f

    override val damping = 0.95f

    override val bounce = 0.3f

    override val scaleFactor = 0.7f

    override val pressEasing = Easing.BUTTON_PUSH

    override val enterEasing = Easing.IN_BACK

    override val showEasing = Easing.IN_BACK

    override val hideEasing = Easing.OUT_BACK

    override val exitEasing = Easing.OUT_BACK
}
