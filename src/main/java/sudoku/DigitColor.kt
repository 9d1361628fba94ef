/*
 * Lists the selectable digit colours, each split into main and light RGB channels scaled to 0..1.
 * The chosen colour is kept in a shared current value and persisted by its ordinal.
 */
package sudoku

import app.analytics.Logging
import android.content.Context
import android.graphics.Color
import app.core.SettingsStore

enum class DigitColor(val bright: Boolean, mainColor: Int, lightColor: Int) {
	BLUE(false, 0x0000FF, 0x74D8FF),
	GREEN(false, 0x1C9A67, 0x75F096),
	ORANGE(false, 0xFF8600, 0xF2AA52),
	RED(false, 0xFF0000, 0xFF6666),
	BLACK(false, 0x444444, 0x999999),
	YELLOW(true, 0xFFFF00, 0xDDDD44),
	BROWN(false, 0x8B4513, 0xF28F49),
	PINK(false, 0xFF1493, 0xEB88BD);

	/**
	 * Each channel is divided by 255f, so 0xFF becomes 1.0f and 0x00 becomes 0.0f.
	 */
	val mainRed = Color.red(mainColor) / 255f
	val mainGreen = Color.green(mainColor) / 255f
	val mainBlue = Color.blue(mainColor) / 255f
	val lightRed = Color.red(lightColor) / 255f
	val lightGreen = Color.green(lightColor) / 255f
	val lightBlue = Color.blue(lightColor) / 255f

	companion object {
		var current = BLUE

		fun loadFromPrefs(context: Context) {
			try {
				// The setting holds an ordinal, so reordering entries changes what saved values
				// load. An out-of-range index throws, and the catch falls back to BLUE.
				current = DigitColor.values()[SettingsStore.obtain(context).getInt("PrK1_D", 0)]
			} catch (e: Exception) {
				current = BLUE
				Logging.logThrowable(e)
			}
		}

		fun saveToPrefs(context: Context, digitColor: DigitColor) {
			current = digitColor
			SettingsStore.obtain(context).setInt("PrK1_D", current.ordinal)
		}
	}
}
