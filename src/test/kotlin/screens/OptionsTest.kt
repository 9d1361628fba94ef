package screens

import app.core.App
import app.core.SettingsStore
import app.core.ThemeColor
import app.screen.DualButtonScreen
import app.screen.FeedbackScreen
import app.screen.LanguageDialog
import app.screen.LocalizedDialog
import app.screen.RatingDialog
import app.screen.ThemePickerScreen
import app.sprite.SideSprite
import com.talderix.easysudoku.core.MainActivity
import language.Language
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import sudoku.DigitColor

/** The options dialog from the bottom menu's settings button, and what its rows open. */
@RunWith(RobolectricTestRunner::class)
class OptionsTest {
    @Test
    fun soundRowFlipsTheSavedSettingAndThemePickerSavesThemeAndDigitColour() {
        val host = startReady()
        val options = host.openOptions()
        val prefs = SettingsStore.obtain(appContext)
        val shown: Boolean = field(options, "soundEnabled")
        host.press(options, options.musicButton)
        assertEquals(!shown, prefs.getBoolean("PrK1_B", shown))
        host.press(options, options.musicButton)
        assertEquals(shown, prefs.getBoolean("PrK1_B", !shown))

        host.press(options, options.themeButton)
        val picker: ThemePickerScreen = host.dialog("levelSelectDialog")
        assertTrue(picker.isVisible)
        val theme = picker.filterIsInstance<ThemePickerScreen.ThemeCell>().first { it.themeColor != ThemeColor.currentTheme }
        host.press(picker, theme)
        assertEquals(theme.themeColor, ThemeColor.currentTheme)
        assertEquals(theme.themeColor.ordinal, prefs.getInt("PrK1_C", -1))
        val digit = picker.filterIsInstance<ThemePickerScreen.DigitCell>().first { it.digitColor != DigitColor.current }
        host.press(picker, digit)
        assertEquals(digit.digitColor.ordinal, prefs.getInt("PrK1_D", -1))
        host.press(picker, picker.getBackButton())
        host.settle(picker)
        assertFalse(picker.isVisible)
    }

    @Test
    fun adsVolumeButtonOpensTheSoundDialogWhichSavesTheMuteChoice() {
        val host = startReady()
        val render = host.activity.screenRender
        val w: Int = field(render, "screenWidth")
        val menuHeight: Int = field(render, "menuHeight")
        val sound: LocalizedDialog = host.dialog("soundDialog")
        host.tapGl(w * 2.5f / 5f, menuHeight / 2f)
        assertTrue(sound.isVisible)
        host.press(sound, sound.rightButton)
        host.settle(sound)
        assertFalse(sound.isVisible)
        assertTrue(App.getInstance().adsController.isMuted())
        host.tapGl(w * 2.5f / 5f, menuHeight / 2f)
        host.press(sound, sound.leftButton)
        assertFalse(App.getInstance().adsController.isMuted())
    }

    @Test
    fun reviewFiveStarsGoesToTheStoreAndFewerStarsToFeedback() {
        val host = startReady()
        val bumper: RatingDialog = host.dialog("reviewBumperDialog")
        val review: DualButtonScreen = host.dialog("reviewDialog")
        val feedback: FeedbackScreen = host.dialog("reviewFeedbackDialog")
        val stars = listOf("choice1", "choice2", "choice3", "choice4", "choice5").map { field<SideSprite>(bumper, it) }
        val options = host.openOptions()
        host.pressRow(options, options.rateButton)
        assertTrue(host.drawUntil(60) { bumper.isVisible })

        host.press(bumper, stars[4])
        assertEquals(5, bumper.selectedIndex)
        host.press(bumper, bumper.cancelButton)
        assertTrue(review.isVisible)
        assertFalse(feedback.isVisible)
        host.press(review, review.getCenterButton())
        val store = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(android.content.Intent.ACTION_VIEW, store?.action)
        assertTrue(store!!.dataString!!.endsWith(appContext.packageName))

        host.dialogs.showReviewBumper()
        host.press(bumper, stars[2])
        host.press(bumper, bumper.cancelButton)
        assertTrue(feedback.isVisible)
        assertEquals(3, field<Int>(feedback, "rating"))
    }
}
