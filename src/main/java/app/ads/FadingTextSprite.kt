/*
 * Shows a centered localized label, its font fitted to a box 60% of the screen wide and an eighth
 * of it tall, and pulses its opacity. setLifecycleState sets the cycle length and shows the label
 * at zero opacity, then each onReset call advances one frame under the same lock.
 */
package app.ads

import android.content.Context
import android.graphics.Typeface
import app.analytics.Logging
import app.graphics.TextRenderer
import app.log.LogPriority
import com.talderix.easysudokuclassic.R.string as Strings
import graphics.sprites.TextLabel

internal class FadingTextSprite
  (
    context: Context,
    typeface: Typeface,
    screenWidth: Int,
    screenHeight: Int
  ) : TextLabel(context, screenWidth / 2f, screenHeight / 2f) {
  private var frame = 0
  private var length = 0

  init {
    val str: String = getString2(Strings.adsBreak)
    val textUnitWidth: Float = TextRenderer.fitFontSizeForBox(str, typeface, screenWidth * 0.6f,
      screenWidth / 8f)
    setText(str, textUnitWidth, typeface)
  }

  private fun logMessage(formatText: String) {
    Logging.logMessage(LogPriority.INFO, "AdsBreakStringSprite", formatText)
  }

  override fun onReset() {
    synchronized(this) {
      val currentFrame = ++frame
      // an overflowed frame counter is ignored
      if (currentFrame < 0) return@synchronized
      // With length 10, frame 5 gives opacity 0.5 on the way up and frame 15 gives 2 − 1.5 = 0.5
      // on the way down. Frame 22 is past 21, so the cycle restarts from 0.
      val percent: Float = currentFrame.toFloat() / length

      if (currentFrame > 2.1 * length) {
        frame = 0
      } else if (currentFrame < length) {
        setOpacity(percent)
      } else {
        setOpacity(2 - percent)
      }
    }
  }

  @Synchronized
  override fun setLifecycleState(length: Int) {
    setOpacity(0f)
    frame = 0
    this.length = length
    applyVisible(true)
    logMessage("fadeIn() length: $length")
  }
}
