package graphics.sprites

import android.content.Context
import animation.Fade
import animation.FadeCallback
import animation.Frameable
import javax.microedition.khronos.opengles.GL10

abstract class GlScene protected constructor(
    val context: Context
) {
    /**
     * Adapter that forwards the lifecycle helper's callbacks to this scene's overridable methods.
     */
    private val lifecycle = Fade(object : FadeCallback {
        override fun onFadeInEnd() = this@GlScene.onResume()
        override fun onFadeOutEnd() = this@GlScene.onPause()
        override fun setVisible(z: Boolean) = this@GlScene.applyVisible(z)
    })

    open var isVisible: Boolean = true

    // Callers set it in setter form as well (setVisible(..)); the JVM name keeps clear of the
    // property's own setter.
    @JvmName("updateVisible")
    fun setVisible(value: Boolean) {
        isVisible = value
    }

    /** Frame updates per drawn frame (1 = every frame); debug builds slow the title screen down. */
    private var animationSpeed = 1f
    private var animationTicks = 0f

    fun setAnimationSpeed(speed: Float) {
        animationSpeed = speed
    }

    /** Prepares the lifecycle, updates frame state and draws the scene when visible. */
    fun render(gl: GL10) {
        // Order is prepare, frame update (only for FrameUpdater scenes), then layout. Reset and
        // draw run only when visible, so hidden scenes still advance their lifecycle and frame
        // state.
        onPrepare()
        if (this is Frameable) {
            animationTicks += animationSpeed
            while (animationTicks >= 1f) { animationTicks -= 1f; update() }
        }
        onLayout()
        if (isVisible) {
            onReset()
            drawScene(gl)
        }
    }

    /**
     * Shares the scene's monitor with setLifecycleFlags, so state and flag changes from different
     * threads do not interleave.
     */
    @Synchronized
    open fun setLifecycleState(observer: Int) {
        lifecycle.fadeIn(observer)
    }

    open fun onPrepare() {
        lifecycle.update()
    }

    open fun onFinish() {
        lifecycle.fadeOutDefault()
    }

    open fun onLayout() {}

    @Synchronized
    open fun setLifecycleFlags(invert: Int) {
        lifecycle.fadeOut(invert)
    }

    fun getOpacity(): Float {
        return lifecycle.alpha
    }

    // Most scenes read and set it in property form (opacity); the JVM names keep clear of
    // getOpacity()/setOpacity().
    var opacity: Float
        @JvmName("getOpacityProperty") get() = getOpacity()
        @JvmName("setOpacityProperty") set(value) = setOpacity(value)

    protected abstract fun drawScene(gl: GL10)

    protected fun getString2(resId: Int): String = context.getString(resId)

    protected fun getFormattedString(resId: Int, vararg formatArgs: Any): String {
        return context.getString(resId, *formatArgs)
    }

    open fun applyVisible(z: Boolean) {
        isVisible = z
    }

    fun setOpacity(opacity: Float) {
        lifecycle.alpha = opacity
    }

    open fun onResume() {}

    open fun onPause() {}

    protected open fun onReset() {}

    open fun isFocused(): Boolean = lifecycle.visible

    open fun isActive(): Boolean = lifecycle.active

    /**
     * A single flag shared by every scene in the process.
     */
    companion object FlagAccessor {
        private var defaultEnabled = false

        fun isDefaultEnabled(): Boolean {
            return defaultEnabled
        }

        fun setDefaultEnabled(enabled: Boolean) {
            defaultEnabled = enabled
        }
    }
}
