// The host's part under Robolectric: boots the manifest's Application, launches the launcher
// activity, draws the splash view (its onDraw starts MainActivity), then plays the GL thread that
// Robolectric's GLSurfaceView never runs: surface created/changed, queued GL events and frames,
// with the GL stand-in.
package host

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import com.talderix.easysudoku.core.MainActivity
import com.talderix.easysudoku.splash.SplashScreenActivity
import game.render.AbstractScreenRender
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.time.Duration
import java.util.concurrent.ConcurrentLinkedQueue
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

/**
 * Made only through start(), which has already set up MainActivity; the instance then owns the GL,
 * the queue of GL events and the frame count.
 */
class Host private constructor(val controller: ActivityController<MainActivity>, private val printLog: Boolean) {
    val activity: MainActivity get() = controller.get()
    val renderer: AbstractScreenRender get() = activity.screenRender
    val gl: GL10 = FakeGl.create()
    /**
     * A concurrent queue, since events may be posted from threads other than the test's.
     */
    private val glEvents = ConcurrentLinkedQueue<Runnable>()
    private var printed = 0
    var frames = 0
        private set
    val width: Int get() = activity.resources.displayMetrics.widthPixels
    val height: Int get() = activity.resources.displayMetrics.heightPixels

    private fun startGl() {
        // The queue is installed before the surface calls, so events the renderer posts while
        // creating its surface wait for the first drawFrames.
        renderer.setGlQueue(object : AbstractScreenRender.GlQueue {
            override fun post(runnable: Runnable) {
                glEvents.add(runnable)
            }
        })
        renderer.onSurfaceCreated(gl, object : EGLConfig() {})
        renderer.onSurfaceChanged(gl, width, height)
    }

    /** Draws [count] frames, running the GL events and the main looper between them. */
    fun drawFrames(count: Int) {
        repeat(count) {
            // Drains the queue fully before each frame, including events that running ones post.
            while (true) glEvents.poll()?.run() ?: break
            renderer.onDrawFrame(gl)
            frames++
            idleMain(16)
        }
        if (printLog) printNewLog()
    }

    /** The release build logs to Crashlytics (after consent); the host prints what it got. */
    private fun printNewLog() {
        val lines = FirebaseCrashlytics.getInstance().loggedMessages
        // printed remembers how many messages were already shown, so each call prints only the new
        // ones.
        for (i in printed until lines.size) println("[program] " + lines[i])
        printed = lines.size
    }

    /** Draws frames until [done] holds or [maxFrames] have passed; returns whether it held. */
    fun drawUntil(maxFrames: Int = 600, done: () -> Boolean): Boolean {
        repeat(maxFrames) {
            // done is checked before each frame, so a condition that already holds draws nothing.
            if (done()) return true
            drawFrames(1)
            Thread.sleep(2)
        }
        return done()
    }

    /** A tap at (x, y) in screen pixels (y down), as the view would get it. */
    fun tap(x: Float, y: Float) {
        val view = glView()
        val t = android.os.SystemClock.uptimeMillis()
        // Down and up share a down time and are 80 ms apart; two frames after each let the
        // renderer run what the touch posted.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        drawFrames(2)
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, x, y, 0))
        drawFrames(2)
    }

    fun glView(): View = findGlView(activity.window.decorView)!!

    private fun findGlView(v: View): View? {
        if (v is android.opengl.GLSurfaceView) return v
        // Depth-first through the view tree; the first GLSurfaceView found is returned.
        if (v is android.view.ViewGroup) for (i in 0 until v.childCount) findGlView(v.getChildAt(i))?.let { return it }
        return null
    }

    companion object {
        fun idleMain(millis: Long = 0) {
            val looper = shadowOf(Looper.getMainLooper())
            // idleFor advances Robolectric's clock and runs what falls due; with 0 only work
            // already due runs.
            if (millis > 0) looper.idleFor(Duration.ofMillis(millis)) else looper.idle()
        }

        /** Starts the program as the launcher would and returns once MainActivity draws. */
        fun start(printLog: Boolean = System.getProperty("start.print") != null): Host {
            LocalServer.start()
            val splash = Robolectric.buildActivity(SplashScreenActivity::class.java).setup()
            val intent = awaitMainActivityIntent(splash.get())
            val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
            // The splash is torn down only after MainActivity is set up from the intent it
            // produced.
            splash.pause().stop().destroy()
            val host = Host(controller, printLog)
            host.startGl()
            return host
        }

        private fun awaitMainActivityIntent(splash: Activity): Intent {
            val app = shadowOf(RuntimeEnvironment.getApplication())
            val decor = splash.window.decorView
            // At least 1 × 1, since Bitmap.createBitmap rejects a zero size when the decor has not
            // been laid out.
            val bitmap = Bitmap.createBitmap(maxOf(decor.width, 1), maxOf(decor.height, 1), Bitmap.Config.ARGB_8888)
            // Up to 500 rounds of drawing the splash and 20 ms of main-looper time; started
            // activities other than MainActivity are skipped.
            repeat(500) {
                decor.draw(Canvas(bitmap))
                idleMain(20)
                while (true) {
                    val next = app.nextStartedActivity ?: break
                    if (next.component?.className == MainActivity::class.java.name) return next
                }
                Thread.sleep(5)
            }
            throw AssertionError("the splash did not start MainActivity")
        }
    }
}
