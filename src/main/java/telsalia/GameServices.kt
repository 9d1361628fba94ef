/*
 * Wraps Google Play Games sign-in, leaderboards, achievements and saved-game cloud sync for one
 * Activity. Silent and interactive sign-in both end in onSignedIn, which builds the player,
 * leaderboard and cloud clients and runs the actions queued as flags in actionQueue, such as a
 * cloud sync or opening leaderboards. A sync first takes the downloading latch and asks the cloud
 * adapter to load the file; onLoadFromCloud2 then compares the cloud record with the update time
 * and UUID kept in GameServicesPrefs. From that it uploads, hands the choice to the storage
 * listener, or asks it to reset. Uploads run on their own thread and wait on a CountDownLatch that
 * onSaveCompleted releases, while the two ProcessLatch flags keep a download and an upload from
 * overlapping.
 */
package telsalia

import android.app.Activity
import android.content.Intent
import android.util.SparseArray
import app.deviceinfo.AppUtils
import app.deviceinfo.DeviceUtils
import app.log.LogPriority
import com.talderix.easysudokuclassic.BuildConfig
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.drive.Drive
import com.google.android.gms.games.Games
import com.google.android.gms.games.GamesClientStatusCodes
import com.google.android.gms.games.LeaderboardsClient
import com.google.android.gms.games.PlayersClient
import com.google.android.gms.tasks.RuntimeExecutionException
import telsalia.GameServicesPrefs.PrefKey
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import logging.LibsLog
import org.json.JSONObject
import java.util.concurrent.Callable
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Built only through the secondary constructor, which reorders the arguments. A null storage turns
 * off the Drive scope, the cloud adapter and every sync path.
 */
class GameServices private constructor(
    private val failureListener: ErrorListener,
    private val signInListener: SyncCallback,
    cloudSaveFileName: String?,
    private val storage: CloudListenerBase?,
    private val activity: Activity
) {
    private val signInClient: GoogleSignInClient
    private var playersClient: PlayersClient? = null
    private var leaderboardsClient: LeaderboardsClient? = null
    private var cloudAdapter: CloudCallbackBase? = null

    /**
     * Counts interactive sign-ins launched after failed silent ones. It resets on a successful
     * sign-in and when auto sign-in is enabled; at 2 or more, signInSilently2 turns auto sign-in
     * and auto sync off.
     */
    private var signInAttempts: Int
    private var autoSignIn: Boolean
    private var autoSync: Boolean
    /**
     * Snapshot name passed to the cloud adapter on load and save.
     */
    private val fileName: String = cloudSaveFileName ?: "snapshotTemp"
    /**
     * True while local data should be pushed up: onPause2 uploads only when it is set.
     * syncWithCloud, a refused cloudToLocal2 and the REQUEST_UPDATE branch clear it.
     */
    private var synchronizing: Boolean

    /**
     * Maps a leaderboard string-resource id to a Callable that yields the current score. It is
     * read when leaderboards are shown, and its size is checked by isConnected and onSignedIn.
     */
    private val leaderboardScores = SparseArray<Callable<Int>>()
    private val downloadingLatch = ProcessLatch("_downloadingLatch")
    private val uploadingLatch = ProcessLatch("_uploadingLatch")
    /**
     * Latch the running upload waits on. runLocalToCloud swaps it under this object's lock, and
     * onSaveCompleted counts it down.
     */
    private var saveCloudCDL: CountDownLatch? = null
    private val deviceUuid: String
    /**
     * Actions to perform after the next successful sign-in, kept as FLAG_ bits.
     */
    private val actionQueue = BitFlags()
    private var saveCloudResult = false
    /**
     * Wall-clock millis of the last confirmed upload. It is persisted as SyncedTimeStamp and
     * compared against autoSyncDuration in onSignedIn.
     */
    private var lastSyncTime: Long

    constructor(
        activity: Activity,
        gameServicesFailureListener: ErrorListener,
        gameServicesSignIoListener: SyncCallback,
        cloudSaveFileName: String,
        storage: CloudListenerBase
    ) : this(gameServicesFailureListener, gameServicesSignIoListener, cloudSaveFileName, storage, activity)

    init {
        var builder =
            GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
        // Drive app-folder access is requested only when there is storage to sync.
        if (storage != null) {
            builder = builder.requestScopes(Drive.SCOPE_APPFOLDER)
        }
        signInClient = GoogleSignIn.getClient(activity, builder.build())
        signInAttempts = 0
        autoSignIn = false
        autoSync = false
        synchronizing = false
        deviceUuid = GameServicesPrefs.getInstance(activity).deviceUuid
        // Going through the setters writes the values back and applies their coupling. A saved
        // AutoSignIn of false makes setAutoSignIn call setAutoSync(false), which stores
        // AutoSync=false before the next line reads it, so auto sync then starts off.
        setAutoSignIn(GameServicesPrefs.getInstance(activity).getBoolean(PrefKey.AutoSignIn.name, false))
        setAutoSync(GameServicesPrefs.getInstance(activity).getBoolean(PrefKey.AutoSync.name, false))
        lastSyncTime = (GameServicesPrefs.getInstance(activity)
            .getLong(PrefKey.SyncedTimeStamp.name, 0))
    }

    /**
     * Records the upload result and releases the latch runLocalToCloud waits on. Synchronized on
     * the same monitor as the latch swap, so it sees either the old latch or the new one.
     */
    @Synchronized
    fun onSaveCompleted(result: Boolean) {
        saveCloudResult = result
        if (saveCloudCDL != null) {
            saveCloudCDL!!.countDown()
        } else {
            logWarn("_saveCloudCDL is null. Did saveToCloud() was NOT proceeded?")
        }
    }

    @Synchronized
    private fun saveToCloud2(jsonDataString: String): Boolean {
        val cloudAdapter = cloudAdapter
        if (cloudAdapter == null) {
            logWarn("Was saveToCloud() invoked after onDisconnected ?")
            onSaveCompleted(false)
            return false
        }
        if (downloadingLatch.isProcessing || uploadingLatch.isProcessing) {
            logWarn("saveToCloud() another task is processing.")
            return false
        }
        logInfo("saveToCloud() _uploadingLatch.setProcessing true")
        // Held until runLocalToCloud's finally block clears it, or until the latch's own
        // 180-second release.
        uploadingLatch.isProcessing = true
        val context: GameServices = this
        Thread { writeToCloud(cloudAdapter, context, jsonDataString) }.start()
        return true
    }

    /**
     * tryUpload is true only for interactive sign-in from onActivityResult2, and then the sync
     * skips the time gate. In a release build with lastSyncTime 0, any clock reading passes; a
     * sync 100 hours earlier is blocked by the 200-hour gate on silent sign-in.
     */
    private fun onSignedIn(gsa: GoogleSignInAccount, tryUpload: Boolean) {
        logInfo("onConnected() connected to Google APIs")
        signInAttempts = 0
        signInListener.onFinish2()
        if (storage != null) {
            cloudAdapter = SnapshotAdapter(activity, this, gsa)

            if (autoSync && actionQueue.isSet(FLAG_SYNC_CLOUD)) {
                if (tryUpload ||
                    System.currentTimeMillis() > lastSyncTime + autoSyncDuration
                ) {
                    logInfo("onConnected() -> syncWithCloud. " + DeviceUtils.debugInfo())
                    syncWithCloud(false)
                }
            }
        }

        playersClient = Games.getPlayersClient(activity, gsa)
        val context: GameServices = this
        playersClient!!.getCurrentPlayer().addOnCompleteListener { task ->
            var displayName: String? = null
            if (task.isSuccessful) {
                try {
                    val player = task.result
                    displayName = player?.displayName
                } catch (e: RuntimeExecutionException) {
                    context.handleException(e, "onConnected() getCurrentPlayer", false)
                    displayName = null
                }
            } else {
                context.handleException(
                    task.exception, "onConnected() getCurrentPlayer task is NOT successful",
                    false
                )
                displayName = null
            }
            // onMessage gets null whenever the player lookup fails.
            signInListener.onMessage(displayName)
        }

        // The leaderboard client exists only if scores were registered before sign-in. A later
        // registerScore leaves it null, and isConnected then reports false until the next sign-in.
        if (leaderboardScores.size() != 0) {
            leaderboardsClient = Games.getLeaderboardsClient(activity, gsa)
        }
        // Completes a showLeaderboards2 call that had to sign in first.
        if (actionQueue.isSet(FLAG_SHOW_LEADERBOARDS)) {
            showLeaderboards2()
        }
    }

    /**
     * Dropping the clients makes isConnected false.
     */
    private fun onSignedOut() {
        logInfo("onDisconnected()")
        cloudAdapter = null
        leaderboardsClient = null
        playersClient = null
        signInListener.onStart()
    }

    /**
     * Queues the requested action flags, plus the sync flag when auto sync is on, then tries a
     * silent sign-in. On failure it either signs out or falls back to the interactive flow,
     * counting the attempt. Once two attempts are counted, auto sign-in and sync are switched off
     * in memory only, because the fields are set directly rather than through the setters that
     * persist them.
     */
    private fun signInSilently2(actWHenSuccess: Int) {
        if (signInAttempts >= 2) {
            autoSignIn = false
            autoSync = false
        }
        val syncRequested = autoSync
        actionQueue.setFlags(actWHenSuccess)
        actionQueue.set(if (syncRequested) FLAG_SYNC_CLOUD else 0)
        logInfo(
            "signInSilently() OnSignedInAction: " + actWHenSuccess + " addAction: " + if (syncRequested) FLAG_SYNC_CLOUD else 0
        )
        val context: GameServices = this
        signInClient.silentSignIn()
            .addOnCompleteListener(
                activity
            ) {
                var gsa: GoogleSignInAccount? = null
                try {
                    // getResult throws ApiException on failure, which leaves gsa null and routes
                    // to the failure branch.
                    gsa = it.getResult(ApiException::class.java)
                } catch (apiException: ApiException) {
                    context.handleException(apiException, "signInSilently()", false)
                }
                val success = gsa != null && it.isSuccessful
                if (success) {
                    logInfo("signInSilently(): success")
                    context.onSignedIn(gsa!!, false)
                } else {
                    context.handleException(it.exception, "signInSilently(): failure", false)
                    if (context.actionQueue.isSet(0) && !context.autoSignIn) {
                        context.onSignedOut()
                    } else {
                        context.signInAttempts++
                        context.activity.startActivityForResult(
                            context.signInClient.signInIntent,
                            RC_SIGN_IN
                        )
                    }
                }
            }
    }

    /**
     * Interactive sign-in. The result arrives in onActivityResult2 under RC_SIGN_IN, which passes
     * tryUpload as true.
     */
    fun signIn2(onSignedActionSignIn: Int) {
        val syncRequested = autoSync
        actionQueue.setFlags(onSignedActionSignIn)
        actionQueue.set(if (syncRequested) FLAG_SYNC_CLOUD else 0)
        logInfo(
            "signIn() OnSignedInAction: " + onSignedActionSignIn + " addAction: " + if (syncRequested) FLAG_SYNC_CLOUD else 0
        )
        val intent = signInClient.signInIntent
        activity.startActivityForResult(intent, RC_SIGN_IN)
    }

    fun signOut2() {
        logInfo("signOut()")
        val context: GameServices = this
        // Signs in silently first; only a successful silent sign-in is followed by signOut().
        signInClient.silentSignIn()
            .addOnCompleteListener(
                activity
            ) { silentSignInTask ->
                if (silentSignInTask.isSuccessful) {
                    context.signInClient.signOut()
                        .addOnCompleteListener(context.activity) { task ->
                            if (task.isSuccessful) {
                                logInfo("signOut() silentSignIn -> signOut: success")
                                context.onSignedOut()
                            }
                        }
                } else {
                    context.handleException(silentSignInTask.exception, "signOut() silentSignIn: failure", false)
                    context.onSignedOut()
                }
            }
    }

    /**
     * Turning auto sign-in off also turns auto sync off, and turning it on resets the attempt
     * counter. The mutual calls with setAutoSync stop after one step, because each setter only
     * calls the other with a value that does not call back.
     */
    fun setAutoSignIn(enabled: Boolean) {
        autoSignIn = enabled
        GameServicesPrefs.getInstance(activity)
            .setBoolean(PrefKey.AutoSignIn.name, autoSignIn)
        if (!autoSignIn) {
            setAutoSync(false)
        }
        if (autoSignIn) {
            signInAttempts = 0
        }
    }

    /**
     * Auto sync needs auto sign-in, so enabling it also enables and persists auto sign-in.
     */
    fun setAutoSync(enabled: Boolean) {
        autoSync = enabled
        GameServicesPrefs.getInstance(activity)
            .setBoolean(PrefKey.AutoSync.name, autoSync)
        if (autoSync) {
            setAutoSignIn(true)
        }
    }

    /*********
     * Auto Saved Cloud UI Method
     */
    @Synchronized
    fun syncWithCloud(showUI: Boolean) {
        // Needs a cloud adapter, no running transfer and the storage's approval through
        // acquireCloudLock. Each refusal goes through handleException, shown to the user only when
        // showUI is true. After a successful request, onLoadFromCloud2 receives the load result
        // with the downloading latch still held.
        logInfo("syncWithCloud() START invokeCallback: $showUI")
        synchronizing = false

        val cloudAdapter = cloudAdapter
        if (cloudAdapter == null) {
            handleException(null, "Was syncWithCloud() invoked After onDisconnected ?", showUI)
            return
        }
        if (downloadingLatch.isProcessing || uploadingLatch.isProcessing) {
            handleException(null, "syncWithCloud() another task is processing.", showUI)
            return
        }

        if (!acquireCloudLock(true)) {
            handleException(null, "syncWithCloud() Failed to acquire lock.", showUI)
            return
        }
        logInfo("syncWithCloud() process continues. invoke AbstractGPGSAdapter.syncWithCloud()")
        cloudAdapter.onLoadRequested(fileName, showUI)
    }

    @Synchronized
    fun acquireCloudLock(showErrorIfProceedFal: Boolean): Boolean {
        var res = false
        if (storage != null && storage.checkSync(showErrorIfProceedFal)) {
            res = true
        }
        logInfo("cloudLoadScreenLock() _downloadingLatch.setProcessing $res")

        downloadingLatch.isProcessing = res
        return res
    }

    fun isAutoSignIn(): Boolean {
        return autoSignIn
    }

    fun isAutoSync(): Boolean {
        return autoSync
    }

    /**
     * Applies the player's answer to a sync conflict: the cloud copy is handed to storage, local
     * data is uploaded in the background, or the player declines and is signed out. The listener
     * hears the outcome in each of the three cases.
     */
    fun syncCloudUserSelect2(
        syncCloudMethod: SyncChoice,
        cloudDataContainer: CloudData,
        onSyncCloudSelectedCompleteListener: StateListener
    ) {
        logInfo("syncCloudUserSelect(): $syncCloudMethod")
        when (syncCloudMethod) {
            SyncChoice.CLOUD_TO_LOCAL -> {
                val success = cloudToLocal2(cloudDataContainer)
                if (!success) {
                    logWarn("syncCloudUserSelect() failed to CLOUD_TO_LOCAL: $cloudDataContainer")
                }
                onSyncCloudSelectedCompleteListener.onStateChanged(success)
            }
            SyncChoice.LOCAL_TO_CLOUD -> {
                localToCloud2() // Asynk method
                onSyncCloudSelectedCompleteListener.onClose()
            }
            SyncChoice.NOT_NOW -> {
                signOut2() // includes disconnect
                onSyncCloudSelectedCompleteListener.onReset()
            }
            else -> {
            }
        }
    }

    /**
     * Hands the cloud copy to storage.isConflicting. When that returns true, the cloud update time
     * and UUID are stored as this device's synced marker, so the next onLoadFromCloud2 finds them
     * matching. The result also becomes synchronizing, which lets onPause2 push local data up
     * later.
     */
    private fun cloudToLocal2(cloudDataContainer: CloudData): Boolean {
        logInfo(
            "cloudToLocal() START [cloud-local] " + DeviceUtils.debugInfo()
        )
        val t1 = System.nanoTime()
        var res = false
        synchronizing = false
        if (storage != null) {
            res = storage.isConflicting(
                activity, cloudDataContainer
            )
            if (res) {
                val cloudSaveTime = cloudDataContainer.updateTime

                GameServicesPrefs.getInstance(activity)
                    .setLong("updateTime", cloudSaveTime)
                GameServicesPrefs.getInstance(activity)
                    .setString("updateUUID", cloudDataContainer.updateUUID)
            }
            synchronizing = res
        }


        val t2 = System.nanoTime()
        // 10e5 is 1,000,000, so nanoseconds become milliseconds: 2,500,000 ns logs as 2ms.
        logInfo(
            "cloudToLocal() END [cloud-local] Saved: " + res + " " + (t2 - t1) / 10e5.toLong() + "ms"
        )
        return res
    }

    /**
     * Runs runLocalToCloud on a fresh thread; the caller returns before the upload finishes.
     */
    private fun localToCloud2() {
        val context: GameServices = this
        val localToCloudRunner = Runnable { runLocalToCloud(context) }
        Thread(localToCloudRunner).start()
    }

    /**
     * A repeated scoreId replaces the earlier Callable.
     */
    fun registerScore(scoreId: Int, getScore: Callable<Int>) {
        leaderboardScores.put(scoreId, getScore)
    }

    /**
     * Opens the Play Games achievements screen. Not signed in: starts the sign-in instead, and the
     * player opens it again afterwards.
     */
    fun showAchievements() {
        logInfo("showAchievements()")
        val account = GoogleSignIn.getLastSignedInAccount(activity)
        if (!isConnected || account == null) {
            signIn2(0)
            return
        }
        Games.getAchievementsClient(activity, account).achievementsIntent
            .addOnSuccessListener { intent: Intent? -> activity.startActivityForResult(intent, RC_ACHIEVEMENTS) }
            .addOnFailureListener { exception: Exception ->
                handleException(exception, "There was an issue communicating with achievements.", true)
            }
    }

    /**
     * Submits every registered score and opens the leaderboards screen. With no scores it shows an
     * error. When not connected, it queues FLAG_SHOW_LEADERBOARDS behind a silent sign-in, and
     * onSignedIn calls back here.
     */
    fun showLeaderboards2() {
        logInfo("showLeaderboards()")
        val leaderboardScoresCopy = leaderboardScores
        val leaderboardsClientCopy = leaderboardsClient
        if (leaderboardScoresCopy.size() == 0) {
            handleException(
                null,
                "There was an issue with leaderboards. The leaderboards is NOT set.",
                true
            )
            return
        }
        if (!isConnected) {
            signInSilently2(FLAG_SHOW_LEADERBOARDS)
            return
        }
        if (leaderboardsClientCopy == null) {
            handleException(
                null,
                "There was an issue with leaderboards. leaderboards client is null.",
                true
            )
            return
        }

        val context: GameServices = this
        // Each Callable runs on an IO thread, and scoreId is used as a string resource holding the
        // leaderboard id. One exception stops the remaining submissions and is only logged.
        CoroutineScope(Dispatchers.IO).launch {
            val time = System.nanoTime()

            try {
                val size = leaderboardScoresCopy.size()
                for (i in 0 until size) {
                    val scoreId = leaderboardScoresCopy.keyAt(i)
                    val call = leaderboardScoresCopy.valueAt(i)
                    val score = call.call()
                    leaderboardsClientCopy.submitScore(activity.getString(scoreId), score.toLong())
                }
            } catch (exception: Exception) {
                LibsLog.logThrowable(exception)
            }

            val elapsed = (System.nanoTime() - time) / 1000000L
            context.logInfo(
                "update Leaderboards takes " + elapsed + "ms " + DeviceUtils.debugInfo()
            )
        }
        // The screen request runs alongside the coroutine, not after it.
        leaderboardsClientCopy.allLeaderboardsIntent
            .addOnSuccessListener { intent: Intent? ->
                try {
                    context.logInfo(
                        "startActivity for leaderboard " + DeviceUtils.debugInfo()
                    )
                    activity.startActivityForResult(intent, RC_LEADERBOARDS)
                } catch (exception: Exception) {
                    context.handleException(
                        exception,
                        "There was an issue with leaderboards.",
                        true
                    )
                }
            }
            .addOnFailureListener { exception: Exception ->
                context.handleException(
                    exception,
                    "There was an issue communicating with leaderboards.",
                    true
                )
            }
    }

    /**
     * Always logs. Only an ApiException contributes a status code and its Games status name;
     * otherwise the code stays 0. The failure listener and the throwable log are reached only when
     * showUI is true, with a new Exception carrying the message when none was passed.
     */
    fun handleException(exception: Exception?, errorMessage: String?, showUI: Boolean) {
        var details = errorMessage ?: ""

        var statusCode = 0
        if (exception is ApiException) {
            statusCode = exception.statusCode
            details += " " + GamesClientStatusCodes.getStatusCodeString(statusCode)
        }
        val message = "handleException() invokeCallback: $showUI \nstatus: $statusCode \ndetails: $details \nstackTrace: ${AppUtils.stackTraceToString(exception)}"
        logWarn(message)

        if (showUI) {
            failureListener.onError(details, statusCode, exception)
            LibsLog.logThrowable(exception ?: Exception(message))
        }
    }

    /**
     * True only when the player client exists, the leaderboard client exists if scores are
     * registered, the cloud adapter exists if storage is set, and a signed-in account is cached.
     * onSignedIn builds these clients and onSignedOut clears them.
     */
    val isConnected: Boolean
        get() =
            playersClient != null && (leaderboardScores.size() == 0 || leaderboardsClient != null) &&
                    (storage == null || cloudAdapter != null) &&
                    GoogleSignIn.getLastSignedInAccount(activity) != null

    /**
     * Only RC_SIGN_IN is handled; results from the leaderboard and achievement screens are
     * ignored.
     */
    fun onActivityResult2(requestCode: Int, resultCode: Int, intent: Intent?) {
        if (requestCode == RC_SIGN_IN) {
            val resultCodeName: String? =
                when (resultCode) {
                    Activity.RESULT_CANCELED -> "RESULT_CANCELED"
                    Activity.RESULT_FIRST_USER -> "RESULT_FIRST_USER"
                    Activity.RESULT_OK -> "RESULT_OK"
                    else -> null
                }
            logInfo(
                "onActivityResult() resultCode: $resultCode($resultCodeName) intent: $intent"
            )
            try {
                val task = GoogleSignIn.getSignedInAccountFromIntent(intent)
                // A null account is turned into a NullPointerException, so both failures share the
                // sign-out and visible-error path.
                val gsa = task.getResult(ApiException::class.java)
                    ?: throw NullPointerException("GoogleSignInAccount is null.")
                onSignedIn(gsa, true)
            } catch (e: NullPointerException) {
                onSignedOut()
                handleException(e, e.message, true)
            } catch (apiException: ApiException) {
                onSignedOut()
                handleException(apiException, apiException.message, true)
            }
        }
    }

    /**
     * Decides what follows a cloud load by comparing the cloud record with the update time and
     * UUID this device stored at its last sync. Missing or empty cloud JSON, or a parse failure,
     * leaves container null, which always ends in an upload.
     */
    fun onLoadFromCloud2(cloudJsonString: String?, showUI: Boolean) {
        logInfo(
            "onLoadFromCloud() [syncWithCloud] " + DeviceUtils.debugInfo() + " cloudJsonString: {" + cloudJsonString + "}"
        )
        val t1 = System.nanoTime()

        if (storage == null) {
            val state = IllegalStateException("Storage is null at onLoadFromCloud()")
            LibsLog.logThrowable(state)
            handleException(state, "Illegal State", showUI)
            return
        }
        val prefs = GameServicesPrefs.getInstance(activity)
        val prefUpdateTime = prefs.getLong("updateTime", 0)
        val prefUpdateUUID = prefs.getString("updateUUID", null)
        var container: CloudData? = null
        try {
            if (cloudJsonString != null) {
                val jsonObject = JSONObject(cloudJsonString)
                if (jsonObject.length() == 0) {
                    logInfo("onLoadFromCloud() JSONObject size is 0")
                } else {
                    container = storage.parseData(jsonObject)
                }
            }
        } catch (exception: Exception) {
            logWarn(AppUtils.stackTraceToString(exception))
            LibsLog.logThrowable(exception)
        }


        // Example: the stored time and UUID both match the cloud record, so the first pick is
        // LOCAL_TO_CLOUD. If storage.isEnabled returns true it becomes USER_SELECT, and if
        // container.isValid() returns true it becomes REQUEST_UPDATE, overriding both. A matching
        // UUID with a different time instead compares the cloud data with freshly created local
        // data.
        var method: CloudSyncAction? = null
        if (container == null) {
            logInfo("Cloud data has NOT been saved. - > upload")
            method = CloudSyncAction.LOCAL_TO_CLOUD
        } else if ((prefUpdateTime == 0L) || (prefUpdateUUID == null)) {
            logInfo("Already cloud saved. but, this device did not sync yet. -> user select")
            method = CloudSyncAction.USER_SELECT
        } else if (container.matchesTimeAndUuid(prefUpdateTime, prefUpdateUUID)) {
            logInfo("Already synchronized (prefUpdateTime is NOT local data update time) -> upload.")
            method = CloudSyncAction.LOCAL_TO_CLOUD
        } else if (container.matchesUuid(prefUpdateUUID)) {
            val sameData = container.hasSameData(
                storage.createData(
                    activity, false, deviceUuid
                )
            )
            // The same data goes up again; different data is the player's choice.
            method = if (sameData) CloudSyncAction.LOCAL_TO_CLOUD else CloudSyncAction.USER_SELECT
            logWarn(
                "onLoadFromCloud() out of sync! prefTime: " + prefUpdateTime + " cloudTime: " + container.updateTime + " data equal: " + sameData.toString()
            )
        } else {
            logInfo("Prior data was saved by other device.")
            method = CloudSyncAction.USER_SELECT
        }
        // Only a non-null container can be moved off LOCAL_TO_CLOUD here.
        if (method === CloudSyncAction.LOCAL_TO_CLOUD && (container != null) && storage.isEnabled(
                activity
            )
        ) {
            logInfo("Unfortunately local data was broken.")
            method = CloudSyncAction.USER_SELECT
        }
        if (container != null && container.isValid()) {
            method = CloudSyncAction.REQUEST_UPDATE
        }
        logInfo("onLoadFromCloud() After method: $method")

        // Set before dispatch so onPause2 can upload; only the REQUEST_UPDATE branch clears it
        // again.
        synchronizing = true
        var cloudToLocal = ""
        var localToCloud = ""
        // Only this branch releases the downloading latch here, before the upload thread starts,
        // because saveToCloud2 refuses while it is held. The other branches leave it set.
        if (method === CloudSyncAction.LOCAL_TO_CLOUD || container == null) {
            logInfo("onLoadFromCloud() LOCAL_TO_CLOUD _downloadingLatch.setProcessing false")
            downloadingLatch.isProcessing = false
            localToCloud2()
        } else {
            if (method === CloudSyncAction.USER_SELECT) {
                // The cloud-to-local and local-to-cloud strings and the container go to the
                // storage listener to present the choice.
                cloudToLocal = storage.getCloudToLocal(activity, container)
                localToCloud = storage.getFileName(activity, prefUpdateTime)
                storage.deliverResult(cloudToLocal, localToCloud, container)
                logInfo("onLoadFromCloud() USER_SELECT cl-lo: \n$cloudToLocal / lo-cl: \n$localToCloud")
            } else if (method === CloudSyncAction.REQUEST_UPDATE) {
                synchronizing = false
                storage.notifyReset()
            }
        }
        val t2 = System.nanoTime()
        logInfo(
            "onLoadFromCloud() [syncWithCloud] END synchronizing: " + synchronizing + " " + (t2 - t1) / 10e5.toLong() + "ms"
        )
    }

    /**
     * Uploads on pause only when there is storage, auto sync is on, the connection is complete and
     * synchronizing is set.
     */
    fun onPause2() {
        logInfo("onPause()")
        if (storage != null && autoSync) {
            if (this.isConnected) {
                if (synchronizing) {
                    localToCloud2()
                }
            }
        }
    }

    /**
     * Silent sign-in with no extra action; the sync flag is still added when auto sync is on.
     */
    fun onResume2() {
        if (autoSignIn) {
            logInfo("onResume() autoSignIn: true -> call signInSilently.")
            signInSilently2(0)
        } else {
            logInfo("onResume() autoSignIn: false")
        }
    }

    private fun logInfo(message: String) {
        LibsLog.log(LogPriority.INFO, "GameServices", message)
    }

    private fun logWarn(message: String) {
        LibsLog.log(LogPriority.WARN, "GameServices", message)
    }

    private enum class CloudSyncAction {
        LOCAL_TO_CLOUD, USER_SELECT, REQUEST_UPDATE
    }

    /**
     * A busy flag with a 180-second automatic release. Setting it true starts a thread that sleeps
     * and then clears the flag, and setting it false interrupts that thread. Setting true while
     * already true starts no second thread, so the single pending timer stays the one a later
     * false interrupts.
     */
    private class ProcessLatch(
        private val name: String
    ) {
        private var processing2 = false
        private var releaseThread: Thread? = null

        private fun log(message: String) {
            LibsLog.log(LogPriority.INFO, "GameServices<ProcessLatch>", message)
        }

        @get:Synchronized
        @set:Synchronized
        var isProcessing: Boolean
            get() {
                log("isProcessing() $name processing: $processing2")
                return processing2
            }
            set(on) {
                log("setProcessing() $name processing: $processing2 -> $on")

                if (processing2 && on) {
                    // If invoke setProcessing(true) twice latch may not be released when attempts to release.
                } else {
                    if (on) {
                        // Releases the latch automatically after 180 seconds unless interrupted first.
                        val thread = Thread {
                            try {
                                TimeUnit.SECONDS.sleep(180)
                                isProcessing = false
                                log("$name release with time out !!!!")
                            } catch (e: InterruptedException) {
                                log("$name release safely")
                            }
                        }
                        releaseThread = thread
                        thread.start()
                    } else {
                        releaseThread?.interrupt()
                    }
                }
                processing2 = on
            }
    }

    companion object {
        /**
         * Minimum gap between automatic syncs on silent sign-in: 720000000 ms is 200 hours. Debug
         * builds use 0, so every sign-in may sync.
         */
        private val autoSyncDuration = if (BuildConfig.BUILD_TYPE == "debug") 0L else 720000000L

        /**
         * Runs on the thread started by saveToCloud2. runLocalToCloud waits for onSaveCompleted
         * after this call.
         */
        private fun writeToCloud(
            cloudAdapter: CloudCallbackBase,
            context: GameServices,
            jsonDataString: String
        ) {
            cloudAdapter.onSaveRequested(context.fileName, jsonDataString)
        }

        // Uploads the local data and waits until onSaveCompleted() reports the result or 180 seconds pass.
        private fun runLocalToCloud(context: GameServices) {
            context.logInfo("localToCloud() START [local-cloud] " + DeviceUtils.debugInfo())
            val t1 = System.nanoTime()
            val storage = context.storage
            if (storage == null) {
                LibsLog.logThrowable(IllegalStateException("Storage is null at localToCloud()"))
                return
            }
            var saved = false
            var uploadStarted = false
            try {
                val container = storage.createData(context.activity, true, context.deviceUuid)
                if (container != null) {
                    val jsonDataString = container.toJsonString()
                    val latch = CountDownLatch(1)
                    // The latch swap and saveToCloud2 run under the same monitor as
                    // onSaveCompleted. If the upload is refused, the previous latch and result are
                    // put back, so another upload still waiting keeps its own.
                    synchronized(context) {
                        val previousLatch = context.saveCloudCDL
                        val previousResult = context.saveCloudResult
                        context.saveCloudCDL = latch
                        context.saveCloudResult = false
                        uploadStarted = context.saveToCloud2(jsonDataString)
                        if (!uploadStarted) {
                            context.saveCloudCDL = previousLatch
                            context.saveCloudResult = previousResult
                        }
                    }
                    if (!uploadStarted) {
                        context.logWarn("localToCloud() saveToCloud was not proceeded.")
                    } else if (latch.await(180L, TimeUnit.SECONDS)) {
                        if (context.saveCloudResult) {
                            val prefs = GameServicesPrefs.getInstance(context.activity)
                            // saved is true only when both the time and the UUID commits report
                            // success.
                            val timeCommitted = prefs.commitLong("updateTime", container.updateTime)
                            val uuidCommitted = prefs.commitString("updateUUID", container.updateUUID)
                            saved = timeCommitted && uuidCommitted
                        }
                    } else {
                        context.logWarn("localToCloud() AWAIT 180sec time out.")
                    }
                }
            } catch (exception: Exception) {
                context.logWarn("localToCloud() " + AppUtils.stackTraceToString(exception))
            } finally {
                context.logInfo("localToCloud() finally _uploadingLatch.setProcessing false")
                // Released on every path of a started upload, including exceptions, so later syncs are not blocked.
                if (uploadStarted) {
                    context.uploadingLatch.isProcessing = false
                }
                if (saved) {
                    context.lastSyncTime = System.currentTimeMillis()
                    GameServicesPrefs.getInstance(context.activity)
                        .setLong(PrefKey.SyncedTimeStamp.name, context.lastSyncTime)
                }
                // Storage hears the outcome on every path past the null-storage check, including a
                // null container or a timeout.
                storage.onSyncFlag(saved)
                val elapsed = (System.nanoTime() - t1) / 1000000L
                context.logInfo("localToCloud() END [local-cloud] Saved: " + saved + " " + elapsed + "ms")
            }
        }

        private const val RC_SIGN_IN = 9001
        private const val RC_LEADERBOARDS = 5001
        private const val RC_ACHIEVEMENTS = 5002
        /**
         * Bit flags combined in actionQueue; 0 adds no extra action.
         */
        private const val FLAG_SYNC_CLOUD = 0x1
        private const val FLAG_SHOW_LEADERBOARDS = 0x2
    }
}
