/*
 * Steps the tour scene frame by frame: onStep advances a counter that turns the highlight on and
 * later off while moving the scene to the top, and restart resets text, flags and counter.
 */
package game

import android.content.Context
import android.graphics.Typeface
import app.animation.ScaleSettings
import language.Language
import com.talderix.easysudokuclassic.R.string as Strings
import animation.Anchor

/**
 * Extends the [TourScene]
 */
class TourStepper(context: Context, typeface: Typeface, lang: Language, width: Int, height: Int) : TourScene(context, typeface, lang, width, height) {
    private var stepCount = 0
    @Synchronized
	protected override fun onStep() {
        // Exact equality makes each switch fire once per restart, since the counter only grows
        // until restart zeroes it.
        if (stepCount == ScaleSettings.state.scaledFrames) {
            isHighlighted = true
        } else if (stepCount == ScaleSettings.state.scaledFrames + ScaleSettings.state.scaleValue(90)) {
            isHighlighted = false
            super.moveTo(Anchor.TOP)
        }
        stepCount++
    }

    @Synchronized
    fun restart() {
        // Resets under the same lock as onStep, so a step never sees a half-reset scene.
        clearAnimations()
        isVisible = false
        text = getString(Strings.tourStartText)
        isActive = true
        isHighlighted = false
        stepCount = 0
        super.placeAt(Anchor.TOP)
    }
}
