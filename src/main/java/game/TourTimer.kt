package game

/**
 * The interface for timed functions
 */
interface TourTimer {
    fun setDelay(delay: Long)
    fun tick()
}
