package app.ads

import android.app.Activity
import android.graphics.Typeface
import app.font.FontFamily
import app.input.EventDispatcher
import app.input.TouchHandler
import language.Language
import app.sound.ButtonSoundCallback
import app.ui.scroll.GlScreen
import graphics.sprites.FramePanel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

internal class RewardedCountDownDialog(
  activity: Activity,
  typeface: Typeface,
  numericType: FontFamily,
  lang: Language,
  screenWidth: Int,
  screenHeight: Int
) :
  GlScreen(activity) {
  private val scene: RewardedCountDownScene
  val countDownCallback: (stepCount: Int) -> Deferred<Boolean>

  init {
    scene = RewardedCountDownScene(activity, typeface,
      app.graphics.TextRenderer.measureFontSizeForHeight(typeface, 140f),
      lang,
      numericType, screenWidth, screenHeight
    )
    scene.setStateListener(ButtonSoundCallback)
    addChild(scene)
    // The left button ends the countdown as cancelled and the right one as confirmed; other
    // touches are ignored.
    scene.setClickListener(object:EventDispatcher{
      override fun dispatch(parts: TouchHandler, delay: Int) {
        if (parts == scene.leftButton) {
          scene.cancelCountDown()
        } else if (parts == scene.rightButton) {
          scene.confirmReward()
        }
      }
    })
    // The screen takes all touches from before the coroutine starts until the scene returns. The
    // Deferred yields false when cancelled, and true on confirm or when the countdown runs out.
    this.countDownCallback = { countDown ->
      setFocusable(true)
      val deferred = CoroutineScope(Dispatchers.Main).async {
          // run the scene and suspend the coroutine until the scene is done
        val result = scene.showAndGetState(countDown)
        setFocusable(false)
        result
      }
      deferred
    }
  }

}
