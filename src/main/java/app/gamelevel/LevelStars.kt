/*
 * Builds a tutorial slot whose ordinal and row are both stars, so getGameKind is TUTORIAL and
 * getTutorialKey returns stars. layoutCell is never called, so its bounds stay zero.
 */
package app.gamelevel

import app.core.App
import app.level.LevelKind
import app.core.ThemeColors
import javax.microedition.khronos.opengles.GL10

/**
 * A tutorial opened from inside a game (a technique hint's "learn more"), not from the level
 * list. stars is the index of the tutorial to show; the slot has no place on a level screen and
 * draws nothing.
 */
class LevelStars(val stars: Int) : GameLevel(
    App.getInstance(), LevelKind.TUTORIAL, stars, stars, 0, 0, ThemeColors.style
) {
    override fun drawScene(gl: GL10) {
        // shown only by the game screen's tutorial overlay
    }
}
