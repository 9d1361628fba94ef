/*
 * Drives the assist buttons of a started game through Play's taps and reads the board back after
 * each. Auto pencil marks must equal each empty cell's allowed digits. Marker level 2 must tint
 * exactly the cells holding or marked with the picked digit. Check mistakes must flag only the
 * wrong digit, and the technique hint must name its step. Reflection writes the counters behind
 * the assists before they are pressed. Two further cases cover the advanced check's prompt and the
 * settings it stores, and a hint's bar opening its technique's tutorial and returning.
 */
package gameplay

import app.core.App
import game.GameBoardView
import game.GamePlayScene
import app.ui.IconStrip
import graphics.RecordingGl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import puzzle.HintFinder
import sudoku.MarkerMode
import sudoku.PendingMode
import screens.field
import screens.dialog
import screens.tapGl
import screens.press
import app.screen.AskNextDialog
import app.screen.QuizScreen
import app.core.SettingsStore
import app.gamelevel.LevelStars
import sudoku.TutorialKind
import screens.appContext

/** The assist buttons: auto pencil marks, check mistakes, technique hint and marker. */
@RunWith(RobolectricTestRunner::class)
class AssistTest {
    /** Digits no cell of [i]'s row, column or 3x3 box holds. */
    private fun allowed(p: Play, i: Int): List<Int> {
        // it / 27 is a cell's band of three rows and it % 9 / 3 its stack of three columns. Equal
        // band and stack means the same box: for i = 40, band 1 and stack 1 give rows 3 to 5,
        // columns 3 to 5. Cell i counts as its own peer, but it is empty, so it rules nothing out.
        val peers = (0 until 81).filter { it / 9 == i / 9 || it % 9 == i % 9 || (it / 27 == i / 27 && it % 9 / 3 == i % 9 / 3) }
        // colorAt gives the digit a cell shows, or 0 when it is empty.
        return (1..9).filter { d -> peers.none { p.board.colorAt(it) == d } }
    }

    private fun marks(p: Play, i: Int) = (1..9).filter { p.board.pendingModeAt(i, it) != PendingMode.NONE }

    @Test
    fun autoPencilMarksThenMarkerTintsThenMistakesAreMarkedThenAHintNamesItsStep() {
        val p = Play.start()
        val b = p.board
        App.getInstance().awaitPropertyData().apply {
            // The three counters are private fields, so each is made accessible and set to 5.
            for (n in listOf("checkMistakes", "techniqueHints", "markers")) javaClass.getDeclaredField(n).also { it.isAccessible = true }.setInt(this, 5)
        }
        // A wrong digit first (placed with no marks around, so no prompt), kept for the mistake check.
        val wrongCell = p.empties().first()
        // wrong() is answer % 9 + 1, which always differs from the answer.
        p.put(wrongCell, p.wrong(wrongCell))
        p.press("autoPencilButton")
        // The explanation shown first is confirmed, as a player does.
        val ask: AskNextDialog = p.host.dialog("interstitialDialog")
        assertTrue(ask.isVisible)
        // Pressing the dialog's noArea confirms the explanation, so the marks are filled in.
        p.host.press(ask, ask.noArea)
        p.run(400)
        val empties = p.empties()
        // Both lists filter 1..9 in order, so the comparison needs no sorting.
        empties.forEach { assertEquals("cell $it", allowed(p, it), marks(p, it)) }

        // Marker: level 1, then level 2 tints each cell holding or marked with the picked digit.
        p.press("markerButton"); assertEquals(MarkerMode.MARKER_LEVEL1, b.currentMarkerMode())
        p.press("markerButton"); assertEquals(MarkerMode.MARKER_LEVEL2, b.currentMarkerMode())
        val given = (0 until 81).first { b.valueAt(it) != 0 }
        val d = b.valueAt(given)
        p.cell(given)
        val rec = RecordingGl()
        b.render(rec.gl)
        val m = MarkerMode.MARKER_LEVEL2
        // Counts glColor4f calls whose red/blue and green/blue ratios match MARKER_LEVEL2 within
        // 0.01. Comparing ratios lets a tint scaled by brightness still match. Blue must be
        // positive to divide by it.
        val tinted = rec.calls.count { (n, a) ->
            n == "glColor4f" && a[2] as Float > 0f && Math.abs(a[0] as Float / (a[2] as Float) - m.red / m.blue) < 0.01f &&
                Math.abs(a[1] as Float / (a[2] as Float) - m.green / m.blue) < 0.01f
        }
        // Expected count: the cells showing digit d, plus the empty cells with d among their
        // pencil marks.
        assertEquals((0 until 81).count { b.colorAt(it) == d || (b.colorAt(it) == 0 && d in marks(p, it)) }, tinted)
        p.press("markerButton"); assertEquals(MarkerMode.MARKER_PAUSE, b.currentMarkerMode())

        // Check mistakes marks the wrong digit (a basic level, not requirement.advanced, leaves
        // empty cells unchecked); erasing it clears the way for a hint.
        p.engine.onEnabledChanged(true, true)
        p.press("checkMistakeButton")
        p.run(400)
        val popup: game.MistakePopup = field(p.screen, "mistakePopup")
        assertTrue(popup.isVisible)
        // Only the wrong cell is highlighted; empty cells are not flagged at this level.
        assertEquals(listOf(wrongCell), b.highlightedCells()!!.map { it.toInt() })
        // A tap on the popup's top bar closes it.
        p.host.press(popup, popup.topBar)
        assertFalse(popup.isVisible)
        p.cell(wrongCell); p.press("eraseButton")
        assertEquals(0, b.colorAt(wrongCell))

        // A technique hint on the marked board: the panel names the step and selects its cells.
        val hint: GameBoardView = field(p.screen, "gameTechHint")
        p.press("techniqueHintButton"); p.run(60)
        assertTrue(hint.isBoardActive())
        val technique: HintFinder.Technique? = field(hint, "hintType")
        assertNotNull(technique)
        assertTrue(hint.selectedCells.isNotEmpty())
        val label: Any = field(hint, "textLabel")
        // Every cell the hint selects is still empty.
        hint.selectedCells.forEach { assertEquals(0, b.colorAt(it)) }
        // A single names the digit its cell takes ("Last empty cell: it takes 9.").
        val text = field<Any>(label, "text").toString()
        // The label's text goes in as the failure message. It must name the answer digit of some
        // selected cell.
        assertTrue(text, text.isNotBlank() && hint.selectedCells.any { text.contains("${p.answer[it]}") })
        // Its close button reaches down over the bottom menu, and closes the panel.
        p.host.tapGl(hint.keypad.x, hint.keypad.y)
        assertFalse(hint.isBoardActive())
    }

    /**
     * Levels from the naked-single tutorial on also check empty cells. With pencil marks in use,
     * empty cells without marks ask first (the check-answers prompt): retry shows only the wrong
     * digit; counting them marks them too, and with its box unticked the next check flags them
     * without asking.
     */
    @Test
    fun anAdvancedCheckAsksThenMarksTheEmptyCellsWithoutMarks() {
        val p = Play.start()
        val b = p.board
        val wrongCell = p.empties().first()
        p.put(wrongCell, p.wrong(wrongCell))
        // Picks an empty cell in neither the wrong cell's row nor its column, to receive one
        // pencil mark.
        val marked = p.empties().first { it / 9 != wrongCell / 9 && it % 9 != wrongCell % 9 }
        // Pencil on, the cell's answer put as a mark, then pencil off, so only this empty cell has
        // a mark.
        p.press("pencilButton"); p.put(marked, p.answer[marked].toInt()); p.press("pencilButton")
        // A level from the naked-single tutorial on, so the check also covers empty cells.
        val level = LevelStars(TutorialKind.NAKED_SINGLE.index)
        val quiz: QuizScreen = p.host.dialog("creditsDialog")
        fun flags() = b.highlightedCells()?.map { it.toInt() }.orEmpty().sorted()
        // Each check runs markMistakesFor, draws 400 frames and returns the highlighted cells
        // sorted.
        fun check(): List<Int> { p.engine.markMistakesFor(level); p.run(400); return flags() }
        fun ask(button: app.sprite.SideSprite) { assertTrue(quiz.isVisible); p.host.press(quiz, button); p.run(400) }

        // The first check shows the prompt before it flags anything.
        assertEquals(emptyList<Int>(), check())
        // The third button retries. Only the wrong digit gets flagged, and "PrKC" is stored as
        // false.
        ask(quiz.getThirdButton())
        assertEquals(listOf(wrongCell), flags())
        assertFalse(SettingsStore.obtain(appContext).getBoolean("PrKC", true))

        // Expected flags: the wrong cell plus every empty cell without a mark, which means every
        // empty cell except the marked one.
        val flagged = (listOf(wrongCell) + p.empties().filter { it != marked }).sorted()
        check()
        // The first button unticks the prompt's box before the second button counts the unmarked
        // cells.
        p.host.press(quiz, quiz.getFirstButton())
        ask(quiz.getSecondButton())
        assertEquals(flagged, flags())
        assertFalse(SettingsStore.obtain(appContext).getBoolean("PrKE", true))
        assertTrue(SettingsStore.obtain(appContext).getBoolean("PrKC", false))
        // With the box unticked, a later check flags the same cells at once, with no prompt.
        assertEquals(flagged, check())
        assertFalse(quiz.isVisible)
    }

    /**
     * The hint panel's bar opens the tutorial of the technique it names (a last empty cell has
     * none: its bar takes no tap); the tutorial's return-to-game panel closes it over the same board.
     */
    @Test
    fun aHintsBarOpensItsTechniquesTutorialWhoseReturnPanelGoesBackToTheGame() {
        val p = Play.start()
        // 50 hint uses, enough for the up to 30 rounds below.
        App.getInstance().awaitPropertyData().apply { javaClass.getDeclaredField("techniqueHints").also { it.isAccessible = true }.setInt(this, 50) }
        val hint: GameBoardView = field(p.screen, "gameTechHint")
        // A last-empty-cell hint has no tutorial, so its bar takes no tap. Its cell is filled and
        // another hint is asked, until some other technique comes up.
        for (step in 0 until 30) {
            p.press("techniqueHintButton"); p.run(60)
            if (field<HintFinder.Technique?>(hint, "hintType") != HintFinder.Technique.FILL_LAST_ONE) break
            assertFalse(hint.toolbar.isTouchable)
            p.host.tapGl(hint.keypad.x, hint.keypad.y)
            hint.selectedCells.first().let { p.put(it, p.answer[it].toInt()) }
        }
        // The bar is touchable here only if a hint of another technique came up within the 30
        // rounds.
        assertTrue(hint.toolbar.isTouchable)
        val empties = p.empties()
        p.host.tapGl(hint.toolbar.x, hint.toolbar.y)
        val tutorial: GamePlayScene = field(p.screen, "gameTutorial")
        assertTrue(p.host.drawUntil(600) { tutorial.isVisible && !field<Boolean>(tutorial, "locked") })
        assertFalse(hint.isBoardActive())
        val back: IconStrip = field(tutorial, "tutorialPanel")
        p.host.tapGl(back.x, back.y)
        assertFalse(tutorial.isVisible)
        // Returning from the tutorial leaves the board's empty cells as they were.
        assertEquals(empties, p.empties())
    }
}
