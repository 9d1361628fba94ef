/*
 * Declares callbacks for conflict reports, play progress with time, layout changes, visibility and
 * enabled toggles, and show, hide and finish events.
 */
package game

import puzzle.GridSolver
import sudoku.PlayState

interface TourListener {
    fun onState(report: GridSolver.ConflictReport)
    fun onProgress(state: PlayState, time: Long)
    fun onLayout(width: Int, height: Int, changed: Boolean)
    fun onVisibilityChanged(visible: Boolean, animated: Boolean)
    fun onEnabledChanged(enabled: Boolean, animated: Boolean)
    fun onShow()
    fun onHide()
    fun onFinish()
}
