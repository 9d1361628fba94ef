/*
 * Keeps only the bar's centre and rebuilds the inherited bounds from it on every move, so the
 * bounds always match the position. The subclass supplies drawBars, which drawScene calls. The
 * pulse is just two numbers read back by getAlpha on each draw, so nothing runs between frames.
 */
package app.widget

import android.content.Context
import app.atlas.TextureAtlas
import app.graphics.Rect2
import h3.Part
import graphics.sprites.ScrollContainer.Orientation
import javax.microedition.khronos.opengles.GL10

/**
 * A bar drawn from an atlas, placed by its centre and sized width x height. The subclass draws
 * the bar itself in drawBars. startAnimation plays a short brightness pulse: getAlpha rises from
 * 0.6 back to 1 over the given number of seconds. A disabled bar (isEnabled false) is meant to be
 * drawn dimmed.
 */
abstract class BarElement(
    context: Context,
    x: Float,
    y: Float,
    private val width: Float,
    private val height: Float,
    val orientation: Orientation,
    protected val atlas: TextureAtlas
) : Part(context, Rect2()) {

    private var centerX = x
    private var centerY = y

    var isEnabled: Boolean = true

    private var animationStartNanos = 0L
    private var animationNanos = 0L

    /**
     * This block runs after centerX and centerY are set because it follows them in the class body;
     * moved above them, the bounds would be built from zero.
     */
    init {
        updateBounds()
    }

    fun getWidth(): Float = width

    fun getHeight(): Float = height

    /** The centre where the view shows it (a scrolling screen's view moves it). */
    fun getCenterX(): Float = centerX - viewLeft

    fun getCenterY(): Float = centerY - viewBottom

    /** The point a scrolling screen centres on to show this bar. */
    val viewX: Float
        get() = centerX

    val viewY: Float
        get() = centerY

    /** Moves the bar so that its centre is at (x, y). */
    open fun setPosition(x: Float, y: Float) {
        centerX = x
        centerY = y
        updateBounds()
    }

    /**
     * GL space with y up: a bar centred at (100, 50), 40 wide and 20 high, gets left 80, right
     * 120, top 60 and bottom 40.
     */
    private fun updateBounds() {
        bounds.left = centerX - width * .5f
        bounds.right = centerX + width * .5f
        bounds.top = centerY + height * .5f
        bounds.bottom = centerY - height * .5f
    }

    /** Shows or hides the bar; a hidden bar is not drawn. */
    fun setShowHouseAd(show: Boolean) {
        applyVisible(show)
    }

    /** Starts the brightness pulse, lasting the given number of seconds. */
    fun startAnimation(seconds: Float) {
        animationNanos = (seconds * 1_000_000_000L).toLong()
        animationStartNanos = System.nanoTime()
    }

    /** The pulse's brightness: 0.6 at its start, 1 once it is over. */
    fun getAlpha(): Float {
        // No pulse running, including one started with zero or negative seconds, reads as full
        // brightness.
        if (animationNanos <= 0L) return 1f
        val elapsed = System.nanoTime() - animationStartNanos
        if (elapsed >= animationNanos) {
            // Clearing the length ends the pulse, so later calls return 1 at once without reading
            // the clock.
            animationNanos = 0L
            return 1f
        }
        // Linear in elapsed time: with a 0.5 s pulse, 250 ms in gives 0.6 + 0.4 * 0.5 = 0.8.
        return .6f + .4f * elapsed.toFloat() / animationNanos.toFloat()
    }

    /** Asks the labels to rebuild their text, for example after the language changed. */
    open fun updateLabel() {}

    override fun onResume() {
        updateLabel()
    }

    override fun drawScene(gl: GL10) {
        drawBars(gl)
    }

    abstract fun drawBars(gl: GL10)
}
