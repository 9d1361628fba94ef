// Test helpers for the gameplay tests: a game reached from the program's start (title → level menu
// → slots → play dialog), and taps on its cells and buttons where the screen draws them.
package gameplay

import game.GameBoard
import game.GameEngine
import game.GameScreen
import game.TourGuide
import graphics.sprites.FrameView
import host.Host
import screens.field
import screens.playFirstSlot
import screens.startReady
import screens.tapGl

class Play(val host: Host, start: Boolean = true) {
    val screen: GameScreen = host.activity.screenRender.gameScreen
    val engine: GameEngine = screen.engine
    val board: GameBoard = field(screen, "gameBoard")
    val tour: TourGuide = field(screen, "tourGuide")
    val answer: ByteArray = field(engine, "answer")
    val level = if (start) host.playFirstSlot() else host.activity.screenRender.gameScreen.let { field<game.GameProgressView>(it, "gameInformation").gameLevel }

    /** A tap in the middle of cell [i] (GL space: the board's top is its highest y). */
    fun cell(i: Int) {
        // w is one cell's side. For cell 10 on a 9-cell board (column 1, row 1), the tap lands at
        // left + 1.5w and top − 1.5w.
        val w = (board.boardRight - board.boardLeft) / board.size
        host.tapGl(board.boardLeft + (i % board.size + 0.5f) * w, board.boardTop - (i / board.size + 0.5f) * w)
    }

    /** A tap on the screen's button held in field [name] (a digit: "1".."9"). */
    fun press(name: String) {
        // A digit name picks numberButtons[d − 1]; any other name is read as a field of the
        // screen.
        val b: FrameView = name.toIntOrNull()?.let { field<Array<FrameView>>(screen, "numberButtons")[it - 1] } ?: field(screen, name)
        host.tapGl(b.getFrameSpacing(), b.getFrameDepth())
    }

    /** Cell [i] by tap, then digit [d] by tap. */
    fun put(i: Int, d: Int) { cell(i); press("$d") }

    fun empties() = (0 until 81).filter { board.colorAt(it) == 0 }
    /**
     * Maps 9 to 1 and 4 to 5: always in 1..9 and never the answer.
     */
    fun wrong(i: Int) = answer[i] % 9 + 1

    /** Draws frames, running the main looper's animations (auto pencil marks, mistake check). */
    fun run(frames: Int) = host.drawFrames(frames)

    companion object {
        /** The game the program already shows on [host]. */
        fun attachTo(host: Host) = Play(host, false)

        /** The program started and a new game of the first L01 slot on; the tour [skipTour]ped by taps. */
        fun start(skipTour: Boolean = true): Play {
            val p = Play(startReady())
            // Waits up to 300 frames until the answer array is filled and the game is in progress.
            // The same array reference is read throughout, so answer[0] changes when the board is
            // set up.
            check(p.host.drawUntil(300) { p.answer[0].toInt() != 0 && p.engine.run { field<Any>(p.screen, "gameInformation") as game.GameProgressView }.gameState == sudoku.PlayState.IN_PROGRESS })
            p.run(30)
            // Next comes before skip because skip does nothing on the tour's first page.
            if (skipTour && p.tour.isVisible) { p.tourTap("nextButton"); p.tourTap("skipButton") }
            return p
        }
    }

    fun tourTap(name: String) {
        val b: app.ui.IconStrip = field(tour, name)
        run(30)
        host.tapGl(b.x, b.y)
    }
}
