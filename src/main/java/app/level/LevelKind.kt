package app.level

import android.content.Context
import app.R
import app.core.AppBase
import app.settings.LevelInfo

/**
 * Each entry reads AppBase.instance.levelContainer while the enum initializes, so that instance
 * must exist before LevelKind is first used.
 */
enum class LevelKind(levelInfo: LevelInfo) {
	DAILY(AppBase.instance.levelContainer.daily),
	TUTORIAL(AppBase.instance.levelContainer.tutorial),
	L01(AppBase.instance.levelContainer.level01),
	L02(AppBase.instance.levelContainer.level02),
	L03(AppBase.instance.levelContainer.level03),
	L04(AppBase.instance.levelContainer.level04),
	L05(AppBase.instance.levelContainer.level05),
	L06(AppBase.instance.levelContainer.level06),
	L07(AppBase.instance.levelContainer.level07),
	L08(AppBase.instance.levelContainer.level08),
	L09(AppBase.instance.levelContainer.level09),
	L10(AppBase.instance.levelContainer.level10),
	L11(AppBase.instance.levelContainer.level11),
	L12(AppBase.instance.levelContainer.level12),
	L13(AppBase.instance.levelContainer.level13),
	L14(AppBase.instance.levelContainer.level14),
	L15(AppBase.instance.levelContainer.level15),
	HOUSE_AD(AppBase.instance.levelContainer.houseAd);

	val levelNo = levelInfo.levelNumber
	val selector = levelInfo.referredTutorial
	val altRequirement = levelInfo.difficultyLow
	val requirement = levelInfo.difficultyHigh
	val starCount = levelInfo.stageCount
	private val subTitleResId = levelInfo.rankCount
	private val enabled = levelInfo.isLocked

	fun getTitle(context: Context): String =
		when (this) {
			DAILY -> context.getString(R.string.app_level_no, levelNo)

			TUTORIAL -> context.getString(R.string.app_tutorial)

			HOUSE_AD -> context.getString(R.string.app_more_games)

			else -> context.getString(R.string.app_level_no, levelNo)
		}

	/**
	 * Example: starCount 3 and starNo 2 give 66.666f. Float division makes starCount 0 yield
	 * Infinity or NaN, not an exception.
	 */
	fun starPercent(starNo: Int) = starNo * 100f / starCount

	fun getSubTitle(context: Context): String = context.getString(subTitleResId)

	companion object {
		// Built once at class initialization, keeping declaration order.
		val enabledLevels = values().let { levelArray ->
			return@let ArrayList<LevelKind>().also { list ->
				for (levelKind in levelArray)
					if (levelKind.enabled)
						list += levelKind
			}.toTypedArray()
		}

		// Returns the first entry in declaration order with that number, or null if none matches.
		fun findByLevelNo(levelNo: Int): LevelKind? =
			values().find { it.levelNo == levelNo }
	}
}
