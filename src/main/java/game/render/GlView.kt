/*
 * Wraps a GLSurfaceView around an AbstractScreenRender and forwards touch, back and pause requests
 * to it. The Builder must be given a renderer. Its build() first points the renderer's GlQueue at
 * queueEvent, so posted texture loads run on the GL thread, and only then calls setRenderer.
 * Pausing or stopping pauses the GL surface only while textures are still loading.
 */
package game.render

import android.annotation.SuppressLint
import android.content.Context
import android.opengl.GLSurfaceView
import android.view.MotionEvent
import app.log.LogPriority
import kotlin.UninitializedPropertyAccessException
import logging.LibsLog

class GlView private constructor(context: Context) : GLSurfaceView(context) {
    private var continuous = true
    private fun log(msg: String) {
        LibsLog.log(LogPriority.VERBOSE, "GlView", msg)
    }


    private lateinit var renderer: AbstractScreenRender

    fun back() {
        renderer.dispatchBackPressed()
    }

    fun onDestroy() {
        // Calls GLSurfaceView.onPause directly, bypassing this class's onPause override and its
        // texture check.
        super.onPause()
        log("onDestroy")
    }

    fun pauseRenderer() {
        renderer.dispatchPauseRequest()
    }

    fun onStop() {
        log("onStop")

        if (!renderer.texturesLoaded) {
            super.onPause()
            log("onStop => AND texture loading is NOT completed. SO, call GlSurfaceView.onPause()")
        }
    }

    override fun onPause() {
        // Rendering drops to on-demand; once textures are loaded, the GL thread is not paused
        // here.
        setRenderMode(RENDERMODE_WHEN_DIRTY)
        log("onPause")

        if (!renderer.texturesLoaded) {
            super.onPause()
            log("onPause => AND texture loading is NOT completed. SO, call GlSurfaceView.onPause()")
        }
    }

    override fun onResume() {
        super.onResume()
        setRenderMode(if (continuous) RENDERMODE_CONTINUOUSLY else RENDERMODE_WHEN_DIRTY)
        log("onResume isContinuous : " + continuous)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        return renderer.onTouch(event)
    }

    class Builder(context: Context) {
        private val view: GlView
        fun withRenderer(renderer: AbstractScreenRender): Builder {
            view.renderer = renderer
            return this
        }



        fun build(): GlView {
            // Fails fast when withRenderer was not called, since build needs the renderer both for
            // the queue and for setRenderer.
            if (!view::renderer.isInitialized) {
                throw UninitializedPropertyAccessException("*** You must set AbstractScreenRender using setAbstractScreenRender before calling build ***")
            }

            val renderer = view.renderer
            renderer.setGlQueue(object : AbstractScreenRender.GlQueue {
                override fun post(runnable: Runnable) {
                    view.queueEvent(runnable)
                }
            })

            view.setRenderer(renderer)
            return view
        }

        init {
            view = GlView(context)
        }
    }
}
