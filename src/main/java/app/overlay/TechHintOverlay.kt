/*
 * An overlay scene that calls onTechHintClosed on its listener each time it resumes, after the
 * base resume work.
 */
package app.overlay

import android.content.Context

/**
 * A Page with image
 */
class TechHintOverlay(
    context: Context,
    screenWidth: Int,
    screenHeight: Int,
    private val techHintListener: TechHintListener
): OverlayScene(context, screenWidth, screenHeight) {

    interface TechHintListener {
        fun onTechHintClosed()
    }

    override fun onResume() {
        super.onResume()
        techHintListener.onTechHintClosed()
    }
}
