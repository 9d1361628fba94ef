package sudoku

import app.gamelevel.GameLevel

/**
 * Formula for star rating calculation:
 * StarRating is based on player's playing move count / GameLevel target move count
 * If playing move count is at most the target move count, player will get 3 stars,
 * if playing move count is at most 1.5 times the target move count, player will get 2 stars,
 * Otherwise, player will get 1 star.
 */
enum class StarRating(
	val code: Int,
    val starCount: Int,
    val ratio: Float) {

    NOT_YET(0, 0, 1f),
    /**
     * STAR_1's ratio is never read, because STAR_1 is the fallback when neither bound holds.
     */
    STAR_1(1, 1, -100f),
    STAR_2(2, 2, 1.5f),
    STAR_3(3, 3, 1f);

    companion object {
        fun fromCode(code: Int): StarRating? {
            for (entry in StarRating.values()) {
                if (entry.code == code) return entry
            }
            return null
        }

        fun fromGameLevel(gameLevel: GameLevel): StarRating {
            val movesPlayed = gameLevel.elapsedTime.toFloat()
            val movesTarget = gameLevel.baseTime.toFloat()

            return when {
                // Example: with a target of 20 moves, up to 20 played gives 3 stars, up to 30
                // gives 2, and more gives 1. NOT_YET is never returned here.
                movesPlayed <= STAR_3.ratio * movesTarget -> STAR_3
                movesPlayed <= movesTarget * STAR_2.ratio -> STAR_2
                else -> STAR_1
            }
        }
    }
}
