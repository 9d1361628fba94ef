/*
 * Exercises sign-in, leaderboards and the cloud save through the app's own panels. Taps are
 * dispatched by reflection, the sign-in activity is answered through Robolectric's activity
 * shadow, and progress is seeded straight into play data and property data. Cloud contents are
 * read and written on the snapshots client directly under the name snapshotTemp, and the server
 * time comes from the local server, so timestamps are fixed. Upload progress is followed through
 * the SyncedTimeStamp preference and the crash reporter's logged messages, which waitFor polls in
 * real time.
 */
package cloud

import screens.field
import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import app.config2.PropertySettings
import app.config2.PropertySettings.PlayData
import app.config2.TelsaLiaSaver
import app.core.App
import app.core.ReviewStatus
import app.core.ReviewStore
import app.core.SettingsStore
import app.level.LevelKind
import app.screen.DialogScreen
import app.screen.OptionsScreen
import app.screen.SignInScene
import app.screen.SyncChoiceDialog
import app.screen.SyncConfirmDialog
import app.sprite.TouchableSprite
import app.text.TextModel
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.games.Games
import com.google.android.gms.games.StandInPlayGames
import com.google.android.gms.games.snapshot.SnapshotMetadataChange
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.talderix.easysudokuclassic.R
import graphics.sprites.ButtonPanel
import graphics.sprites.FramePanel
import host.Host
import host.LocalServer
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import telsalia.GameServices
import telsalia.GameServicesPrefs
import telsalia.SnapshotCoordinator

/** Play Games through the program: the Play Games panel, leaderboards and the cloud save. */
@RunWith(RobolectricTestRunner::class)
class CloudTest {
    private lateinit var host: Host
    /**
     * These are getters because a test that simulates a fresh install starts a new host, and every
     * later read must reach it.
     */
    private val render get() = host.activity.screenRender
    private val services: GameServices get() = render.gameServices
    private val dialogs: DialogScreen get() = render.dialogScreen!!

    private val app get() = App.getInstance()
    private val scene: SignInScene get() = field(dialogs, "gameServicesDialog")
    private val syncDialog: SyncChoiceDialog get() = field(dialogs, "syncDialog")
    private val gsPrefs get() = GameServicesPrefs.getInstance(RuntimeEnvironment.getApplication())

    /** A fresh install: no saved game in the cloud, nobody signed in, no preferences. */
    @Before
    fun start() {
        // Resetting before the start also clears state left by tests of other classes.
        reset()
        host = Host.start()
        assertTrue(host.drawUntil(600) { render.texturesLoaded })
    }

    /** Leaves no account, saved game or setting to the tests that run after. */
    @After
    fun reset() {
        StandInPlayGames.resetForTest()
        GoogleSignIn.getClient(null, null).signOut()
        clearPrefs()
    }

    @Test
    fun signInShowsTheAccountKeepsAutoSignInAndSignsOut() {
        openPlayGamesPanel()
        click(scene, scene.continueButton) // auto sign-in on
        assertTrue(services.isAutoSignIn())
        click(scene, scene.closeButton) // "Google Play": sign in, and the player backs out
        // A canceled result with no data leaves the player signed out.
        signInResult(Activity.RESULT_CANCELED, null)
        assertFalse(services.isConnected)
        click(scene, scene.closeButton)
        signInResult()
        assertTrue(services.isConnected)
        val status: TextModel = field(scene, "statusText")
        // The status text, passed as the failure message, names the signed-in player.
        assertTrue(status.text, status.text.contains("Player"))
        // The next launch reads the setting back and signs in silently.
        val next = App.getInstance().diContainer.getGameServices(host.activity, render)
        assertTrue(next.isAutoSignIn())
        next.onResume2()
        assertTrue(next.isConnected)
        click(scene, scene.closeButton) // signed in: "Sign out"
        assertFalse(services.isConnected)
        // Signing out puts back the plain sign-in status string.
        assertEquals(host.activity.getString(R.string.signInStatus), status.text)
        // The start after that stays signed out.
        App.getInstance().diContainer.getGameServices(host.activity, render).onResume2()
        // Drains every activity started for a result; none of them may be the sign-in screen.
        val started = generateSequence { shadowOf(host.activity).nextStartedActivityForResult }.map { it.intent.action }
        assertFalse("com.google.android.gms.auth.GOOGLE_SIGN_IN" in started.toList())
    }

    @Test
    fun leaderboardsGetTheClearedCountOfEachOfTheSixLevels() {
        // Level n has n cleared slots; one more slot of level 1 is played but not cleared.
        val levels = listOf(LevelKind.L01, LevelKind.L02, LevelKind.L03, LevelKind.L04, LevelKind.L05, LevelKind.L06)
        // The level at index n gets n + 1 rows rated 3, so L01 has one and L06 has six. An extra
        // L01 row rated 0 is played but not cleared, and the expected scores 1 to 6 show that it
        // is not counted.
        val rows = levels.flatMapIndexed { n, kind -> (1..n + 1).map { row(kind.levelNo, it, 3) } }
        assertTrue(app.awaitPlayData().restore(rows + row(LevelKind.L01.levelNo, 9, 0)))
        openPlayGamesPanel()
        click(scene, scene.closeButton)
        signInResult()
        click(scene, scene.backButton) // leaderboards
        val ids = listOf(R.string.leaderboard_cleared_level_1, R.string.leaderboard_cleared_level_2, R.string.leaderboard_cleared_level_3,
            R.string.leaderboard_cleared_level_4, R.string.leaderboard_cleared_level_5, R.string.leaderboard_cleared_level_6)
            .map { host.activity.getString(it) }
        // Waits until all six boards have received a score.
        assertTrue(host.drawUntil(3000) { ids.all { StandInPlayGames.getSubmittedScore(it) != null } })
        assertEquals(listOf(1L, 2L, 3L, 4L, 5L, 6L), ids.map { StandInPlayGames.getSubmittedScore(it) })
        // After the scores are submitted, the leaderboards screen is started.
        assertEquals("com.google.android.gms.games.VIEW_LEADERBOARDS", shadowOf(host.activity).nextStartedActivityForResult.intent.action)
    }

    @Test
    fun progressSavedToTheCloudLoadsBackIntoAFreshInstall() {
        // Fixes the server time, so updateTime can be checked exactly.
        LocalServer.files["/apps/module/unixtime.php"] = "1700000000"
        val rows = listOf(row(LevelKind.L02.levelNo, 1, 3), row(LevelKind.L02.levelNo, 2, 0))
        assertTrue(app.awaitPlayData().restore(rows))
        // The first four values are premium, purchase level, 345 jewels and 67 stars, in the same
        // order as snapshotValues.
        app.awaitPropertyData().restoreState(true, 2, 345, 67, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12)
        val settings = SettingsStore.obtain(host.activity)
        settings.setInt("PrKA", 2); settings.setBoolean("PrKB", false); settings.setBoolean("PrKC", true)
        // The save carries these settings along, and they are checked again after the restore.
        settings.setBoolean("PrKD", false); settings.setBoolean("PrKE", false); settings.setInt("PrKG", LevelKind.L03.levelNo)
        ReviewStatus.saveStatus(host.activity, ReviewStatus.ACCEPT)
        ReviewStatus.setLastRequestTime(host.activity, 1234L)
        // Play Games panel: cloud save on, then sign in; the first sync uploads.
        signInWithCloudSave()
        // SyncedTimeStamp is set once the first sync has finished.
        assertTrue(host.drawUntil(3000) { gsPrefs.getLong("SyncedTimeStamp", 0) > 0 })
        assertEquals(1700000000L, cloud().updateTime)
        assertTrue(LocalServer.requests.any { it.path == "/apps/module/unixtime.php" })

        // Progress made afterwards goes up when the app is paused.
        app.awaitPropertyData().addStars(1)
        // Taken after the added star, so the expected values include 68 stars.
        val saved = snapshotValues()
        val synced = gsPrefs.getLong("SyncedTimeStamp", 0)
        host.controller.pause()
        // Waits up to about 5 s for the upload that the pause started.
        assertTrue(waitFor { gsPrefs.getLong("SyncedTimeStamp", 0) != synced })
        // This is 67 stars plus one; the cloud copy holds the count as pitch.
        assertEquals(68, cloud().pitch)
        // Fresh install: the local data and preferences are gone, the program starts again.
        host.controller.stop().destroy()
        GoogleSignIn.getClient(null, null).signOut()
        assertTrue(app.awaitPlayData().restore(emptyList()))
        app.awaitPropertyData().restoreState(false, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0)
        clearPrefs()
        host = Host.start()
        assertTrue(host.drawUntil(600) { render.texturesLoaded })
        signInWithCloudSave()
        // The player is asked, shown both sides, picks the cloud's data and confirms.
        assertTrue(host.drawUntil(3000) { syncDialog.isVisible })
        // Of the two rows only the one rated 3 counts as cleared, so the cloud side shows 1.
        assertTrue(field<TextModel>(syncDialog, "cloudToLocalText").text.contains("Puzzles cleared: 1\nJewels: 345"))
        assertTrue(field<TextModel>(syncDialog, "localToCloudText").text.contains("Puzzles cleared: 0\nJewels: 0"))
        // The choice confirms with OK; the confirm dialog applies with OK (noArea) and dismisses with Cancel (laterArea).
        val confirm: SyncConfirmDialog = field(dialogs, "cloudDataDialog")
        assertEquals(listOf("OK", "OK", "Cancel"), listOf(field<TextModel>(syncDialog, "backButton"),
            field<TextModel>(confirm, "yesButton"), field<TextModel>(confirm, "noButton")).map { it.text })
        pick(syncDialog.cloudToLocalArea)
        // The property values match those saved before the reinstall, 68 stars included.
        assertEquals(saved, snapshotValues())
        val restored = app.awaitPlayData().playingList
        assertEquals(2, restored.size)
        // The rows come back in their saved order.
        assertTrue(rows.indices.all { rows[it].isSameAs(restored[it]) })
        assertEquals(2, settings.getInt("PrKA", 0))
        assertEquals(listOf(false, true, false, false), listOf("PrKB", "PrKC", "PrKD", "PrKE").map { settings.getBoolean(it, true) })
        assertEquals(LevelKind.L03.levelNo, settings.getInt("PrKG", 0))
        assertEquals(ReviewStatus.ACCEPT, ReviewStatus.getStatus(host.activity))
        assertEquals(1234L, ReviewStatus.getLastRequestTime(host.activity))
        // updateTime is taken over from the cloud save.
        assertEquals(1700000000L, gsPrefs.getLong("updateTime", 0))
    }

    @Test
    fun aConflictWithAnotherDevicesSaveAsksThePlayerAndEachChoiceIsApplied() {
        LocalServer.files["/apps/module/unixtime.php"] = "1700000000"
        assertTrue(app.awaitPlayData().restore(listOf(row(LevelKind.L01.levelNo, 1, 3))))
        setJewels(100)
        signInWithCloudSave()
        assertTrue(host.drawUntil(3000) { gsPrefs.getLong("SyncedTimeStamp", 0) > 0 })
        // Another device saves 300 jewels later on.
        LocalServer.files["/apps/module/unixtime.php"] = "1700000500"
        setJewels(300)
        // Builds a save of the 300 jewels under another device's id and writes it as the cloud
        // copy; the local jewels then go back to 100.
        writeCloud(TelsaLiaSaver(render).createData(host.activity, true, "other-device")!!.toJsonString())
        setJewels(100)
        // Not now: nothing changes and the player is signed out.
        services.signOut2()
        // Signing in again finds the other device's save, so the player is asked.
        services.signIn2(0)
        signInResult()
        pick(syncDialog.notNowArea)
        // Not now ends in a sign-out and leaves both sides untouched.
        assertFalse(services.isConnected)
        assertEquals(100, app.awaitPropertyData().jewels)
        // The cloud still holds 300, which it keeps as delayMs.
        assertEquals(300, cloud().delayMs)
        // Asked again at the next sign-in: this device's data goes to the cloud.
        services.signIn2(0)
        signInResult()
        val synced = gsPrefs.getLong("SyncedTimeStamp", 0)
        pick(syncDialog.localToCloudArea)
        // Waits for the upload that the choice starts.
        assertTrue(waitFor { gsPrefs.getLong("SyncedTimeStamp", 0) != synced })
        // The cloud copy now carries this device's UUID and its 100 jewels.
        assertEquals(gsPrefs.deviceUuid, cloud().updateUUID)
        assertEquals(100, cloud().delayMs)
        assertEquals(100, app.awaitPropertyData().jewels)
        // A save written by a newer data format is not loaded: the player is asked to update.
        writeCloud(JSONObject(cloud().toJsonString()).put("GaDA", 6).toString())
        services.signOut2()
        services.signIn2(0)
        signInResult()
        val update: FramePanel = field(dialogs, "updateDialog")
        // The update dialog shows instead of the choice dialog, so nothing is loaded.
        assertTrue(host.drawUntil(3000) { update.isVisible })
        assertFalse(syncDialog.isVisible)
    }

    @Test
    fun anUploadAskedForWhileOneIsRunningLeavesThatOneToFinish() {
        LocalServer.files["/apps/module/unixtime.php"] = "1700000000"
        assertTrue(app.awaitPlayData().restore(listOf(row(LevelKind.L01.levelNo, 1, 3))))
        signInWithCloudSave()
        assertTrue(host.drawUntil(3000) { gsPrefs.getLong("SyncedTimeStamp", 0) > 0 })
        // The saved game is held open elsewhere, so the upload of the next pause waits for it.
        val held = SnapshotCoordinator.getInstance().open(snapshots(), "snapshotTemp", true).result.data!!
        val synced = gsPrefs.getLong("SyncedTimeStamp", 0)
        // The counts are taken first, so only messages from this test's pauses raise them.
        val started = logCount("saveToCloud() _uploadingLatch.setProcessing true")
        val refused = logCount("saveToCloud() another task is processing.")
        host.controller.pause()
        assertTrue(waitFor { logCount("saveToCloud() _uploadingLatch.setProcessing true") > started })
        // The second upload request is refused while the first still waits; it is not queued.
        services.onPause2() // a second pause meanwhile: its upload is refused
        assertTrue(waitFor { logCount("saveToCloud() another task is processing.") > refused })
        // Closing releases the waiting upload, which then finishes and moves SyncedTimeStamp.
        SnapshotCoordinator.getInstance().discardAndClose(snapshots(), held)
        assertTrue(waitFor { gsPrefs.getLong("SyncedTimeStamp", 0) != synced })
    }

    /**
     * Number of crash-reporter log messages that contain the given text.
     */
    private fun logCount(text: String) = FirebaseCrashlytics.getInstance().loggedMessages.count { text in it }

    private fun openPlayGamesPanel() {
        // Options dialog -> its Play Games row opens the panel.
        dialogs.showTutorial(false, true, false)
        val options: OptionsScreen = field(dialogs, "mainDialog")
        // The Play Games row is the field named soundButton.
        click(options, options.soundButton)
    }

    private fun signInWithCloudSave() {
        openPlayGamesPanel()
        // signInButton turns cloud save on, and that is checked before signing in.
        click(scene, scene.signInButton) // cloud save on
        assertTrue(services.isAutoSync())
        click(scene, scene.closeButton)
        // Signing in right after cloud save is turned on starts the first sync.
        signInResult()
    }

    /** Waits for the sync choice dialog, ticks [choice] and confirms (through the confirm dialog when it asks). */
    private fun pick(choice: TouchableSprite) {
        assertTrue("the player is asked", host.drawUntil(3000) { syncDialog.isVisible })
        click(syncDialog, choice)
        click(syncDialog, syncDialog.closeArea)
        val confirm: SyncConfirmDialog = field(dialogs, "cloudDataDialog")
        // Not now closes without the confirm dialog; the other choices apply through its noArea.
        if (choice != syncDialog.notNowArea) click(confirm, confirm.noArea)
        // Both dialogs must be gone within 300 frames.
        assertTrue(host.drawUntil(300) { !syncDialog.isVisible && !confirm.isVisible })
    }

    private fun waitFor(done: () -> Boolean): Boolean {
        // Allows about 5 s of real time (500 × 10 ms) without drawing frames, for work done on
        // background threads.
        repeat(500) { if (done()) return true else Thread.sleep(10) }
        return done()
    }

    /**
     * Sets the jewels and zeroes every other property value, premium included.
     */
    private fun setJewels(n: Int) = app.awaitPropertyData().restoreState(false, 0, n, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0)

    private fun snapshotValues() = app.awaitPropertyData().snapshot().let {
        // The sixteen values are compared as one list before and after the restore.
        listOf(it.premium, it.purchaseLevel, it.jewels, it.stars, it.autoPencilmarks, it.checkMistakes, it.markers, it.techniqueHints,
            it.otherAdsShown, it.otherRewardAdsSeen, it.maioShown, it.maioRewardAdsSeen, it.admobShown, it.admobRewardAdsSeen, it.unityAdsShown, it.unityRewardAdsSeen)
    }

    /**
     * ordinal feeds several fields, so the rows of one level differ from each other; rating fills
     * two fields.
     */
    private fun row(levelNo: Int, ordinal: Int, rating: Int) = PlayData(levelNo, ordinal, 100 + ordinal, 1000L * ordinal, rating, rating,
        60000L + ordinal, ordinal, 1, 2, 3, byteArrayOf(1, ordinal.toByte()), byteArrayOf(2), byteArrayOf(3, 4), 5, 6, 7, byteArrayOf(),
        ordinal % 2, 4000L, -1, byteArrayOf(8), byteArrayOf(9), byteArrayOf(10), 0)

    private fun snapshots() = Games.getSnapshotsClient(host.activity, null)

    /** The saved game in the cloud, as the program reads it. */
    private fun cloud(): PropertySettings {
        // Opens on the client directly, bypassing the coordinator, and discards afterwards so the
        // copy stays unchanged.
        val snapshot = snapshots().open("snapshotTemp", true).result.data!!
        val text = String(snapshot.snapshotContents.readFully())
        snapshots().discardAndClose(snapshot)
        // Parsed into PropertySettings, the program's own reader of the save.
        return PropertySettings(JSONObject(text))
    }

    private fun writeCloud(json: String) {
        val snapshot = snapshots().open("snapshotTemp", true).result.data!!
        snapshot.snapshotContents.writeBytes(json.toByteArray())
        // Committing replaces the cloud copy with json.
        snapshots().commitAndClose(snapshot, SnapshotMetadataChange.Builder().build())
    }

    private fun clearPrefs() {
        val context = RuntimeEnvironment.getApplication()
        for (prefs in listOf(gsPrefs, SettingsStore.obtain(context), ReviewStore.obtain(context)))
            // Each store's private prefs field is cleared with commit, which writes at once,
            // before the next start.
            field<SharedPreferences>(prefs, "prefs").edit().clear().commit()
    }

    /** The sign-in activity the program started answers OK. */
    private fun signInResult(code: Int = Activity.RESULT_OK, data: Intent? = Intent()) {
        val started = shadowOf(host.activity).nextStartedActivityForResult
        // Fails unless the next started activity is the sign-in screen.
        assertEquals("com.google.android.gms.auth.GOOGLE_SIGN_IN", started.intent.action)
        shadowOf(host.activity).receiveResult(started.intent, code, data)
        // Two frames let the program handle the result before the test reads it.
        host.drawFrames(2)
    }

    /** A tap on [button] of [panel], once the panel has slid in, through the panel's click listener. */
    private fun click(panel: FramePanel, button: TouchableSprite) {
        host.drawFrames(2)
        // Taps are dispatched only after the slide-in animation has ended.
        assertTrue(host.drawUntil(300) { !panel.isFrameAnimating })
        // dispatchClick is private, so it is reached by reflection.
        ButtonPanel::class.java.getDeclaredMethod("dispatchClick", TouchableSprite::class.java)
            .apply { isAccessible = true }.invoke(panel, button)
        host.drawFrames(2)
    }
}
