/*
 * Defines the two play themes and tracks which one is in use. Each entry holds packed RGB colours,
 * text and accent colours read from the DI container, and palette arrays from ThemeColors. At
 * construction, every colour argument except text and accent is also split into red, green and
 * blue floats from 0 to 1. load reads the saved index from SettingsStore, selects the theme,
 * stores the ThemeSetter and applies the theme; after that, every setTheme call also reaches the
 * setter.
 */
package app.core

import android.content.Context
import android.graphics.Color
import app.analytics.Logging

/**
 * [ThemeColor] 画面・プレイのテーマ色。
 *
 * 現在選択しているテーマは [getCurrentTheme] で取得する。
 */
enum class ThemeColor(
    val light: Boolean,
    val color1: Int,
    val color2: Int,
    val color3: Int,
    color4: Int,
    color8Alt: Int,
    color6: Int,
    color7: Int,
    val alpha: Float,
    val textColor: Int,
    val accentColor: Int,
    val lightPalette: IntArray,
    val darkPalette: IntArray,
    color8: Int,
    color9: Int,
    color10: Int
) {
    /**
     * Building the entries reads App.getInstance().diContainer and ThemeColors, so this enum must
     * not be touched before App.getInstance() is ready.
     */
    BEIGE(
        light = true,
        color1 = 0xFFE6CC,
        color2 = 0x058C7B,
        color3 = 0x08B49E,
        color4 = 0x73C150,
        color8Alt = 0x3CA766,
        color6 = Color.rgb(0x44,0x3c,0x32),
        color7 = Color.rgb(0x6c,0x64,0x5a),
        alpha = 1.0f,
        textColor = App.getInstance().diContainer.undoLimit,
        accentColor = App.getInstance().diContainer.eraseLimit,
        lightPalette = ThemeColors.paletteLight,
        darkPalette = ThemeColors.highlightsLight,
        color8 = Color.BLACK,
        color9 = Color.BLACK,
        color10 = Color.DKGRAY
    ),

    /**
     * Worked example: color1 0x413F3C has no alpha byte, and Color.red gives (0x413F3C shr 16) and
     * 0xFF = 0x41 = 65, so color1Red is 65/255, about 0.255. In this theme color2 and color3 are
     * equal, and color6 and color7 match BEIGE's.
     */
    DARCULA(
        light = false,
        color1 = 0x413F3C,
        color2 = 0x066357,
        color3 = 0x066357,
        color4 = 0x4F8536,
        color8Alt = 0x2A7849,
        color6 = Color.rgb(0x44, 0x3c, 0x32),
        color7 = Color.rgb(0x6c, 0x64, 0x5a),
        alpha = 0.7f,
        textColor = App.getInstance().diContainer.firstLimit,
        accentColor = App.getInstance().diContainer.hintLimit,
        lightPalette = ThemeColors.paletteDark,
        darkPalette = ThemeColors.highlightsDark,
        color8 = 0x8F9286,
        color9 = Color.rgb(0xcc, 0xcc, 0xcc),
        color10 = Color.rgb(0xb2, 0xb2, 0xb2)
    );

    companion object {
        /**
         * Set only by load; until then setTheme cannot reach a setter and must check isInitialized
         * first.
         */
        private lateinit var themeSetter: ThemeSetter

        /**
         * [current] 現在選択しているテーマ。
         */
        private var current: ThemeColor = BEIGE

        /**
         * [getCurrentTheme] 現在選択されているテーマを取得。
         */
        fun getCurrentTheme(): ThemeColor = current

        // Callers also read it in property form (ThemeColor.currentTheme); the JVM name keeps clear
        // of getCurrentTheme().
        val currentTheme: ThemeColor @JvmName("currentThemeValue") get() = getCurrentTheme()

        /**
         * [load] [Context]から選択されているテーマを設定。
         */
        fun load(context: Context, themeSetter: ThemeSetter) {
            try {
                // The saved value is an index into values(), reading 0 (BEIGE) when unset. An
                // index of 2 or more, or any other exception while reading, falls back to BEIGE
                // with the error logged.
                val id = SettingsStore.obtain(context).getInt("PrK1_C", 0)
                setTheme(values()[id])
            } catch (e: Exception) {
                setTheme(BEIGE)
                Logging.logThrowable(e)
            }
            // The setter is stored only after setTheme has run. On the first load, setTheme
            // therefore applies nothing and the call below applies the theme once. On a later
            // load, the previous setter receives the theme from setTheme and the new setter
            // receives it from the call below.
            ThemeColor.themeSetter = themeSetter
            ThemeColor.themeSetter.applyTheme(getCurrentTheme())
        }

        /**
         * [setTheme] [current]に[themeColor]をセットする。
         */
        fun setTheme(themeColor: ThemeColor) {
            current = themeColor
            // Before load has stored a setter, only current changes and nothing is applied.
            if (::themeSetter.isInitialized)
                themeSetter.applyTheme(themeColor)
        }
    }

    /**
     * Each 0 to 255 channel is divided by 255f, so 0xFF gives 1.0 and 0x00 gives 0.0. Constructor
     * arguments without val, such as color4 and color6, stay readable only through these floats.
     */
    val color1Red: Float = Color.red(color1) / 255f

    val color1Green: Float = Color.green(color1) / 255f

    val color1Blue: Float = Color.blue(color1) / 255f

    val color2Red: Float = Color.red(color2) / 255f

    val color2Green: Float = Color.green(color2) / 255f

    val color2Blue: Float = Color.blue(color2) / 255f

    // Callers read alpha in getter form (getCurrentTheme().getAlpha()); the JVM name keeps clear of
    // the property's own getter.
    @JvmName("alphaValue")
    fun getAlpha(): Float = alpha

    val color3Red: Float = Color.red(color3) / 255f

    val color3Green: Float = Color.green(color3) / 255f

    val color3Blue: Float = Color.blue(color3) / 255f

    val color4Red: Float = Color.red(color4) / 255f

    val color4Green: Float = Color.green(color4) / 255f

    val color4Blue: Float = Color.blue(color4) / 255f

    /**
     * These three come from color8Alt, while color8Red, color8Green and color8Blue below come from
     * the separate color8 argument.
     */
    val color8Red2: Float = Color.red(color8Alt) / 255f

    val color8Green2: Float = Color.green(color8Alt) / 255f

    val color8Blue2: Float = Color.blue(color8Alt) / 255f

    val color6Red: Float = Color.red(color6) / 255f

    val color6Green: Float = Color.green(color6) / 255f

    val color6Blue: Float = Color.blue(color6) / 255f

    val color7Red: Float = Color.red(color7) / 255f

    val color7Green: Float = Color.green(color7) / 255f

    val color7Blue: Float = Color.blue(color7) / 255f

    val color8Red: Float = Color.red(color8) / 255f

    val color8Green: Float = Color.green(color8) / 255f

    val color8Blue: Float = Color.blue(color8) / 255f

    val color9Red: Float = Color.red(color9) / 255f

    val color9Green: Float = Color.green(color9) / 255f

    val color9Blue: Float = Color.blue(color9) / 255f

    val color10Red: Float = Color.red(color10) / 255f

    val color10Green: Float = Color.green(color10) / 255f

    val color10Blue: Float = Color.blue(color10) / 255f

}
