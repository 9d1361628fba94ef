/*
 * Keeps the settings in force; only this module can reassign them.
 */
package app.animation

class AnimationSettingsHolder {
    companion object {
        var current: AnimationSettings = DefaultAnimationSettings()
            internal set
    }
}
