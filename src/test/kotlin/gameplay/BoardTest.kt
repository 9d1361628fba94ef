/*
 * Plays a started game through taps only and checks the board after each one. Givens show their
 * answers and ignore digits put on them. A placed digit can be undone, redone and erased. Pencil
 * marks toggle per digit, and erasing them all is undone in one step. Number lock holds a digit
 * and places it on each tapped empty cell, and with erase held it clears them.
 */
package gameplay

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import sudoku.NumLock
import sudoku.PendingMode

/** A level started from the play dialog, its cells and the digit, pencil, erase, undo and redo buttons tapped. */
@RunWith(RobolectricTestRunner::class)
class BoardTest {
    @Test
    fun givensShowAndTapsPlaceMarkEraseUndoAndRedo() {
        val p = Play.start()
        val b = p.board
        assertFalse("tour skipped", p.tour.isVisible)
        val givens = (0 until 81).filter { b.valueAt(it) != 0 }
        // A sudoku with a unique solution needs at least 17 givens; 81 would leave no cell to
        // play.
        assertTrue(givens.size in 17..80)
        givens.forEach { assertEquals(p.answer[it].toInt(), b.colorAt(it)) }
        val (c1, c2) = p.empties()
        p.put(c1, p.answer[c1].toInt())
        assertEquals(p.answer[c1].toInt(), b.colorAt(c1))
        p.put(c2, p.wrong(c2))
        assertEquals(p.wrong(c2), b.colorAt(c2))
        p.press("undoButton"); assertEquals(0, b.colorAt(c2))
        p.press("redoButton"); assertEquals(p.wrong(c2), b.colorAt(c2))
        p.press("eraseButton"); assertEquals(0, b.colorAt(c2))
        // A given cell keeps its answer when another digit is put on it.
        p.put(givens[0], p.wrong(givens[0])); assertEquals(p.answer[givens[0]].toInt(), b.colorAt(givens[0]))

        // Pencil marks: two marks on, one off again; erasing them all is one grouped move.
        p.press("pencilButton"); assertEquals(PendingMode.PENDING1, p.engine.pendingMode)
        // 3 comes from put(), then 4 and 5 by button; pressing 5 again takes that mark off,
        // leaving 3 and 4.
        p.put(c2, 3); p.press("4"); p.press("5"); p.press("5")
        assertEquals(listOf(3, 4), marks(p, c2))
        p.press("pencilButton"); assertEquals(PendingMode.NONE, p.engine.pendingMode)
        p.press("eraseButton"); assertEquals(emptyList<Int>(), marks(p, c2))
        // One undo brings both marks back, so the erase was recorded as a single move.
        p.press("undoButton"); assertEquals(listOf(3, 4), marks(p, c2))
        p.press("redoButton"); assertEquals(emptyList<Int>(), marks(p, c2))

        // Number lock: the digit is held, each tapped empty cell takes it; erase then clears taps.
        p.press("numLockButton"); assertEquals(NumLock.ON, p.engine.numLock)
        val d = p.answer[c1].toInt()
        val cells = p.empties().filter { p.answer[it].toInt() == d }.take(2)
        p.press("$d"); cells.forEach { p.cell(it) }
        cells.forEach { assertEquals(d, b.colorAt(it)) }
        // With the lock on and erase held, a tap on a filled cell empties it.
        p.press("eraseButton"); p.cell(cells[0])
        assertEquals(0, b.colorAt(cells[0]))
        p.press("numLockButton"); assertEquals(NumLock.OFF, p.engine.numLock)
    }

    private fun marks(p: Play, i: Int) = (1..9).filter { p.board.pendingModeAt(i, it) != PendingMode.NONE }
}
