/*
 * An overlay scene that calls release() on its TourController each time it resumes, after the base
 * resume work.
 */
package app.overlay

import android.content.Context
import game.TourController

/**
 * A Page with image
 */
class ControlGameOverlay(
    context: Context,
    screenWidth: Int,
    screenHeight: Int,
    private var controlGameListener: TourController
): OverlayScene(context, screenWidth, screenHeight) {
    override fun onResume() {
        super.onResume()
        controlGameListener.release()
    }
}
