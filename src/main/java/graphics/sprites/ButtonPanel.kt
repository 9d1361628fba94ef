/*
 * Holds touchable sprites and turns touch events into press, release, click and cancel on them.
 * onTouchDown presses the first button under the pointer, and onTouchMove releases pressed buttons
 * the pointer has left. It cancels every pressed button first when shouldCaptureTouch says so.
 * onTouchUp clicks a pressed button that is still under the pointer, and onFling cancels all
 * pressed buttons. SideSprite buttons are hit-tested by isHit and FixedSprite buttons by the
 * isScrollButtonHit hook. Each change is reported to stateListener, and clicks are sent to
 * clickListener. Textures follow GlLifecycle through one TextureGroup.
 */
package graphics.sprites

import android.content.Context
import app.input.EventDispatcher
import app.input.TaskControl
import app.input.TouchHandler
import app.sprite.FixedSprite
import app.sprite.SideSprite
import app.sprite.TouchableSprite
import app.texture.BitmapRes
import app.texture.GlLifecycle
import app.texture.TextureGroup
import java.util.concurrent.CopyOnWriteArrayList
import javax.microedition.khronos.opengles.GL10

abstract class ButtonPanel(
    context: Context,
    vararg bitmapRes: BitmapRes
) : GlScene(context), GlLifecycle, TouchHandler, Iterable<TouchableSprite> {

    private val textureSet = TextureGroup(*bitmapRes)
    /**
     * A copy-on-write list, so addButton can run while a touch loop iterates; each loop walks the
     * snapshot it started with.
     */
    private val buttons = CopyOnWriteArrayList<TouchableSprite>()

    private var clickListener: EventDispatcher? = null
    private var stateListener: TaskControl? = null
    /**
     * When non-null, clickButton and clickScrollButton dispatch this object instead of the sprite
     * that was hit.
     */
    private var defaultTarget: TouchHandler? = null
    private var interactionLocked = false

    // --- Button state helpers ---
    private fun pressButton(c: SideSprite, x: Float, y: Float): Boolean {
        // A press needs the sprite to be touchable, pressable and under the pointer; it marks it
        // pressed so a later up or move can find it.
        if (c.isTouchable && c.isPressable && isHit(c, x, y)) {
            c.setAnimation()
            c.isPressed = true
            stateListener?.start()
            return true
        }
        return false
    }

    private fun pressScrollButton(d: FixedSprite, x: Float, y: Float): Boolean {
        if (d.isTouchable && d.isPressable && isScrollButtonHit(d, x, y)) {
            d.setAnimation()
            d.isPressed = true
            stateListener?.start()
            return true
        }
        return false
    }

    private fun clickButton(c: SideSprite, x: Float, y: Float): Boolean {
        // Requiring isPressed means a touch-up only clicks a button that was pressed on
        // touch-down.
        if (c.isTouchable && c.isPressable && c.isPressed && isHit(c, x, y)) {
            val target = defaultTarget ?: c
            c.startAnimation()
            c.isPressed = false
            stateListener?.pause()
            // The index -1000 is the same value mOnClick uses by default.
            clickListener?.dispatch(target, -1000)
            return true
        }
        return false
    }

    private fun clickScrollButton(d: FixedSprite, x: Float, y: Float): Boolean {
        if (d.isTouchable && d.isPressable && d.isPressed && isScrollButtonHit(d, x, y)) {
            val target = defaultTarget ?: d
            d.startAnimation()
            d.isPressed = false
            stateListener?.pause()
            clickListener?.dispatch(target, -1000)
            return true
        }
        return false
    }

    private fun releaseButton(c: SideSprite, x: Float, y: Float): Boolean {
        // Fires only for a pressed button the pointer has moved off; it stays unclicked and
        // stateListener is resumed rather than paused.
        if (c.isTouchable && c.isPressable && c.isPressed && !isHit(c, x, y)) {
            c.startAnimation()
            c.isPressed = false
            stateListener?.resume()
            return true
        }
        return false
    }

    private fun releaseScrollButton(d: FixedSprite, x: Float, y: Float): Boolean {
        if (d.isTouchable && d.isPressable && d.isPressed && !isScrollButtonHit(d, x, y)) {
            d.startAnimation()
            d.isPressed = false
            stateListener?.resume()
            return true
        }
        return false
    }

    // Always returns false so every pressed button gets cancelled.
    private fun cancelButton(c: TouchableSprite): Boolean {
        if (c.isTouchable && c.isPressable && c.isPressed) {
            c.startAnimation()
            c.isPressed = false
            stateListener?.cancel()
        }
        return false
    }

    /**
     * Unlike clickButton, this dispatches without checking isPressed or a hit; dispatchClick is
     * its only caller shown.
     */
    private fun mOnClick(c: TouchableSprite, index: Int = -1000) {
        if (c.isTouchable && c.isPressable) {
            clickListener?.dispatch(c, index)
        }
    }
    // --- End button state helpers ---

    open fun setStateListener(listener: TaskControl?) {
        stateListener = listener
    }

    open fun setClickListener(listener: EventDispatcher?) {
        clickListener = listener
    }

    override fun iterator(): Iterator<TouchableSprite> = buttons.iterator()

    // --- Template hooks for subclass customization ---
    open fun onBeforeTouchDown(x: Float, y: Float) {}
    /**
     * Returning true makes onTouchMove cancel every pressed button before the release pass.
     */
    open fun shouldCaptureTouch(x: Float, y: Float): Boolean = false
    open fun onBeforeTouchUp(x: Float, y: Float) {}
    open fun onBeforeTouchEnd() {}
    /**
     * With this default, FixedSprite buttons never press, release or click until a subclass
     * overrides it.
     */
    open fun isScrollButtonHit(uglScrollButton: FixedSprite, x: Float, y: Float): Boolean = false
    // --- End template hooks ---

    protected open fun dispatchClick(abstractUglButton: TouchableSprite) {
        mOnClick(abstractUglButton)
    }

    protected fun addButton(abstractUglButton: TouchableSprite) {
        buttons.add(abstractUglButton)
    }

    protected fun resetButtons() {
        buttons.forEach { it.reset() }
    }

    fun setInteractionLocked(locked: Boolean) {
        interactionLocked = locked
    }

    fun isInteractionLocked(): Boolean = interactionLocked

    protected open fun isTouchBlocked(x: Float, y: Float): Boolean = false

    override fun onReset() {
        // GlScene.render calls onReset on each frame drawn while visible, so this runs once per
        // drawn frame.
        buttons.forEach { it.setAnimationForResume() }
    }

    override fun load(context: Context, gl: GL10) {
        textureSet.load(context, gl)
    }

    override fun clear() {
        textureSet.clear()
    }

    override fun unload(gl: GL10) {
        textureSet.unload(gl)
    }

    override fun onTouchDown(x: Float, y: Float): Boolean {
        onBeforeTouchDown(x, y)
        // Buttons are tried in the order added, so where two overlap the earlier one takes the
        // press.
        for (button in buttons) {
            if (button is SideSprite) {
                if (pressButton(button, x, y)) return true
            } else if (button is FixedSprite) {
                if (pressScrollButton(button, x, y)) return true
            }
        }
        // If no button reacted, this returns false only when interaction is locked and the point
        // is not blocked; for example, unlocked gives true and locked with isTouchBlocked false
        // gives false.
        return isTouchBlocked(x, y) || !interactionLocked
    }

    override fun onTouchMove(x: Float, y: Float): Boolean {
        val clickFirst = shouldCaptureTouch(x, y)
        // cancelButton always returns false, so this loop never returns early and falls through to
        // the release pass.
        if (clickFirst) {
            for (button in buttons) {
                if (cancelButton(button)) return true
            }
        }
        for (button in buttons) {
            if (button is SideSprite) {
                if (releaseButton(button, x, y)) return true
            } else if (button is FixedSprite) {
                if (releaseScrollButton(button, x, y)) return true
            }
        }
        return isTouchBlocked(x, y) || !interactionLocked
    }

    override fun onTouchUp(x: Float, y: Float): Boolean {
        onBeforeTouchUp(x, y)
        for (button in buttons) {
            if (button is SideSprite) {
                if (clickButton(button, x, y)) return true
            } else if (button is FixedSprite) {
                if (clickScrollButton(button, x, y)) return true
            }
        }
        return isTouchBlocked(x, y) || !interactionLocked
    }

    override fun onFling(x: Float, y: Float): Boolean {
        onBeforeTouchEnd()
        for (button in buttons) {
            if (cancelButton(button)) return true
        }
        return isTouchBlocked(x, y) || !interactionLocked
    }


    override fun onBackPressed(): Boolean = !interactionLocked

    override fun isEnabled(): Boolean = !interactionLocked

    /**
     * x and y are treated as the sprite's centre, and edges count as hits; with x=100 and
     * width=40, touches from 80 to 120 inclusive hit.
     */
    open fun isHit(uglButton: SideSprite, x: Float, y: Float): Boolean {
        val minX = uglButton.x - uglButton.width / 2f
        val minY = uglButton.y - uglButton.height / 2f
        val maxX = minX + uglButton.width
        val maxY = minY + uglButton.height
        return x >= minX && x <= maxX && y >= minY && y <= maxY
    }
}
