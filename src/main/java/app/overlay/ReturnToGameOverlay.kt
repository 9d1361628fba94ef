/*
 * An overlay scene that calls onReturnToGame on its listener each time it resumes, after the base
 * resume work.
 */
package app.overlay

import android.content.Context

/**
 * A Page with image
 */
class ReturnToGameOverlay(
    context: Context,
    screenWidth: Int,
    screenHeight: Int,
    private val returnListener: ReturnToGameListener
): OverlayScene(context, screenWidth, screenHeight) {

    interface ReturnToGameListener {
        fun onReturnToGame()
    }

    override fun onResume() {
        super.onResume()
        returnListener.onReturnToGame()
    }
}
