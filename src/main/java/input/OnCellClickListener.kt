/*
 * Callback through which a board reports a completed tap on one cell.
 */
package input

import game.GameBoard

/**
 * Told when a tap on the board ends on the cell it started on.
 */
interface OnCellClickListener {
    fun onCellClick(board: GameBoard, index: Int)
}
