package ads

/**
 * @property SINGLE One ad zone for the placement.
 * @property WATER_FALL Two or more ad zones for the placement.
 */
enum class AdStrategy {
    SINGLE,
    WATER_FALL;
    companion object{
        /**
         * A count of one or less, including zero or negative, gives SINGLE.
         */
        fun fromCount(count: Int):AdStrategy = if(count > 1) WATER_FALL else SINGLE
    }
}
