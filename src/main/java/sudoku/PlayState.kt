/*
 * Lists the possible play states of a game, from not yet started to end.
 */
package sudoku

enum class PlayState {
    NOT_YET_STARTED,
    IN_PROGRESS,
    PAUSE,
    PAUSING,
    END
}
