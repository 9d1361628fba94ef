/*
 * Suspends until the deferred eight tier-one screens are ready and returns them, rethrowing any
 * failure.
 */
package app.screen

import app.deviceinfo.Tuple8
import kotlinx.coroutines.Deferred

suspend fun awaitTierOne(deferred: Deferred<Tuple8<OptionsScreen, LanguageDialog, ThemePickerScreen, LocalizedDialog, TutorialScene, PlayDialog, ClearedDialog, BottomPopup>>) = deferred.await()
