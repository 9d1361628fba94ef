/*
 * Plays the button-push effect on pause; start, resume and cancel do nothing.
 */
package app.sound

import app.input.TaskControl

object ButtonSoundCallback : TaskControl {
    override fun start() {}
    override fun pause() { SoundEffect.BUTTON_PUSH02.play() }
    override fun resume() {}
    override fun cancel() {}
}
