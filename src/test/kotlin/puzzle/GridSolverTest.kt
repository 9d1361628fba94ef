/*
 * Checks GridSolver against one complete, valid grid: analyze with and without its strict flag,
 * and the candidate digits buildCandidateMap finds for emptied cells.
 */
package puzzle

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class GridSolverTest {
    private val solved = ("534678912672195348198342567859761423426853791" +
        "713924856961537284287419635345286179").map { it - '0' }.toIntArray()
    /**
     * Box numbers 1 to 9 in reading order: cell 40, row 4 and column 4, gives 1 × 3 + 4 / 3 + 1 =
     * 5.
     */
    private val boxes = IntArray(81) { (it / 27) * 3 + (it % 9) / 3 + 1 }
    private val solver = GridSolver(boxes, IntArray(81))

    @Test
    fun analyzeReportsAWrongPencilMarkAndAnUnfilledCellWhenAsked() {
        val values = solved.copyOf()
        values[0] = 0 // solution 5
        values[40] = 0 // solution 5
        val candidates = Array(81) { BooleanArray(10) }
        candidates[0][5] = true
        candidates[0][3] = true // 3 already stands in row 0: a wrong entry
        val solution = ByteArray(81) { solved[it].toByte() }

        // With the flag true, an empty cell with no pencil marks counts as unfilled and is flagged
        // alongside the wrong mark in cell 0.
        val report = solver.analyze(values, solution, candidates, true)
        assertTrue(report.hasConflicts)
        assertEquals(1, report.conflictCount)
        assertTrue(report.conflictCells[0])
        assertEquals(1, report.unfilledCount) // cell 40 has no mark at all
        assertTrue(report.conflictCells[40])

        val lenient = solver.analyze(values, solution, candidates, false)
        // With the flag false the same unmarked cell is neither counted nor flagged.
        assertEquals(0, lenient.unfilledCount)
        assertFalse(lenient.conflictCells[40])
    }

    @Test
    fun buildCandidateMapGivesTheDigitsRowColumnAndBoxAllow() {
        val grid = solved.copyOf()
        for (cell in intArrayOf(0, 1, 9, 10, 4)) grid[cell] = 0 // solutions 5, 3, 6, 7, 7
        val map = solver.buildCandidateMap(grid)
        // Only the emptied cells appear as keys.
        assertEquals(setOf(0, 1, 9, 10, 4), map.keys)
        assertEquals(listOf(5), map[0]) // row allows 3,5,7; column 5,6; box 3,5,6,7
        assertEquals(listOf(3, 7), map[1])
        assertEquals(listOf(6), map[9])
        assertEquals(listOf(7), map[10])
        assertEquals(listOf(7), map[4])
    }
}
