/*
 * Receives touch, fling and back-press callbacks, each returning a Boolean result.
 */
package app.input

interface TouchHandler {
    fun onTouchUp(x: Float, y: Float): Boolean
    fun onBackPressed(): Boolean
    fun onTouchDown(x: Float, y: Float): Boolean
    fun onTouchMove(x: Float, y: Float): Boolean
    fun isEnabled(): Boolean
    fun onFling(velocityX: Float, velocityY: Float): Boolean
}
