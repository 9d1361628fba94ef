package app.core

import android.graphics.Color
import sudoku.PatternType

/**
 * [ThemeColors] テーマの色プロファイル
 *
 * テーマで使うフォント名・表示パターン・色配列を定義する。
 */
class ThemeColors private constructor() {
    /**
     * These values read diContainer on first access, so App.getInstance() must already be set up.
     */
    companion object {
        /** フォント名 */
        val fontName: String = App.getInstance().diContainer.defaultFontName()

        /** 表示パターン */
        val style: PatternType = App.getInstance().diContainer.sudokuType

        /**
         * ライトテーマ用のハイライトカラー配列
         */
        val highlightsLight = intArrayOf(
            Color.argb(0, 0, 0, 0),
            Color.argb(128, 148, 255, 148),
            Color.argb(128, 255, 255, 148),
            Color.argb(128, 255, 197, 255),
            Color.argb(128, 255, 197, 197),
            Color.argb(128, 178, 148, 139),
            Color.argb(128, 197, 255, 255),
            Color.argb(128, 197, 197, 255),
            Color.argb(128, 255, 255, 255),
            Color.argb(128, 197, 197, 197)
        )

        /**
         * ダークテーマ用のハイライトカラー配列
         */
        val highlightsDark = intArrayOf(
            Color.argb(0, 0, 0, 0),
            Color.argb(255, 28, 105, 28),
            Color.argb(255, 105, 105, 28),
            Color.argb(128, 255, 197, 255),
            Color.argb(128, 255, 197, 197),
            Color.argb(128, 178, 148, 139),
            Color.argb(128, 197, 255, 255),
            Color.argb(128, 197, 197, 255),
            Color.argb(128, 255, 255, 255),
            Color.argb(128, 197, 197, 197)
        );

        /**
         * ライトテーマ用のパレット
         */
        val paletteLight = intArrayOf(
            Color.rgb(255, 255, 255),
            Color.rgb(218, 255, 218),
            Color.rgb(255, 255, 218),
            Color.rgb(255, 218, 255),
            Color.rgb(218, 255, 255),
            Color.rgb(230, 208, 180),
            Color.rgb(218, 218, 255),
            Color.rgb(255, 218, 255),
            Color.rgb(255, 255, 218),
            Color.rgb(218, 255, 218)
        );

        /**
         * ダークテーマ用のパレット
         */
        val paletteDark = intArrayOf(
            Color.rgb(255, 255, 255),
            Color.rgb(15, 76, 15),
            Color.rgb(76, 76, 15),
            Color.rgb(76, 15, 76),
            Color.rgb(15, 76, 76),
            Color.rgb(76, 49, 15),
            Color.rgb(15, 15, 76),
            Color.rgb(76, 15, 76),
            Color.rgb(76, 76, 15),
            Color.rgb(15, 76, 15)
        );
    }
}
