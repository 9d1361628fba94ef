/*
 * Vertical anchor choices passed to the language text draw calls.
 */
package app.text

enum class VerticalPosition { TOP, CENTER, BOTTOM }
