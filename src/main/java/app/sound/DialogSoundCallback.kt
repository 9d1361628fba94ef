/*
 * Plays the dialog-slide effect when a frame panel is shown, and again 100 ms after it hides by
 * posting to the main handler; any exception while posting is logged.
 */
package app.sound

import app.analytics.Logging
import app.deviceinfo.AppUtils
import graphics.sprites.FramePanel

object DialogSoundCallback : FramePanel.FrameCallback {
    private fun playDialogSlide() {
        SoundEffect.DIALOG_SLIDE01.play()
    }

    override fun show() {
        SoundEffect.DIALOG_SLIDE01.play()
    }

    override fun onHide() {
        try {
            AppUtils.mainHandler.postDelayed({ playDialogSlide() }, 100)
        } catch (e: Exception) {
            Logging.logThrowable(e)
        }
    }
}
