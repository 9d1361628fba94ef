package app.core

/**
 * The three outcomes a screen can report back: success, failure or cancel.
 */
interface ScreenActions {
    fun onSuccess()
    fun onFailure()
    fun onCancel()
}
