/*
 * Enumerates the pattern types, each with a fixed integer code.
 */
package sudoku

enum class PatternType(val code: Int) {
    BASIC(0),
    DIAGONAL(1),
    WINDOW(2),
    SINUSOID(3),
    COLORS(4),
    ZIGZAG(5);

    companion object
}
