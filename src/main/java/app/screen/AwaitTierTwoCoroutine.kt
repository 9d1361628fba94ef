/*
 * Suspends until the deferred eight tier-two screens are ready and returns them, rethrowing any
 * failure.
 */
package app.screen

import app.deviceinfo.Tuple8
import kotlinx.coroutines.Deferred

suspend fun awaitTierTwo(deferred: Deferred<Tuple8<ConfirmDialog, SettingsScreen, QuizScreen, AskNextDialog, ReminderDialog, RatingDialog, DualButtonScreen, FeedbackScreen>>) = deferred.await()
