/*
 * Suspends until the deferred eight tier-three screens are ready and returns them, rethrowing any
 * failure.
 */
package app.screen

import app.deviceinfo.Tuple8
import kotlinx.coroutines.Deferred

suspend fun awaitTierThree(deferred: Deferred<Tuple8<DialogView, ResultScene, ShopScreen, RewardScreen, CompensationScreen, SignInScene, SyncChoiceDialog, SyncConfirmDialog>>) = deferred.await()
