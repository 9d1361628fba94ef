/*
 * Plain immutable data for one level: number, linked tutorial, difficulty range, counts and
 * enabled flag.
 */
package app.settings

import sudoku.LogicStep
import sudoku.TutorialKind

class LevelInfo(
    val levelNumber: Int,
    val referredTutorial: TutorialKind,
    val difficultyLow: LogicStep,
    val difficultyHigh: LogicStep,
    val stageCount: Int,
    val rankCount: Int,
    val isEnabled: Boolean
)
