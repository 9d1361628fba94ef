/*
 * Adds to Part the scroll axis that its screen reports; it is vertical until setScrollDirection is
 * called, and only subclasses read it.
 */
package h3

import android.content.Context
import app.graphics.Rect2
import app.ui.scroll.ScrollContainer

/**
 * A part that also knows along which axis its screen scrolls.
 */
abstract class ScrollAwarePart(context: Context, bounds: Rect2) : Part(context, bounds) {
    protected var scrollDirection: ScrollContainer.ScrollDirection = ScrollContainer.ScrollDirection.VERTICAL
        private set

    fun setScrollDirection(direction: ScrollContainer.ScrollDirection) {
        scrollDirection = direction
    }
}
