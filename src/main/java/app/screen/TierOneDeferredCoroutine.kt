/*
 * Builds the eight tier-one screens and returns them as a Tuple8. Each screen gets
 * ButtonSoundCallback as its state listener and DialogSoundCallback as its frame callback. Only
 * PlayDialog takes the numeric font and a height reduced by topMargin; the rest get the full
 * height. The inferred Tuple8 type, in this order, is exactly what awaitTierOne expects.
 */
package app.screen

import android.app.Activity
import android.graphics.Typeface
import app.deviceinfo.Tuple8
import app.font.FontFamily
import app.sound.ButtonSoundCallback
import app.sound.DialogSoundCallback
import language.Language

/**
 * Reordering or replacing an entry changes the inferred return type and no longer matches
 * awaitTierOne's Deferred type. With height 1920 and topMargin 100, PlayDialog gets 1820.
 */
fun tierOneScreens(
    activity: Activity, typeface: Typeface, buttonInset: Float, language: Language,
    width: Int, height: Int, numericType: FontFamily, topMargin: Int
) = Tuple8(
    OptionsScreen(activity, typeface, buttonInset, language, width, height).apply { setStateListener(ButtonSoundCallback); frameCallback = DialogSoundCallback },
    LanguageDialog(activity, typeface, buttonInset, width, height).apply { setStateListener(ButtonSoundCallback); frameCallback = DialogSoundCallback },
    ThemePickerScreen(activity, typeface, buttonInset, language, width, height).apply { setStateListener(ButtonSoundCallback); frameCallback = DialogSoundCallback },
    LocalizedDialog(activity, typeface, buttonInset, language, width, height).apply { setStateListener(ButtonSoundCallback); frameCallback = DialogSoundCallback },
    TutorialScene(activity, typeface, buttonInset, language, width, height).apply { setStateListener(ButtonSoundCallback); frameCallback = DialogSoundCallback },
    PlayDialog(activity, typeface, buttonInset, language, numericType, width, height - topMargin).apply { setStateListener(ButtonSoundCallback); frameCallback = DialogSoundCallback },
    ClearedDialog(activity, typeface, buttonInset, language, width, height).apply { setStateListener(ButtonSoundCallback); frameCallback = DialogSoundCallback },
    BottomPopup(activity, typeface, buttonInset, width, height).apply { setStateListener(ButtonSoundCallback); frameCallback = DialogSoundCallback }
)
