/*
 * Holds the state of a banner that a subclass animates frame by frame: advance forwards to onStep
 * only while isActive, moveTo sets a target edge and shows the banner, and placeAt lands it. The
 * current anchor changes only through placeAt, so a subclass ends a move by placing the banner at
 * targetAnchor, which also clears the target.
 */
package game

import android.content.Context
import android.graphics.Typeface
import animation.Anchor
import language.Language

/**
 * Base of the tour's start banner: a line of text that sits at a screen edge, can be highlighted,
 * and moves between edges. [advance] runs one step per frame while the banner is active.
 */
abstract class TourScene(
    private val context: Context,
    val typeface: Typeface,
    val lang: Language,
    val width: Int,
    val height: Int
) {
    /**
     * Set by moveTo; nothing in this class sets it back to false.
     */
    var isVisible = false
    var isActive = false
    var isHighlighted = false
    var text: String = ""

    /** Edge the banner stands at, and the edge it is moving to (null when it is not moving). */
    var anchor: Anchor = Anchor.TOP
        private set
    var targetAnchor: Anchor? = null
        private set

    /** One frame of the banner; subclasses decide what each step does. */
    protected abstract fun onStep()

    fun advance() {
        if (isActive) onStep()
    }

    /** Starts a move to [anchor] and shows the banner. */
    open fun moveTo(anchor: Anchor) {
        targetAnchor = anchor
        isVisible = true
    }

    /** Puts the banner at [anchor] at once. */
    open fun placeAt(anchor: Anchor) {
        this.anchor = anchor
        targetAnchor = null
    }

    /** Drops a move in progress; the banner stays where it stands. */
    fun clearAnimations() {
        targetAnchor = null
    }

    protected fun getString(resId: Int): String = context.getString(resId)
}
