package game

/**
 * The interface for timed functions
 */
interface TourTimer {
    fun onResume(pausedMillis: Long)
    fun onPause()
}
