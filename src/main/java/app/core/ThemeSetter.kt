/*
 * ThemeColor calls applyTheme from load and, once load has stored the setter, from every setTheme.
 */
package app.core

/**
 * [ThemeSetter] ユーザの選択した[ThemeColor]を適用するためのIF.
 */
interface ThemeSetter {
    fun applyTheme(themeColor: ThemeColor)
}
