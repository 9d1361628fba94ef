package app.input

/**
 * Basic control over a running task.
 */
interface TaskControl {
    fun start()
    fun pause()
    fun resume()
    fun cancel()
}
