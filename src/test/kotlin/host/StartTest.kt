/*
 * Starts the program through Host.start, waits up to 600 frames for the renderer to report its
 * textures loaded, draws a further start.frames frames (30 by default), and then looks through the
 * renderer's screens for a shown MainMenuPanel.
 */
package host

import gameview.MainMenuPanel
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
        assertTrue("MainActivity resumed", host.activity.isResumed)
        assertTrue("textures loaded", host.drawUntil(600) { host.renderer.texturesLoaded })
        host.drawFrames(Integer.getInteger("start.frames", 30))
        // The renderer is filtered like a collection of its screens.
        val shown = host.renderer.filter { it.isShown }
        if (System.getProperty("start.print") != null) println("[host] screens shown: " + shown.map { it.javaClass.simpleName })
        assertTrue("the title screen is shown", shown.any { it is MainMenuPanel })
    }
}
