/*
 * Builds the eight tier-three screens as a Tuple8, wiring each with ButtonSoundCallback as state
 * listener and DialogSoundCallback as frame callback. The first four take a height reduced by
 * topMargin, and the last four take the full height. The tuple order matches the type awaited by
 * awaitTierThree.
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
 * DialogView and RewardScreen receive numericType; reordering entries changes the inferred type
 * and breaks the match with awaitTierThree.
 */
fun tierThreeScreens(
    activity: Activity,
    typeface: Typeface,
    buttonInset: Float,
    numericType: FontFamily,
    width: Int,
    height: Int,
    topMargin: Int,
    language: Language
) = Tuple8(
    DialogView(activity, typeface, buttonInset, numericType, width, height - topMargin).apply {
        // For example, height 1920 with topMargin 120 gives DialogView 1800, while
        // CompensationScreen keeps 1920.
        setStateListener(ButtonSoundCallback); frameCallback = DialogSoundCallback },
    ResultScene(activity, typeface, buttonInset, width, height - topMargin).apply {
        setStateListener(ButtonSoundCallback); frameCallback = DialogSoundCallback },
    ShopScreen(activity, typeface, buttonInset, language, width, height - topMargin).apply {
        setStateListener(ButtonSoundCallback); frameCallback = DialogSoundCallback },
    RewardScreen(activity, typeface, buttonInset, language, numericType, width, height - topMargin).apply {
        setStateListener(ButtonSoundCallback); frameCallback = DialogSoundCallback },
    CompensationScreen(activity, typeface, buttonInset, language, width, height).apply {
        setStateListener(ButtonSoundCallback); frameCallback = DialogSoundCallback },
    SignInScene(activity, typeface, buttonInset, language, width, height).apply {
        setStateListener(ButtonSoundCallback); frameCallback = DialogSoundCallback },
    SyncChoiceDialog(activity, typeface, buttonInset, language, width, height).apply {
        setStateListener(ButtonSoundCallback); frameCallback = DialogSoundCallback },
    SyncConfirmDialog(activity, typeface, buttonInset, language, width, height).apply {
        setStateListener(ButtonSoundCallback); frameCallback = DialogSoundCallback }
)
