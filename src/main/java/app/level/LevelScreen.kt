/*
 * Shows a vertically scrolling list of meters, one per enabled level, followed by a house-ad
 * meter. The house ad starts hidden. The HouseAd singleton's callback later shows it only when
 * loading succeeded and isShowAtRandom holds. Each show or hide resizes the scroll extent to end
 * just past the last visible meter.
 */
package app.level

import android.content.Context
import android.graphics.Typeface
import app.analytics.Logging
import app.core.App
import app.log.LogPriority
import app.ui.scroll.ScrollContainer
import app.ui.scroll.ScrollContainer.ScrollDirection
import kotlinx.coroutines.Deferred as u0_2
import housead.HouseAd
import kotlin.math.max

class LevelScreen(
	context: Context,
	typeface: Typeface,
	framePixelWidth: Int,
	framePixelHeight: Int,
	scale: Float
) : ScrollContainer(context, framePixelWidth, framePixelHeight, ScrollDirection.VERTICAL) {

	private val levelSelectors = mutableListOf<LevelMeter>()

	init {
		LevelKind.enabledLevels.forEach { levelKind ->
			levelSelectors.add(LevelMeter(context, typeface, framePixelWidth.toFloat(), scale, levelKind))
		}
		val houseAd = HouseAdMeter(context, typeface, framePixelWidth.toFloat(), scale)
		levelSelectors.add(houseAd)
		// Must run after the house ad is appended, because endIndex counts back from the end of
		// the list; while hidden, the last level is the last item.
		setShowHouseAd(houseAd, false, scale)
		addParts(levelSelectors)

		with(HouseAd.getInstance(context)) {
			// The callback returns whether the ad is now shown.
			callback = { success ->
				val showHouseAd = success && isShowAtRandom
				setShowHouseAd(houseAd, showHouseAd, scale)
				showHouseAd
			}
		}
	}

	private fun logDebug(message: String) = Logging.logMessage(LogPriority.DEBUG, TAG, message)

	private fun setShowHouseAd(houseAd: LevelMeter, showHouseAd: Boolean, scale: Float) {
		houseAd.setShowHouseAd(showHouseAd)
		// Last visible item: the house ad itself when shown, otherwise the level before it
		val endIndex = levelSelectors.size - if (showHouseAd) 1 else 2
		val bounds = levelSelectors[endIndex].getBounds()
		val farEndCorrection = bounds.height * .27f
		// For example, top 1000, height 200 and scale 2 give 1000 + 2 + 54 = 1056; taking the max
		// keeps the extent no smaller than getMaxHeight().
		val newFarEnd = max(bounds.top + scale + farEndCorrection, getMaxHeight().toFloat())
		setViewSize(newFarEnd)
		logDebug(
			"setShowHouseAd() showHouseAd:$showHouseAd endIndex:$endIndex farEnd:$newFarEnd"
		)
	}

	fun observeLevels(): u0_2<LevelMeter> =
		App.getInstance().awaitPlayData().observe(context, levelSelectors)

	fun selectLevel(levelSelector: LevelMeter) =
		centerViewAt(levelSelector.viewX, levelSelector.viewY)

	companion object {
		private const val TAG = "LevelScreen"
	}
}
