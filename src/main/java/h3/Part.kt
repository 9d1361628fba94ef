package h3

import android.content.Context
import app.graphics.Rect2
import graphics.sprites.GlScene

/**
 * A scene placed in the content of a scrolling screen. The screen hands every part the same view
 * bounds object and updates it before drawing; a part outside them is laid out but not drawn.
 */
abstract class Part(context: Context, val bounds: Rect2) : GlScene(context) {
    private var viewBounds: Rect2? = null

    fun setViewBounds(viewBounds: Rect2) {
        this.viewBounds = viewBounds
    }

    /**
     * True when the part's bounds overlap the view bounds (y-up), or when no bounds were given yet.
     */
    fun isInView(): Boolean {
        val view = viewBounds ?: return true
        return bounds.left < view.right && view.left < bounds.right &&
                bounds.bottom < view.top && view.bottom < bounds.top
    }
}
