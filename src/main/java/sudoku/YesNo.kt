/*
 * A two-valued choice, with NO declared first so it has ordinal 0.
 */
package sudoku

enum class YesNo {
    NO,
    YES
}
