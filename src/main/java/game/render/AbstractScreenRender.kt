/*
 * Runs a GLSurfaceView frame loop over an ordered list of GlScreen layers. Each frame clears to
 * the stored color and draws every screen in insertion order. Touch, back and pause events go in
 * reverse order to the first active screen that consumes them. On a new GL context it unloads all
 * GlLifecycle scenes and loads non-lazy screens at once on the GL thread; a background
 * TextureLoader then hands each lazy screen back to the GL thread through GlQueue, reporting
 * progress until onTexturesLoaded. It also measures device FPS after reset() and, when throttled,
 * stretches frames to at least 50 ms.
 */
package game.render

import android.app.Activity
import android.content.Intent
import android.opengl.GLSurfaceView
import android.view.MotionEvent
import app.animation.ScaleSettings
import app.color.MutableColor
import app.graphics.TextRenderer
import app.log.LogPriority
import app.texture.GlLifecycle
import app.ui.scroll.GlScreen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import logging.LibsLog
import java.lang.ref.WeakReference
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

abstract class AbstractScreenRender(protected val activity: Activity) : GLSurfaceView.Renderer,
    Iterable<GlScreen> {
    /**
     * Last GL object seen in onSurfaceChanged; a different object there counts as a new context,
     * and ScreenTextureLoad loads with whatever is stored here.
     */
    var gl: GL10? = null
        private set

    protected abstract fun onLoadProgress(progress: Float)

    protected abstract fun onTexturesLoaded()
    /**
     * Set true on the loader thread after every screen is passed, and set false again on a new
     * context; GlView reads it to decide whether pausing should also pause the GL surface.
     */
    var texturesLoaded: Boolean = false
        private set

    private var width = 0
    private var height = 0
    private var lastFrameTime: Long = 0
    private var frameCount = 0

    private var measuringFps = false
    private var fpsSampleCount = 0
    private val fpsSamples = FloatArray(5)

    /**
     * Turning it on stores a frame rate of 20 and lets onDrawFrame pad frames to 50 ms; turning it
     * off restarts FPS measurement through reset().
     */
    var throttled: Boolean = false
        set(value) {
            field = value
            if (value) {
                // 降低 FPS 到 20
                ScaleSettings.state.frameRate = 20
            } else {
                reset()
            }
        }

    override fun iterator(): Iterator<GlScreen> {
        return screens.iterator()
    }

    override fun onDrawFrame(gl: GL10) {
        // Timing is taken only when throttled and not measuring, so the padding sleep never
        // distorts an FPS sample.
        val start = if (throttled && !measuringFps) {
            System.nanoTime()
        } else {
            0L
        }

        gl.glClearColor(getRed(), getGreen(), getBlue(), 1.0f)
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT)

        for (screen in screens) {
            screen.draw(gl)
        }

        if (throttled && !measuringFps) {
            val end = System.nanoTime()
            // Remaining frame time in whole ms: a 12,000,000 ns draw gives (50,000,000 -
            // 12,000,000) / 1,000,000 = 38 ms of sleep, and a draw over 50 ms gives a non-positive
            // delta and no sleep.
            val delta = (TARGET_FRAME_TIME - (end - start)) / 1000000L
            if (delta > 0) {
                try {
                    Thread.sleep(delta)
                } catch (e: Exception) {
                    LibsLog.logThrowable(e)
                }
            }
        }

        if (measuringFps) {
            sampleFps()
        }
    }

    override fun onSurfaceChanged(gl: GL10, width: Int, height: Int) {
        log("onSurfaceChanged screen:" + this.width + "/" + this.height + " =>:" + width + "/" + height + " " + Thread.currentThread())

        this.width = width
        this.height = height
        gl.glViewport(0, 0, width, height)
        gl.glMatrixMode(GL10.GL_PROJECTION)
        gl.glLoadIdentity()
        // Pixel-sized orthographic projection with the origin at bottom left and y pointing up,
        // which is why onTouch flips y.
        gl.glOrthof(0.0f, width.toFloat(), 0.0f, height.toFloat(), .5f, -.5f)
        gl.glMatrixMode(GL10.GL_MODELVIEW)
        gl.glLoadIdentity()

        // Reference comparison: a different GL object means the old textures belong to a lost
        // context, so every GlLifecycle scene is unloaded and cleared before reloading; the same
        // object needs only the viewport update above.
        if (this.gl !== gl) {
            log("onSurfaceChanged -> GLContext changed. reload textures.")

            for (screen in screens) {
                for (scene in screen) {
                    if (scene is GlLifecycle) {
                        scene.unload(gl)
                        scene.clear()
                    }
                }
            }

            this.gl = gl
            // Cleared before loading starts so readers never see true while the new textures are
            // still loading.
            this.texturesLoaded = false
            startLazyLoading(gl)
        } else {
            log("onSurfaceChanged -> GLContext not changed. Nothing to do anymore.")
        }
    }

    private fun startLazyLoading(gl: GL10) {
        for (screen in screens) {
            // Lazy screens are skipped here; TextureLoader loads them later, one GL-queue post per
            // screen.
            if (screen.isLazyLoading()) {
                continue
            }
            for (scene in screen) {
                if (scene is GlLifecycle) {
                    scene.load(activity, gl)
                }
            }
        }

        onLoadProgress(0.0f)
        // The loader runs off the GL thread so it can block on each latch while the GL thread
        // keeps drawing and runs the posted loads.
        Thread(TextureLoader(this)).start()
        log("onSurfaceChanged -> NON lazy loading DONE. Lazy loading START.")
    }

    override fun onSurfaceCreated(gl: GL10, config: EGLConfig) {
        val renderer = gl.glGetString(GL10.GL_RENDERER)
        val drawer = TextRenderer
        // Vertex-array text drawing is switched on only when the GL_RENDERER string contains Mali.
        drawer.setUseVertexArrays(renderer.contains("Mali"))
        log("onSurfaceCreated isMaliVDP:" + drawer.isUsingVertexArrays() + " renderer:" + renderer + " " + Thread.currentThread() + " ")
    }

    private fun sampleFps() {
        // The modulo is done in floating point because SAMPLES_PER_MEASURE is a float, so a
        // timestamp is taken every 15th frame.
        if ((frameCount % SAMPLES_PER_MEASURE).toFloat() == 0f) {
            val now = System.nanoTime()
            if (lastFrameTime != 0L) {
                // FPS from the mean frame time of the last 15 frames: 15 frames in 250,000,000 ns
                // give about 16,666,667 ns each, and 1,000,000,000 divided by that is 60.
                val currentFps = 1000000000L / ((now - lastFrameTime) / SAMPLES_PER_MEASURE)
                // The first measurement only stores a timestamp, the next five fill the slots, and
                // the sixth stops measuring and reports.
                if (fpsSampleCount < fpsSamples.size) {
                    fpsSamples[fpsSampleCount] = currentFps.toFloat()
                } else {
                    measuringFps = false
                    reportFps()
                }
                fpsSampleCount++
            }

            lastFrameTime = now
        }
        frameCount++
    }

    private fun reportFps() {
        var sum = 0f
        for (fps in fpsSamples) {
            sum += fps
        }
        val averageFps = sum / fpsSamples.size
        var minimumFps = averageFps.toInt()
        // The average is truncated and floored at MIN_FRAME_RATE: samples 58, 60, 62, 60 and 61
        // average 60.2 and store 60, while an average of 10.4 stores 15.
        if (averageFps < MIN_FRAME_RATE) {
            minimumFps = MIN_FRAME_RATE
        }
        ScaleSettings.state.frameRate = minimumFps
        log("Device FPS:" + averageFps)
    }

    /**
     * Sends the task to the background; if that throws, it finishes the activity instead and logs
     * the first error only once finish has succeeded.
     */
    protected fun moveToBack() {
        try {
            activity.moveTaskToBack(true)
        } catch (e: Exception) {
            log("activity#moveTaskToBack() failed. " + e)

            try {
                activity.finish()
                log("activity#moveTaskToBack() failed. -> activity#finish succeeded.")
                LibsLog.logThrowable(e)
            } catch (ignored: Exception) {
                LibsLog.logThrowable(ignored)
            }
        }
    }

    private val clearColor: MutableColor = MutableColor()

    /**
     * Copy-on-write, so the draw, touch and loader loops each iterate a snapshot while addScreen
     * may run on another thread.
     */
    private val screens: MutableList<GlScreen> = CopyOnWriteArrayList<GlScreen>()
    open fun getRed(): Float {
        return clearColor.red
    }
    open fun getGreen(): Float {
        return clearColor.green
    }
    open fun getBlue(): Float {
        return clearColor.blue
    }
    fun addScreen(screen: GlScreen) {
        screens.add(screen)
    }

    /**
     * Restarts FPS measurement from zero; sampleFps then runs on each frame until five samples are
     * taken.
     */
    protected fun reset() {
        fpsSampleCount = 0
        measuringFps = false
        frameCount = 0
        lastFrameTime = 0
        measuringFps = true
    }

    /**
     * Only the red, green and blue parts of this ARGB value reach glClearColor, which is always
     * given alpha 1.
     */
    open fun setClearAlpha(i: Int) {
        clearColor.setArgb(i)
    }

    protected fun getString(id: Int): String {
        return activity.getString(id)
    }

    private class TextureLoader(screenRender: AbstractScreenRender) : Runnable {
        private val rendererRef: WeakReference<AbstractScreenRender>

        init {
            rendererRef = WeakReference(screenRender)
        }

        /**
         * Runs on its own thread and holds the renderer weakly; if the renderer is gone, nothing
         * loads and no completion is reported.
         */
        override fun run() {
            val screenRender = rendererRef.get()
            if (screenRender != null) {
                val screenCount = screenRender.screens.size
                for (i in 0..<screenCount) {
                    val screen = screenRender.screens[i]
                    if (screen.isLazyLoading()) {
                        // One latch per lazy screen blocks this thread until ScreenTextureLoad has
                        // run on the GL thread, so lazy screens load strictly one after another.
                        val latch = CountDownLatch(1)
                        screenRender.glQueue.post(ScreenTextureLoad(screenRender, screen, latch))
                        try {
                            latch.await()
                        } catch (e: InterruptedException) {
                            LibsLog.logThrowable(e)
                        }
                    }

                    // Progress counts every screen passed, lazy or not: with 4 screens it reports
                    // 0.25, 0.5, 0.75 and 1.0.
                    screenRender.onLoadProgress((i + 1).toFloat() / screenCount)

                    try {
                        Thread.sleep(50)
                    } catch (e: InterruptedException) {
                        LibsLog.logThrowable(e)
                    }
                }

                // Both the flag and the callback come from this loader thread, not from the GL or
                // main thread.
                screenRender.texturesLoaded = true
                screenRender.onTexturesLoaded()

                log("onSurfaceChanged -> Lazy loading DONE. All texture loading FINISH. " + Thread.currentThread())
            }
        }
    }

    private class ScreenTextureLoad(renderer: AbstractScreenRender, private val screen: GlScreen, private val latch: CountDownLatch) : Runnable {
        private val rendererRef: WeakReference<AbstractScreenRender>

        init {
            rendererRef = WeakReference<AbstractScreenRender>(renderer)
        }

        /**
         * Runs on the GL thread through GlQueue, loads each GlLifecycle scene with the renderer's
         * current GL object, skips scenes while that object is null, and then releases the waiting
         * loader.
         */
        override fun run() {
            val renderer = rendererRef.get()
            if (renderer != null) {
                for (scene in screen) {
                    if (scene is GlLifecycle) {
                        val gl = renderer.gl
                        if (gl != null) {
                            scene.load(renderer.activity, gl)
                        }
                    }
                }

                latch.countDown()
            }
        }
    }

    open fun onTouch(event: MotionEvent): Boolean {
        val x = event.getX()
        val y = event.getY()

        // Flips y in place from view coordinates with a top-left origin to GL coordinates with a
        // bottom-left origin: with height 1920, y 100 becomes 1820.
        event.setLocation(x, height - y)

        // The last-added screen is asked first; the loop stops at the first active screen that
        // handles the event, and the event always counts as consumed.
        for (i in screens.indices.reversed()) {
            val screen = screens[i]
            if (screen.isActive() && screen.onTouch(event)) {
                break
            }
        }
        return true
    }


    open fun dispatchBackPressed() {
        // Same top-down dispatch as onTouch, stopping at the first active screen that handles
        // back.
        for (i in screens.indices.reversed()) {
            val screen = screens[i]
            if (screen.isActive() && screen.onBackPressed()) {
                break
            }
        }
    }

    open fun dispatchPauseRequest() {
        for (i in screens.indices.reversed()) {
            val screen = screens[i]
            if (screen.isActive() && screen.onPauseRequested()) {
                break
            }
        }
    }

    protected fun reload2(restartClass: Class<*>) {
        // On the main dispatcher it starts restartClass and finishes this activity; on failure it
        // only finishes, and if that also throws, the start error is attached as suppressed.
        CoroutineScope(Dispatchers.Main).launch {
            try {
                activity.startActivity(Intent(activity, restartClass))
                activity.finish()
            } catch (e: Exception) {
                log("activity#restart() failed. $e")

                try {
                    activity.finish()
                    log("activity#restart() failed. -> activity#finish succeeded.")
                    LibsLog.logThrowable(e)
                } catch (ignored: Exception) {
                    ignored.addSuppressed(e)
                    LibsLog.logThrowable(ignored)
                }
            }
        }
    }

    interface GlQueue {
        fun post(runnable: Runnable)
    }

    companion object {
        /**
         * A float, so the modulo and division in sampleFps are done in floating point.
         */
        private const val SAMPLES_PER_MEASURE = 15f
        private const val MIN_FRAME_RATE = 15 // 最低帧率 15

        // 50 ms in nanoseconds
        private const val TARGET_FRAME_TIME = 50000000L

        private fun log(message: String) {
            LibsLog.log(LogPriority.VERBOSE, "AbstractScreenRender", message)
        }
    }

    /**
     * Must be set through setGlQueue before TextureLoader reaches a lazy screen, or reading it
     * throws UninitializedPropertyAccessException; GlView.Builder.build sets it.
     */
    private lateinit var glQueue: GlQueue

    fun setGlQueue(queue: GlQueue) {
        glQueue = queue
    }
}
