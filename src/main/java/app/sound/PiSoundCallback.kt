/*
 * Plays the PI01 effect on start; pause, resume and cancel do nothing.
 */
package app.sound

import app.input.TaskControl

object PiSoundCallback : TaskControl {
    override fun start() = SoundEffect.PI01.play()
    override fun pause() {}
    override fun resume() {}
    override fun cancel() {}
}
