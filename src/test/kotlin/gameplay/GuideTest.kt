/*
 * Covers the UI tour over a first game and the tutorial pages. The tour case steps forward and
 * back and shows that skip does nothing on the first page. It checks the Shown and Completed flags
 * in TourPrefs, then replays the tour from the help icon to its end. The tutorial cases open
 * tutorial slots from the level menu and check what steps a page on: its next button, its marked
 * cell or the right digit. They also check that backing onto a digit page removes the digit and
 * that a slot reopens its tutorial after each quit. The last case opens a saved L03 game's
 * tutorial from the play dialog's left button.
 */
package gameplay

import app.gamelevel.GameLevelScreen
import app.level.LevelKind
import app.level.LevelMeter
import app.level.LevelScreen
import app.screen.BottomPopup
import app.screen.PlayDialog
import app.ui.IconStrip
import game.GamePlayScene
import game.GameProgressView
import game.TourPrefs
import game.TutorialData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import screens.back
import screens.dialog
import screens.field
import screens.openLevelMenu
import screens.openFirstSlot
import screens.press
import screens.settle
import screens.startReady
import screens.tapBounds
import screens.tapGl
import sudoku.PlayState

/** The UI tour over a first game, and the tutorial pages over a tutorial level or a saved game. */
@RunWith(RobolectricTestRunner::class)
class GuideTest {
    @Test
    fun tourStepsOnAndBackSkipsAndIsSavedAsShownThenHelpReplaysItToItsEnd() {
        val prefs = TourPrefs.obtain(screens.appContext)
        prefs.setBoolean(TourPrefs.TourStatus.Shown.name, false) // the one prefs object outlives a test
        val p = Play.start(skipTour = false)
        val tour = p.tour
        fun step(): Int = field(tour, "stepIndex")
        assertTrue(tour.isVisible); assertEquals(0, step())
        p.tourTap("nextButton"); assertEquals(1, step())
        p.tourTap("backButton"); assertEquals(0, step())
        p.tourTap("skipButton"); assertTrue(tour.isVisible) // no skip on the first page
        // From page 0, two taps on next reach page 2, where skip does work.
        p.tourTap("nextButton"); p.tourTap("nextButton"); assertEquals(2, step())
        p.tourTap("skipButton")
        assertFalse(tour.isVisible)
        // Skipping stores the tour as shown but not as completed.
        assertTrue(prefs.getBoolean(TourPrefs.TourStatus.Shown.name, false))
        assertFalse(prefs.getBoolean(TourPrefs.TourStatus.Completed.name, false))

        // The top bar's help icon replays it from step 1; next on the last step ends it as completed.
        val info: GameProgressView = field(p.screen, "gameInformation")
        // The progress bar's left box is the help icon. The replay starts at step 1, not 0.
        p.host.tapGl(info.leftBox.x, info.leftBox.y)
        assertTrue(tour.isVisible); assertEquals(1, step())
        while (tour.isVisible) p.tourTap("nextButton")
        assertTrue(prefs.getBoolean(TourPrefs.TourStatus.Completed.name, false))
    }

    @Test
    fun tutorialPagesStepOnAsThePlayerDoesWhatTheyAsk() {
        // The second tutorial slot (cross-hatching), opened from the level menu like the first.
        val host = startReady()
        host.openFirstSlot(LevelKind.TUTORIAL)
        val play: PlayDialog = host.dialog("playDialog")
        // The first slot's dialog is closed and settled before the second slot is tapped.
        host.press(play, play.closeButton); host.settle(play)
        host.tapBounds(field<GameLevelScreen>(host.activity.screenRender, "gameLevelScreen").gameLevels[1].bounds)
        host.press(play, play.playButton)
        val screen = host.activity.screenRender.gameScreen
        val tutorial: GamePlayScene = field(screen, "gameTutorial")
        assertTrue(host.drawUntil(600) { tutorial.isTutorialActive && !field<Boolean>(tutorial, "locked") })
        val data = field<Lazy<TutorialData>>(tutorial, "boardLazy").value
        fun step(): Int = field(tutorial, "stepIndex")
        host.drawFrames(60)
        assertEquals(0, step())
        // Its first pages ask for their next button; a cell tap does not step them on.
        val p = Play.attachTo(host)
        // cellPage is the first page that next cannot step past. It must come after page 1, and
        // the page after it must also wait for an action.
        val cellPage = data.nextAble.indexOf(false)
        assertTrue(cellPage > 1 && !data.nextAble[cellPage + 1])
        p.cell(40); p.run(60)
        assertEquals(0, step())
        val next: IconStrip = field(tutorial, "numberPanel")
        // Next is pressed cellPage + 1 times. With cellPage = 3 the steps read 1, 2, 3, 3.
        for (s in 1..cellPage + 1) {
            host.press(tutorial, next); p.run(30)
            assertEquals(minOf(s, cellPage), step()) // not past the page that asks for a cell
        }
        // That page asks for its marked cell: another cell, or a digit for it, does not step it on.
        val target = data.pointedCellIndexes[cellPage]!![0].toInt()
        val other = p.empties().first { it != target }
        p.put(other, p.answer[other].toInt()); p.run(30)
        // The other cell stays empty, so that page takes no digit.
        assertEquals(cellPage, step()); assertEquals(0, p.board.colorAt(other))
        p.cell(target); p.run(30)
        assertEquals(cellPage + 1, step())
        // The next page asks for the cell's digit: a wrong digit does not step it on, the right one does.
        p.press("${p.wrong(target)}"); p.run(30)
        assertEquals(cellPage + 1, step())
        p.press("${p.answer[target]}"); p.run(30)
        assertEquals(cellPage + 2, step()); assertEquals(p.answer[target].toInt(), p.board.colorAt(target))
        // Back onto the digit page takes the digit out again.
        host.press(tutorial, field<IconStrip>(tutorial, "hintPanel")); p.run(30)
        assertEquals(cellPage + 1, step()); assertEquals(0, p.board.colorAt(target))
    }

    @Test
    fun aTutorialSlotOpensAndStepsOnAgainEachTimeAfterTheLastBoardSlidOut() {
        val host = startReady()
        val slots: GameLevelScreen = field(host.activity.screenRender, "gameLevelScreen")
        val play: PlayDialog = host.dialog("playDialog")
        val pause: BottomPopup = host.dialog("pauseDialog")
        val tutorial: GamePlayScene = field(host.activity.screenRender.gameScreen, "gameTutorial")
        host.openFirstSlot(LevelKind.TUTORIAL)
        // Each round steps page 0 on to 1, quits, waits until the board has slid out, then taps
        // the slot again to reopen its play dialog.
        for (round in 1..3) {
            // The first time a new game; then the slot's game in progress.
            host.press(play, if (round == 1) play.playButton else play.rightButton)
            assertTrue(host.drawUntil(600) { tutorial.isVisible && field<Int>(tutorial, "stepIndex") == 0 && !field<Boolean>(tutorial, "locked") })
            host.drawFrames(60)
            host.press(tutorial, field<IconStrip>(tutorial, "numberPanel")); host.drawFrames(30)
            assertEquals(1, field<Int>(tutorial, "stepIndex"))
            // Quit from the pause menu: the board slides out to the slots.
            host.back(); host.press(pause, pause.getSecondButton())
            check(host.drawUntil(300) { slots.isVisible && !host.activity.screenRender.gameScreen.isVisible })
            host.drawFrames(60)
            host.tapBounds(slots.gameLevels[0].bounds)
        }
    }

    @Test
    fun thePlayDialogsLeftButtonOnASavedGameShowsItsLevelsTutorial() {
        // L03 slot 6: a game started and quit, then the slot's play dialog explains it.
        val host = startReady()
        val render = host.activity.screenRender
        val slots: GameLevelScreen = field(render, "gameLevelScreen")
        val play: PlayDialog = host.dialog("playDialog")
        val pause: BottomPopup = host.dialog("pauseDialog")
        val info: GameProgressView = field(render.gameScreen, "gameInformation")
        val tutorial: GamePlayScene = field(render.gameScreen, "gameTutorial")
        host.openLevelMenu()
        // Finds the L03 meter among the level menu's items and taps its bounds.
        host.tapBounds((field<LevelScreen>(render, "levelScreen").first { it is LevelMeter && it.level == LevelKind.L03 } as LevelMeter).getBounds())
        check(host.drawUntil(600) { slots.isVisible })
        host.drawFrames(30); host.tapBounds(slots.gameLevels[6].bounds)
        host.press(play, play.playButton)
        check(host.drawUntil(600) { info.gameState == PlayState.IN_PROGRESS })
        host.back(); host.press(pause, pause.getSecondButton())
        check(host.drawUntil(300) { slots.isVisible && !render.gameScreen.isVisible })
        host.drawFrames(60); host.tapBounds(slots.gameLevels[6].bounds)
        host.press(play, play.leftButton)
        assertTrue(host.drawUntil(600) { tutorial.isVisible && !field<Boolean>(tutorial, "locked") })
        host.drawFrames(30)
        val pages = field<Lazy<TutorialData>>(tutorial, "boardLazy").value.ordinalIdResIds
        // Resource ids are compared by entry name, which is built from L03's selector index.
        assertEquals("app_game_level_ordinal_id${LevelKind.L03.selector.index}_0", host.activity.resources.getResourceEntryName(pages[0]))
    }
}
