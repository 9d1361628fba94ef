/*
 * Contract that turns a GameLevel into a GameEffect.EffectMode; each implementation decides that
 * mapping.
 */
package app.core

import app.gamelevel.GameLevel
import game.GameEffect

internal interface ViewFactory {
    fun createView(mission: GameLevel): GameEffect.EffectMode
}
