package o7

/**
 * Formats primitive arrays as strings of the form `[element1, element2, element3]`,
 * reading every element as an unsigned value. A null array gives "null".
 */
object c_2 {

    /**
     * Converts a byte array to a formatted string representation of its unsigned values.
     *
     * @param bytes The byte array to format, can be null
     * @return Formatted string like "[1, 2, 255]" or "null" if input is null
     */
    @JvmStatic
    fun a(bytes: ByteArray?): String =
        bytes?.joinToString(prefix = "[", postfix = "]", separator = ", ") { it.toUByte().toString() } ?: "null"

    /**
     * Converts an integer array to a formatted string representation of its unsigned values.
     *
     * @param ints The integer array to format, can be null
     * @return Formatted string like "[1, 2, 3]" or "null" if input is null
     */
    @JvmStatic
    fun b(ints: IntArray?): String =
        ints?.joinToString(prefix = "[", postfix = "]", separator = ", ") { it.toUInt().toString() } ?: "null"

    /**
     * Converts a short array to a formatted string representation of its unsigned values.
     *
     * @param shorts The short array to format, can be null
     * @return Formatted string like "[1, 2, 3]" or "null" if input is null
     */
    @JvmStatic
    fun c(shorts: ShortArray?): String =
        shorts?.joinToString(prefix = "[", postfix = "]", separator = ", ") { it.toUShort().toString() } ?: "null"

    /**
     * Converts a long array to a formatted string representation of its unsigned values.
     *
     * @param longs The long array to format, can be null
     * @return Formatted string like "[1, 2, 3]" or "null" if input is null
     */
    @JvmStatic
    fun d(longs: LongArray?): String =
        longs?.joinToString(prefix = "[", postfix = "]", separator = ", ") { it.toULong().toString() } ?: "null"
}
