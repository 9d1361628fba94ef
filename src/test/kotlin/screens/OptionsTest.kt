/*
 * Opens the options dialog from the bottom menu, presses its rows and checks each effect where it
 * lands. The effects are checked in the label texts, the SettingsStore preferences, the sound
 * effect volume, and the game and menu widgets that mirror them. Rows are reached with pressRow,
 * which first scrolls them into view, and buttons with press, which taps where the panel draws
 * them. Some tests write state first, such as a saved digit colour or language, then call
 * Host.start to see a new activity pick it up. Those tests serve the plain configs themselves,
 * because they do not go through startReady.
 */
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
import app.menu.VolumeButton
import app.sound.SoundEffect
import app.sprite.SideSprite
import app.text.TextModel
import com.talderix.easysudokuclassic.R
import com.talderix.easysudoku.core.MainActivity
import host.Host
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
    fun eachRowDoesWhatItsLabelSays() {
        val host = startReady()
        val options = host.openOptions()
        val prefs = SettingsStore.obtain(appContext)
        // Reads the text of a private TextModel of the options, so assertions can compare it
        // against the string resources.
        fun label(name: String): String = field<TextModel>(options, name).text
        // Hide the timer: starts from the game's stored flag; a tap flips it for the game's bar too.
        val bar = host.activity.screenRender.gameScreen.gameInformation
        // Before the tap the label reads soundOff. After it, the game bar's flag and the PrK1_B
        // preference are both true and the label reads soundOn.
        assertEquals(appContext.getString(R.string.soundOff), label("musicLabel"))
        host.press(options, options.musicButton)
        assertTrue(bar.hintsEnabled && prefs.getBoolean("PrK1_B", false))
        assertEquals(appContext.getString(R.string.soundOn), label("musicLabel"))
        // Ad sound: its state is the mute flag.
        assertEquals(appContext.getString(R.string.notificationOn), label("notificationLabel"))
        // Sound effects: each tap steps the volume down, in options and on the bottom menu.
        val volume = SoundEffect.volumeSetting
        host.press(options, options.themeButton)
        assertEquals(volume.previous(), SoundEffect.volumeSetting)
        assertEquals(appContext.getString(volume.previous().iconRes), label("themeLabel"))
        // The bottom menu's volume button must hold the same step's config, so both places show
        // one state.
        assertEquals(volume.previous().config, field<Any>(field<VolumeButton>(host.activity.screenRender, "seVolumeButton"), "volumeLevel"))

        // This press opens the theme picker dialog.
        host.press(options, options.closeButton)
        val picker: ThemePickerScreen = host.dialog("levelSelectDialog")
        assertTrue(picker.isVisible)
        // A cell whose theme is not the current one is picked so the change can be seen, and the
        // saved ordinal in PrK1_C must follow it. The digit cell below is chosen the same way and
        // checked against PrK1_D.
        val theme = picker.filterIsInstance<ThemePickerScreen.ThemeCell>().first { it.themeColor != ThemeColor.currentTheme }
        host.press(picker, theme)
        assertEquals(theme.themeColor, ThemeColor.currentTheme)
        assertEquals(theme.themeColor.ordinal, prefs.getInt("PrK1_C", -1))
        val digit = picker.filterIsInstance<ThemePickerScreen.DigitCell>().first { it.digitColor != DigitColor.current }
        host.press(picker, digit)
        assertEquals(digit.digitColor.ordinal, prefs.getInt("PrK1_D", -1))
    }

    @Test
    fun theThemePickersBackTakesTheOptionsUnderItAwayToo() {
        val host = startReady()
        val options = host.openOptions()
        host.press(options, options.closeButton)
        val picker: ThemePickerScreen = host.dialog("levelSelectDialog")
        // After the picker's own back button, a device back must find the title directly. Only the
        // quit ChoicePopup may then be visible, so the options under the picker went away with it.
        host.press(picker, picker.getBackButton())
        host.settle(picker)
        host.back()
        assertEquals(listOf("ChoicePopup"), host.dialogs.filter { it.isVisible }.map { it.javaClass.simpleName })
    }

    @Test
    fun adsVolumeButtonOpensTheSoundDialogWhichSavesTheMuteChoice() {
        val host = startReady()
        val render = host.activity.screenRender
        val w: Int = field(render, "screenWidth")
        val menuHeight: Int = field(render, "menuHeight")
        val sound: LocalizedDialog = host.dialog("soundDialog")
        // The bottom menu is split into five equal columns with y measured from the bottom, and
        // this tap is the centre of the third column. With a screen 1080 wide and a menu 150 high,
        // it lands at (540, 75).
        host.tapGl(w * 2.5f / 5f, menuHeight / 2f)
        assertTrue(sound.isVisible)
        // The right button mutes the ads; after the dialog is reopened, the left button unmutes
        // them.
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
        // The bumper takes drawn frames to show, hence the wait rather than an immediate check.
        assertTrue(host.drawUntil(60) { bumper.isVisible })

        host.press(bumper, stars[4])
        // stars[4] is the fifth star and selectedIndex counts from one, so it reads 5.
        assertEquals(5, bumper.selectedIndex)
        // Five stars lead to the review dialog, whose centre button starts the store listing.
        // Three stars lead instead to feedback, which carries the rating 3.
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

    @Test
    fun digitColourSavedByThePickerComesBackAtTheNextStart() {
        DigitColor.saveToPrefs(appContext, DigitColor.GREEN)
        // BLUE differs from the saved GREEN, so reading GREEN after the start shows the preference
        // was loaded.
        DigitColor.current = DigitColor.BLUE // as a new process starts
        serveConfigs()
        Host.start()
        assertEquals(DigitColor.GREEN, DigitColor.current)
    }

    @Test
    fun savedLanguageIsTheActivitysResourcesLocale() {
        // The language dialog saves the pick, then restarts the activity.
        Language.saveLanguage(appContext, Language.nl)
        try {
            serveConfigs()
            assertEquals("nl", Host.start().activity.resources.configuration.locales[0].language)
        } finally {
            // Resetting to English in finally keeps later tests from starting in Dutch.
            Language.saveLanguage(appContext, Language.en)
        }
    }
}
