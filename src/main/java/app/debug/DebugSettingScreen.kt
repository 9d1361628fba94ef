/*
 * Builds a debug overlay that only gets its controls when LogBuffer.DeviceModel.isCurrentDevice()
 * returns true; on other devices it stays empty and never reports a hit. The init block lays out
 * an optional alpha-build label, a throttled ads-test button, a debug button and a DebugMenuScene,
 * and wires each one to its own EventDispatcher. Taps on the menu's buttons go through
 * DebugSettingClickListener, which forwards them to the DebugTestListener or to the VersionScreen
 * passed in. That VersionScreen's enabled flag holds the debug on/off state. While the menu is
 * visible, isInBounds reports touches as inside this screen through the TapGuard.
 */
package app.debug

import android.content.Context
import android.graphics.Typeface
import app.analytics.Logging
import app.analytics3.Analytics
import com.talderix.easysudokuclassic.BuildConfig
import app.core.ToastHelper
import app.input.EventDispatcher
import app.input.TouchHandler
import app.log.LogPriority
import app.text.TextDirection
import app.ui.scroll.GlScreen
import com.talderix.FirebaseLog
import graphics.sprites.LabelView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Takes the screen size in pixels for layout. testListener receives the test, logging and
 * clearAllData calls, and debugScreen is both read and written as the store of the debug on/off
 * state.
 */
@Suppress("DEPRECATION")
class DebugSettingScreen(
    context: Context,
    typeface: Typeface,
    screenWidth: Int,
    screenHeight: Int,
    private val testListener: DebugTestListener,
    private val debugScreen: VersionScreen
) : GlScreen(context) {

    /**
     * Lets isInBounds ask whether this screen should take taps; isBlocked returning true means the
     * dialog is open.
     */
    interface TapGuard {
        fun isBlocked(): Boolean
    }

    private class DialogVisibilityGuard(private val menu: DebugMenuScene) : TapGuard {
        /**
         * Follows the menu's current visibility, so hiding the menu from any listener releases the
         * screen at once.
         */
        override fun isBlocked(): Boolean = menu.isVisible
    }

    class DebugCrashException(message: String) : RuntimeException(message)

    /**
     * Epoch time in milliseconds of the last ads test that actually ran. Refused taps leave it
     * unchanged, so the 10-second window counts from the last run, not from the last tap.
     */
    private var lastTapTime: Long = 0
    /**
     * Assigned exactly once in either init branch. It is null on other devices, which makes
     * isInBounds always false.
     */
    private val tapGuard: TapGuard?

    init {

        setFocusable(true)
        setActive(true)

        // Everything below, including the menu and its guard, exists only for a device that passes
        // this check.
        if (LogBuffer.DeviceModel.isCurrentDevice()) {
            val totalW = screenWidth.toFloat()
            // Each button takes 49% of the screen width and is one fifth as tall as it is wide: on
            // a 1080-pixel-wide screen that is about 529 by 106 pixels.
            val btnWidth = totalW * 0.49f
            val btnH = btnWidth * 0.2f

            //show developer icon
            if (BuildConfig.ALPHA) {
                // Placed at half the width near the top, 40% of the width wide and 4% tall, and
                // created only on alpha builds.
                val labelAlpha = LabelView(
                    context, screenWidth, screenHeight,
                    totalW / 2f, totalW * 0.02f, totalW * 0.4f, totalW * 0.04f,
                    0f, 0f,
                    "Alpha Tester", null,
                    1.0f, 1.0f, TextDirection.CENTER,
                    0.0f, 1.0f, 0.0f, 0.0f, 1.0f
                )
                labelAlpha.setTint(1f, 1f, 1f, 0f)
                addChild(labelAlpha)
                labelAlpha.setClickListener(AlphaTesterClickListener(labelAlpha))
            }

            //open debug dialog
            val menu = DebugMenuScene(context, typeface, screenWidth, screenHeight)
            // One listener serves every button inside the menu. It tells the buttons apart by
            // comparing the touched part with the menu's button fields.
            menu.setClickListener(DebugSettingClickListener(menu, this, context))

            // The two buttons sit side by side at a quarter and at three quarters of the width,
            // with y set to screenHeight minus three button heights.
            val adsButton = LabelView(
                context, screenWidth, screenHeight,
                screenWidth / 4f, screenHeight - btnH * 3f, btnWidth, btnH,
                0f, 0f,
                "test ads", typeface,
                0.8f, 0.7f, TextDirection.CENTER,
                0.0f, 1.0f, 1.0f, 1.0f, 1.0f
            ).also {
                it.setTint(0.3f, 0.5f, 0.9f, 0.1f)
                it.setClickListener(object : EventDispatcher {
                    override fun dispatch(parts: TouchHandler, index: Int) {
                        val now = System.currentTimeMillis()
                        // Because lastTapTime starts at 0, the first tap always runs. A second tap
                        // 4 seconds after a run is refused, and one 11 seconds after it runs
                        // again.
                        if (now - lastTapTime > 10_000L) {
                            ToastHelper.showText(context, "Test Ads")
                            testListener.runAdsTest()
                            lastTapTime = now
                        } else {
                            ToastHelper.showText(context, "NOT Test Ads !! preventing W tap.10sec")
                        }
                    }
                })
            }
            val debugButton = LabelView(
                context, screenWidth, screenHeight,
                screenWidth * 3 / 4f, screenHeight - btnH * 3f, btnWidth, btnH,
                0f, 0f,
                "debug", typeface,
                0.8f, 0.7f, TextDirection.CENTER,
                0.0f, 1.0f, 1.0f, 1.0f, 1.0f
            ).also {
                it.setTint(0.3f, 0.5f, 0.9f, 0.1f)
                // Does not change the menu's visibility; it passes the current VersionScreen
                // enabled flag to the menu.
                it.setClickListener(DebugToggleListener(menu, this))
            }

            addChild(adsButton)
            addChild(debugButton)

            addChild(menu)
            tapGuard = DialogVisibilityGuard(menu)

        } else {
            tapGuard = null
        }
    }

    override fun isInBounds(x: Float, y: Float): Boolean {
        // True only while the menu is visible; without a guard the screen never reports a hit.
        return tapGuard?.isBlocked() ?: false
    }

    private class AlphaTesterClickListener(private val label: LabelView) : EventDispatcher {
        override fun dispatch(parts: TouchHandler, index: Int) {
            // Hides the label, then shows it again after 30 seconds in a new coroutine on the main
            // dispatcher.
            label.setVisible(false)
            CoroutineScope(Dispatchers.Main).launch {
                delay(30_000L)
                label.setVisible(true)
            }
        }
    }

    private class DebugToggleListener(
        private val menu: DebugMenuScene,
        private val screen: DebugSettingScreen
    ) : EventDispatcher {
        override fun dispatch(parts: TouchHandler, index: Int) {
            // Reads the state from debugScreen rather than from the menu, so the menu follows
            // whatever secondButton last stored there.
            menu.setDebugEnabled(screen.debugScreen.isEnabled())
        }
    }

    private class DebugSettingClickListener(
        private val menu: DebugMenuScene,
        private val screen: DebugSettingScreen,
        private val context: Context
    ) : EventDispatcher {
        override fun dispatch(parts: TouchHandler, index: Int) {
            // This first block handles the three buttons that do not hide the menu, and returns at
            // once. Every other part falls through to the second when.
            when {
                parts == menu.debugToggleButton -> {
                    menu.alignTop()
                    screen.testListener.clearAllData()
                    return
                }
                parts == menu.topButton -> {
                    menu.toggleGlobalSetting()
                    return
                }
                parts == menu.secondButton -> {
                    // toggleDebug returns the new menu state. That state is stored in debugScreen
                    // and then read back from it, so testListener gets the value VersionScreen
                    // actually holds.
                    val enabledFlag = menu.toggleDebug()
                    screen.debugScreen.setDebugEnabled(enabledFlag)
                    screen.testListener.setDebugLogging(screen.debugScreen.isEnabled())
                    return
                }
            }

            when {
                // Left buttons 1 to 7 run tests 1 to 7 and right buttons 1 to 7 run tests 8 to 14,
                // each hiding the menu first. Of the buttons after these, only rightButton9 and
                // rightButton10 hide the menu.
                parts == menu.leftButton1 -> {
                    menu.setVisible(false)
                    screen.testListener.runTest1()
                }
                parts == menu.leftButton2 -> {
                    menu.setVisible(false)
                    screen.testListener.runTest2()
                }
                parts == menu.leftButton3 -> {
                    menu.setVisible(false)
                    screen.testListener.runTest3()
                }
                parts == menu.leftButton4 -> {
                    menu.setVisible(false)
                    screen.testListener.runTest4()
                }
                parts == menu.leftButton5 -> {
                    menu.setVisible(false)
                    screen.testListener.runTest5()
                }
                parts == menu.leftButton6 -> {
                    menu.setVisible(false)
                    screen.testListener.runTest6()
                }
                parts == menu.leftButton7 -> {
                    menu.setVisible(false)
                    screen.testListener.runTest7()
                }
                parts == menu.rightButton1 -> {
                    menu.setVisible(false)
                    screen.testListener.runTest8()
                }
                parts == menu.rightButton2 -> {
                    menu.setVisible(false)
                    screen.testListener.runTest9()
                }
                parts == menu.rightButton3 -> {
                    menu.setVisible(false)
                    screen.testListener.runTest10()
                }
                parts == menu.rightButton4 -> {
                    menu.setVisible(false)
                    screen.testListener.runTest11()
                }
                parts == menu.rightButton5 -> {
                    menu.setVisible(false)
                    screen.testListener.runTest12()
                }
                parts == menu.rightButton6 -> {
                    menu.setVisible(false)
                    screen.testListener.runTest13()
                }
                parts == menu.rightButton7 -> {
                    menu.setVisible(false)
                    screen.testListener.runTest14()

                }
                // Sends one test message down each reporting path: a debug log line, an exception
                // report and an analytics error, then confirms with a toast.
                parts == menu.leftButton8 -> {
                    Logging.logMessage(LogPriority.DEBUG, "Debug", "Log test")
                    val msg = "Debug send log report."
                    val fb = FirebaseLog(msg)
                    Logging.reportException(fb)
                    Analytics.logError("errorId", "flurry test", fb)
                    ToastHelper.showText(context, msg)
                }
                parts == menu.leftButton9 -> {
                    val builder = StringBuilder()
                    val baseMsg = "### Crash test on DebugSettingDialog. only on [Alpha build] ###"
                    builder.append(baseMsg)
                    // Appends 20 more lines, "line break test.0" through "line break test.19",
                    // each after a newline and a space, to check how long multi-line text is
                    // shown.
                    for (i in 0 until 20) {
                        builder.append("\n ")
                        builder.append("line break test.")
                        builder.append(i)
                    }
                    val msg = builder.toString()
                    ToastHelper.showText(context, msg)
                    // The toast is shown on every build; the crash is thrown only on alpha builds.
                    if (BuildConfig.ALPHA) {
                        throw DebugCrashException(msg)
                    }
                }
                parts == menu.leftButton10 -> {
                    DataReporter.sendMail(context)
                }
                parts == menu.rightButton8 -> ToastHelper.showText(context, "AdMob mediation test was removed.")
                parts == menu.rightButton9 -> {
                    menu.setVisible(false)
                    // Clears the LogBuffer through VersionScreen, then the file handled by
                    // DataReporter.
                    screen.debugScreen.clearDebugData()
                    DataReporter.deleteFile(context)
                }
                parts == menu.rightButton10 -> {
                    menu.setVisible(false)
                    // This disables this settings screen, not debugScreen, whose setEnabled
                    // does nothing.
                    screen.setEnabled(false)
                    // Re-enable after 10 minutes.
                    CoroutineScope(Dispatchers.Main).launch {
                        delay(600_000L)
                        screen.setEnabled(true)
                    }
                }
            }
        }
    }
}
