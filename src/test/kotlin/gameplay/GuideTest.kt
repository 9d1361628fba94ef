package gameplay

import app.level.LevelKind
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
import screens.dialog
import screens.field
import screens.openFirstSlot
import screens.press
import screens.startReady
import screens.tapGl

/** The UI tour over a first game, and the tutorial pages over a tutorial level. */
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
        p.tourTap("nextButton"); p.tourTap("nextButton"); assertEquals(2, step())
        p.tourTap("skipButton")
        assertFalse(tour.isVisible)
        assertTrue(prefs.getBoolean(TourPrefs.TourStatus.Shown.name, false))
        assertFalse(prefs.getBoolean(TourPrefs.TourStatus.Completed.name, false))

        // The top bar's help icon replays it from step 1; next on the last step ends it as completed.
        val info: GameProgressView = field(p.screen, "gameInformation")
        p.host.tapGl(info.leftBox.x, info.leftBox.y)
        assertTrue(tour.isVisible); assertEquals(1, step())
        while (tour.isVisible) p.tourTap("nextButton")
        assertTrue(prefs.getBoolean(TourPrefs.TourStatus.Completed.name, false))
    }

    @Test
    fun tutorialPagesStepOnAsThePlayerDoesWhatTheyAsk() {
        val host = startReady()
        host.openFirstSlot(LevelKind.TUTORIAL)
        val play: PlayDialog = host.dialog("playDialog")
        host.press(play, play.playButton)
        val screen = host.activity.screenRender.gameScreen
        val tutorial: GamePlayScene = field(screen, "gameTutorial")
        assertTrue(host.drawUntil(600) { tutorial.isTutorialActive && !field<Boolean>(tutorial, "locked") })
        val data = field<Lazy<TutorialData>>(tutorial, "boardLazy").value
        fun step(): Int = field(tutorial, "stepIndex")
        host.drawFrames(60)
        assertEquals(0, step())
        // Each page of the first tutorial asks for its next button; a cell tap does not step it on.
        val pages = data.nextAble.size
        assertTrue(pages > 1 && data.nextAble.all { it })
        Play.attachTo(host).cell(40); host.drawFrames(30)
        host.drawFrames(60)
        assertEquals(0, step())
        val next: IconStrip = field(tutorial, "numberPanel")
        for (s in 1 until pages) {
            host.press(tutorial, next); host.drawFrames(30)
            assertEquals(s, step())
        }
    }
}
