package game

import app.gamelevel.GameLevel
import sudoku.YesNo

/**
 * The interface for tour controllers
 */
interface TourController {
    /**
     * @return true if the controller is active
     */
    fun isActive(): Boolean

    /**
     * @param level the [GameLevel]
     */
    fun attach(level: GameLevel, choice: YesNo)

    fun start()

    fun stop()

    fun release()
}
