package host

import android.os.Looper
import com.talderix.easysudoku.core.MainActivity
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start: MyApp boots, the launcher's splash hands over to MainActivity, and the renderer draws
 * frames of its first screen. README's start command runs this test with the program's log printed.
 */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun launcherEndsInAResumedMainActivityThatDrawsItsFirstScreen() {
        val host = Host.start()
        assertTrue(host.activity is MainActivity)
        assertTrue(host.controller.get().hasWindowFocus() || !host.activity.isFinishing)
        assertTrue("textures loaded", host.drawUntil(600) { host.renderer.texturesLoaded })
        host.drawFrames(Integer.getInteger("start.frames", 30))
        assertTrue(host.frames > 0)
    }
}
