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

    /** Prepares the lifecycle, updates frame state and draws the scene when visible. */
    fun render(gl: GL10) {
        // Order is prepare, frame update (only for FrameUpdater scenes), then layout. Reset and
        // draw run only when visible, so hidden scenes still advance their lifecycle and frame
        // state.
        onPrepare()
        if (this is Frameable) {
            update()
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
