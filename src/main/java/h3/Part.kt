/*
 * Tracks one part's bounds in the scrolling content against a view rectangle that the screen
 * shares with every part. isInView decides whether the part is drawn, and shownBounds turns
 * content coordinates into view coordinates.
 */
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

    // Callers also read the bounds in getter form (getBounds()); Java sees the property's getter.
    @JvmName("boundsValue")
    fun getBounds(): Rect2 = bounds

    /** The view's offset in the content: a part is drawn at its content place minus it. */
    val viewLeft: Float get() = viewBounds?.left ?: 0f
    val viewBottom: Float get() = viewBounds?.bottom ?: 0f

    /**
     * One rectangle is reused on every read of shownBounds, so a caller that keeps the result sees
     * it overwritten by the next read.
     */
    private val shown = Rect2()

    /** The bounds where the view shows them (content place minus the view's offset). */
    val shownBounds: Rect2
        get() = shown.also {
            it.left = bounds.left - viewLeft; it.right = bounds.right - viewLeft
            it.top = bounds.top - viewBottom; it.bottom = bounds.bottom - viewBottom
        }

    /**
     * True when the part's bounds overlap the view bounds (y-up), or when no bounds were given yet.
     */
    fun isInView(): Boolean {
        val view = viewBounds ?: return true
        // The comparisons are strict, so a part that only touches the view's edge counts as out: a
        // part with left 100 is out of a view whose right is 100.
        return bounds.left < view.right && view.left < bounds.right &&
                bounds.bottom < view.top && view.bottom < bounds.top
    }
}
