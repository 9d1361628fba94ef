package app.database

/**
 * Utility for converting Boolean to Int and vice versa for SQLite field arguments
 */
class BoolIntUtil {
    companion object converter {
        // Return boolean "1 to true" for SQLite field storage values
        fun toBoolean(arg: Int): Boolean {
            // Only 1 maps to true. Any other stored value, such as 2 or -1, reads as false.
            return arg == 1
        }

        // Return int "true to 1" for SQLite field storage values
        fun toInt(arg: Boolean): Int {
            return if (arg) 1 else 0
        }
    }
}
