package animation

import app.animation.ScaleSettings

//Animate the alpha of an object
class Fade(
    private val callback: FadeCallback
) {

    private var frame: Int = 0
    private var frameCount: Int = 0
    private var step: Float = 0f
    private var state: FadeState = FadeState.NONE


    //Alpha (0 to 1) of the object
    var alpha = 1f

    var visible = true
        private set

    var active = true
        private set


    //Start the "fade-in" animation
    @Synchronized
    fun fadeIn(frameCount: Int) {
        this.frameCount = frameCount
        this.frame = 0

        // Example: 10 frames gives a step of 0.1 per update.
        this.step = 1f / frameCount //0 to 1
        // A partial fade resumes from its current alpha; only a fully opaque object restarts from
        // 0.
        alpha = if (alpha < 1f) alpha else 0f

        callback.setVisible(true)

        state = FadeState.FADE_IN
    }

    //Used to update the alpha value
    @Synchronized
    fun update() {
        if (state == FadeState.NONE) {
            return
        }
        alpha += step

        // The check runs before frame++, so 10 frames end on the 12th update, after alpha has
        // passed its target; it is then snapped to 1 or 0.
        if (frame > frameCount) {
            when (state) {
                FadeState.FADE_IN -> {
                    alpha = 1f
                    callback.onFadeInEnd()
                }
                FadeState.FADE_OUT -> {
                    alpha = 0f
                    callback.setVisible(false)
                    callback.onFadeOutEnd()
                }
                FadeState.NONE -> {
                }
            }
            state =
                FadeState.NONE
        }
        frame++
    }

    //Start the "fade-out" animation with the default frame count from [ScaleSettings]
    fun fadeOutDefault() = fadeOut(ScaleSettings.state.scaledRows)

    //Start the "fade-out" animation
    @Synchronized
    fun fadeOut(frameCount: Int) {
        this.frameCount = frameCount
        this.frame = 0

        this.step = -1f / frameCount //1 to 0
        // Likewise, only a fully transparent object restarts from 1.
        alpha = if (alpha > 0f) alpha else 1f

        state = FadeState.FADE_OUT
    }

}
