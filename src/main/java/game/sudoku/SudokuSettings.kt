/*
 * Fixes the sudoku animation constants by overriding DefaultAnimationSettings: FULL easing for
 * presses, quad-in for enter and show, quad-out for hide and exit, and fixed scale, row count,
 * stiffness and damping values.
 */
package game.sudoku

import app.animation.DefaultAnimationSettings
import animation.Easing

class SudokuSettings : DefaultAnimationSettings() {
    override val pressEasing: Easing
        get() = Easing.FULL

    override val enterEasing: Easing
        get() = Easing.IN_QUAD

    override val showEasing: Easing
        get() = Easing.IN_QUAD

    override val hideEasing: Easing
        get() = Easing.OUT_QUAD

    override val exitEasing: Easing
        get() = Easing.OUT_QUAD

    override val presetName: String
        get() = "EasySudoku constSet"

    override val scaleFactor: Float
        get() = 0.6f

    override val rowCount: Int
        get() = 12

    override val stiffness: Float
        get() = 0.7f

    override val damping: Float
        get() = 1.0f
}
