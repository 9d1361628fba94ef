/*
 * Builds the eight tier-two screens as a Tuple8, each wired with ButtonSoundCallback as state
 * listener and DialogSoundCallback as frame callback. Unlike the other tiers, no screen needs a
 * numeric font or topMargin, so all eight share the full width and height. The entry order fixes
 * the inferred type that awaitTierTwo expects.
 */
package app.screen

import android.app.Activity
import android.graphics.Typeface
import app.deviceinfo.Tuple8
import app.sound.ButtonSoundCallback
import app.sound.DialogSoundCallback
import language.Language

/**
 * The return type is inferred from this Tuple8, so reordering or swapping an entry breaks the
 * match with awaitTierTwo's Deferred type.
 */
fun tierTwoScreens(
    activity: Activity, typeface: Typeface, buttonInset: Float, language: Language, width: Int, height: Int
) = Tuple8(
    ConfirmDialog(activity, typeface, buttonInset, language, width, height).apply { setStateListener(ButtonSoundCallback); frameCallback = DialogSoundCallback },
    SettingsScreen(activity, typeface, buttonInset, language, width, height).apply { setStateListener(ButtonSoundCallback); frameCallback = DialogSoundCallback },
    QuizScreen(activity, typeface, buttonInset, language, width, height).apply { setStateListener(ButtonSoundCallback); frameCallback = DialogSoundCallback },
    AskNextDialog(activity, typeface, buttonInset, language, width, height).apply { setStateListener(ButtonSoundCallback); frameCallback = DialogSoundCallback },
    ReminderDialog(activity, typeface, buttonInset, language, width, height).apply { setStateListener(ButtonSoundCallback); frameCallback = DialogSoundCallback },
    RatingDialog(activity, typeface, buttonInset, language, width, height).apply { setStateListener(ButtonSoundCallback); frameCallback = DialogSoundCallback },
    DualButtonScreen(activity, typeface, buttonInset, language, width, height).apply { setStateListener(ButtonSoundCallback); frameCallback = DialogSoundCallback },
    FeedbackScreen(activity, typeface, buttonInset, language, width, height).apply { setStateListener(ButtonSoundCallback); frameCallback = DialogSoundCallback }
)
