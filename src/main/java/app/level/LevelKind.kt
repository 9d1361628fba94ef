/*
 * Lists the game's levels, each copying its fields from the LevelInfo that the app's level
 * container holds when the enum initializes. Titles and subtitles come from Android string
 * resources, and the companion offers the enabled levels in declaration order plus lookup by level
 * number.
 */
package app.level

import android.content.Context
import com.talderix.easysudokuclassic.R
import app.core.App
import app.settings.LevelInfo

/**
 * Each entry reads App.getInstance().levelContainer while the enum initializes, so that instance
 * must exist before LevelKind is first used.
 */
enum class LevelKind(levelInfo: LevelInfo) {
	DAILY(App.getInstance().levelContainer.daily),
	TUTORIAL(App.getInstance().levelContainer.tutorial),
	L01(App.getInstance().levelContainer.level01),
	L02(App.getInstance().levelContainer.level02),
	L03(App.getInstance().levelContainer.level03),
	L04(App.getInstance().levelContainer.level04),
	L05(App.getInstance().levelContainer.level05),
	L06(App.getInstance().levelContainer.level06),
	L07(App.getInstance().levelContainer.level07),
	L08(App.getInstance().levelContainer.level08),
	L09(App.getInstance().levelContainer.level09),
	L10(App.getInstance().levelContainer.level10),
	L11(App.getInstance().levelContainer.level11),
	L12(App.getInstance().levelContainer.level12),
	L13(App.getInstance().levelContainer.level13),
	L14(App.getInstance().levelContainer.level14),
	L15(App.getInstance().levelContainer.level15),
	HOUSE_AD(App.getInstance().levelContainer.houseAd);

	val levelNo = levelInfo.levelNumber
	val selector = levelInfo.referredTutorial
	val altRequirement = levelInfo.difficultyLow
	val requirement = levelInfo.difficultyHigh
	val starCount = levelInfo.stageCount
	/**
	 * The rankCount value is passed to getString, so it must be a valid string resource ID.
	 */
	private val subTitleResId = levelInfo.rankCount
	private val enabled = levelInfo.isEnabled

	fun getTitle(context: Context): String =
		when (this) {
			// DAILY and the numbered levels both format levelNo into the same string resource.
			DAILY -> context.getString(R.string.app_level_no, levelNo)

			TUTORIAL -> context.getString(R.string.app_tutorial)

			HOUSE_AD -> context.getString(R.string.app_more_games)

			else -> context.getString(R.string.app_level_no, levelNo)
		}

	/**
	 * For example, starCount 3 and starNo 2 give about 66.67; a starCount of 0 gives Infinity, or
	 * NaN when starNo is also 0, because this is float division.
	 */
	fun starPercent(starNo: Int) = starNo * 100f / starCount

	fun getSubTitle(context: Context): String = context.getString(subTitleResId)

	companion object {
		// Built once, when the companion initializes, so later changes to isEnabled in LevelInfo
		// are not reflected here.
		val enabledLevels = values().let { levelArray ->
			return@let ArrayList<LevelKind>().also { list ->
				for (levelKind in levelArray)
					if (levelKind.enabled)
						list += levelKind
			}.toTypedArray()
		}

		// Returns the first entry in declaration order whose levelNo matches, or null when none
		// does.
		fun findByLevelNo(levelNo: Int): LevelKind? =
			values().find { it.levelNo == levelNo }
	}
}
