/*
 * Runs Saved Games snapshot loads and saves for one signed-in account and sends every open, commit
 * and discard through the shared SnapshotCoordinator. Both paths open through openSnapshot, which
 * waits for the coordinator to report the name closed, and then reduce any conflict with
 * resolveConflict. A load reads the contents as UTF-8, discards the snapshot and passes the text
 * to logMessage. A save writes the text, commits it with fixed metadata and reports the outcome
 * through setLoading. Errors go to reportError, and a failed discard, a failed commit or a timeout
 * also calls the coordinator's forceDiscard.
 */
package telsalia

import android.app.Activity
import android.graphics.Bitmap

import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.games.Games
import com.google.android.gms.games.SnapshotsClient
import com.google.android.gms.games.snapshot.Snapshot
import com.google.android.gms.games.snapshot.SnapshotMetadataChange
import com.google.android.gms.tasks.Task

import app.log.LogPriority
import app.deviceinfo.DeviceUtils
import app.util.ExceptionFormatter
import logging.LibsLog

import java.io.IOException
import java.util.Calendar
import java.util.concurrent.TimeoutException

/**
 * SnapshotAdapter
 *
 * An abstraction for the steps involved in open, resolve conflicts,
 * and write the contents of a snapshot in the Saved Games Cloud.
 *
 * @param activity the Activity to be used as context for the interaction.
 * @param gameServices the GameServices that receives the results.
 * @param googleSignInAccount the GoogleSignInAccount.
 */
class SnapshotAdapter(activity: Activity, gameServices: GameServices, googleSignInAccount:GoogleSignInAccount): CloudCallbackBase(gameServices) {

    /** The SnapshotsClient used to interact with the Snapshot API.  */
    private val snapshotsClient: SnapshotsClient = Games.getSnapshotsClient(activity, googleSignInAccount)

    /**
     * Called after a load timeout, a failed discard or a failed commit, once the error itself has
     * been logged.
     */
    private fun forceDiscard(message:String) {
        logInfo("&&&&&&&&&&&&&&&&&&& FORCE DISCARD &&&&&&&&&&&&&&&&&&& $message")
        SnapshotCoordinator.getInstance().forceDiscard()
    }

    private fun logInfo(string: String) = LibsLog.log(LogPriority.INFO, TAG, string)
    private fun logWarn(string: String) = LibsLog.log(LogPriority.WARN, TAG, string)

    /** Loads a snapshot from the Saved Game Cloud, giving up after 120 seconds. */
    override fun onLoadRequested(cloudSaveFileName: String, loggable: Boolean) {
        // The watchdog sleeps for the timeout and, unless it is interrupted, reports the timeout,
        // calls closeServices and forces a discard. Whether this thread is still alive is the flag
        // that both callbacks below test.
        val thread= Thread {
            // TimeOut check thread.
            try {
                Thread.sleep(1000*120L) //120sec
                val e = TimeoutException("syncWithCloud() Time out occurred 120sec")
                reportError(e, "Timeout", loggable)
                closeServices()
                LibsLog.logThrowable(e)
                forceDiscard(e.toString())
            } catch (e : InterruptedException) {
                logInfo("syncWithCloud() watcher vanish by waitForClosedAndOpen Listener.")
            }
        }

        thread.start()

        // Each callback acts only while the watchdog is alive, so a result arriving after the
        // timeout is discarded unread. closeServices still runs in every case.
        openSnapshot(cloudSaveFileName)
                .addOnSuccessListener { dataOrConflict ->
                    Thread{
                        try {
                            if (thread.isAlive) {
                                // Interrupting sends the watchdog into its InterruptedException
                                // branch, which only logs, so no timeout is reported.
                                thread.interrupt()
                                try {
                                    val snapshot = resolveConflict(dataOrConflict)
                                    var contents: String? = null
                                    try {
                                        val data = snapshot.snapshotContents.readFully()
                                        // If reading fails, contents stays null and null is what
                                        // reaches logMessage.
                                        contents = String(data, charset("UTF-8"))
                                        logInfo("syncWithCloud() Snapshot loaded. data size: ${data.size} ${DeviceUtils.debugInfo()}" )
                                    } catch (e: IOException) {
                                        logWarn("syncWithCloud() Error while reading snapshot: ${ExceptionFormatter.format(e)}")
                                        LibsLog.logThrowable(e)
                                    }
                                    // A load never commits. The snapshot is discarded and closed,
                                    // and only a failure of that task is acted on.
                                    SnapshotCoordinator.getInstance().discardAndClose(
                                            snapshotsClient, snapshot)
                                            .addOnFailureListener { e ->
                                                val msg = "syncWithCloud() Error discarding the snapshot: ${ExceptionFormatter.format(e)}"
                                                logWarn(msg)
                                                LibsLog.logThrowable(e)
                                                forceDiscard(msg)
                                            }
                                    // Runs without waiting for the discard task and passes the
                                    // text, or null, on through logMessage.
                                    logMessage(contents, loggable)
                                } catch (ise: SnapshotException) {
                                    reportError(ise, "syncWithCloud() illegal state error.", loggable)
                                }
                            } else {
                                // A late result is still resolved and discarded so the opened
                                // snapshot gets closed, but its contents are never read.
                                try {
                                    SnapshotCoordinator.getInstance().discardAndClose(
                                            snapshotsClient, resolveConflict(dataOrConflict))
                                            .addOnFailureListener { e ->
                                                forceDiscard("syncWithCloud() Error discarding the late snapshot: ${ExceptionFormatter.format(e)}")
                                            }
                                } catch (ise: SnapshotException) {
                                    logWarn("syncWithCloud() late snapshot unusable: ${ise.message}")
                                }
                            }
                        } finally {
                            // Runs once per success callback whichever branch was taken. For a
                            // late result this follows the watchdog's own call.
                            closeServices()
                        }
                    }.start()
                }
                .addOnFailureListener { e ->
                    try {
                        // For a late failure only closeServices runs, because the watchdog has
                        // already reported the timeout.
                        if (thread.isAlive) {
                            thread.interrupt()
                            reportError(e, "syncWithCloud() waitForClosedAndOpen onFailure", loggable)
                            LibsLog.logThrowable(e)
                        }
                    } finally {
                        closeServices()
                    }
                }
    }

    /**
     * Reduces the result of opening a snapshot to a single snapshot,
     * picking the most recently modified one when there is a conflict.
     */
    private fun resolveConflict(dataOrConflict: SnapshotsClient.DataOrConflict<Snapshot>): Snapshot {
        val snapshot: Snapshot
        // A non-conflict result with null data, or a conflict with a null conflict object, throws
        // SnapshotException. Both callers catch it and report it.
        if (!dataOrConflict.isConflict) {
            snapshot = dataOrConflict.data
                    ?: throw SnapshotException("!result.isConflict but result.data is null")
        } else {
            // There was a conflict. Resolve it.
            val conflict = dataOrConflict.conflict
                    ?: throw SnapshotException("!result.isConflict but result.getConflict() is null")
            logInfo("processOpenDataOrConflict() Open resulted in a conflict! conflict:$conflict")

            val snapshot1 = conflict.snapshot
            val snapshot2 = conflict.conflictingSnapshot

            val filename = snapshot1.metadata.uniqueName
            val conflictFilename = snapshot2.metadata.uniqueName

            val msg = "processOpenDataOrConflict()\n               filename:$filename\n   conflicting filename:$conflictFilename"
            logInfo(msg)

            val timestamp0 = snapshot1.metadata.lastModifiedTimestamp
            val timestamp1 = snapshot2.metadata.lastModifiedTimestamp
            val msg2 = "processOpenDataOrConflict() \n   timestamp:$timestamp0\n   timestamp:$timestamp1"
            logInfo(msg2)

            // Resolve conflict by using a naive last-write-wins policy
            snapshot = if (timestamp0 <= timestamp1)
                conflict.conflictingSnapshot
            else
                conflict.snapshot
        }
        return snapshot
    }

    /** Generates a new image and description and commits it to the cloud. */
    override fun onSaveRequested(cloudSaveFileName: String, fileContent: String) {
        // startTime and openTime split the logged latency into time since the request and time
        // since the open succeeded, both converted from nanoseconds to milliseconds.
        val startTime = System.nanoTime()
        openSnapshot(cloudSaveFileName)
                .addOnFailureListener { e ->
                    reportError(e, "saveToCloud() waitForClosedAndOpen onFailure", false)
                    LibsLog.logThrowable(e)
                    setLoading(false)
                }
                .addOnSuccessListener { dataOrConflict ->
                    val openTime = System.nanoTime()
                    try {
                        val snapshot = resolveConflict(dataOrConflict)

                        val contents = snapshot.snapshotContents

                        // Replaces the contents with the full text as UTF-8 bytes before the
                        // commit.
                        contents.writeBytes(fileContent.toByteArray(charset("UTF-8")))

                        // Commit the operation
                        val modifiedDate = Calendar.getInstance().time
                        logInfo("saveToCloud() will commit. modifiedDate:$modifiedDate ${DeviceUtils.debugInfo()}")

                        // The cover image is a blank 2x2 ARGB bitmap, and the description records
                        // the local time of the commit.
                        val metadataChange = SnapshotMetadataChange.Builder()
                                .setCoverImage(
                                        Bitmap.createBitmap(2, 2,
                                                Bitmap.Config.ARGB_8888)
                                )
                                .setDescription("Modified data at: $modifiedDate").build()

                        // setLoading gets true only from this commit's success listener. Every
                        // failure path of a save passes false.
                        SnapshotCoordinator.getInstance().commitAndClose(
                                snapshotsClient, snapshot, metadataChange)
                                .addOnFailureListener { e ->
                                    reportError(e, "There was a problem writing the snapshot! ", false)
                                    LibsLog.logThrowable(e)
                                    forceDiscard("There was a problem writing the snapshot! ${ExceptionFormatter.format(e)}")
                                    setLoading(false)
                                }
                                .addOnSuccessListener {
                                    val commitTime = System.nanoTime()
                                    val latency = (commitTime - openTime) / 1000000L
                                    logInfo("saveToCloud() Snapshot SAVED success! ${(commitTime -  startTime) / 1000000L}ms(${latency}"
                                            + "ms) ${DeviceUtils.debugInfo()}")
                                    setLoading(true)
                                }
                    } catch (ex: SnapshotException) {
                        reportError(ex, "saveSnapshot() illegal state error.", false)
                        setLoading(false)
                    }
                    // Logged once the commit has been started rather than finished, since
                    // commitAndClose returns a Task. It is also logged after a caught
                    // SnapshotException.
                    val endTime = System.nanoTime()
                    val latency = (endTime - openTime) / 1000000L
                    logInfo("saveToCloud() SnapshotCoordinator.commitAndClose called END ${(endTime -  startTime) / 1000000L}ms(${latency}ms) ${DeviceUtils.debugInfo()}")
                }
    }

    /**
     * open starts only after the coordinator's wait task completes, because continueWithTask runs
     * it whether the wait succeeded or failed. A wait failure is only reported here. An open
     * failure is reported here and again by the caller's own failure listener.
     */
    private fun openSnapshot(cloudSaveFileName: String): Task<SnapshotsClient.DataOrConflict<Snapshot>> =
            // Open the the Snapshot
            SnapshotCoordinator.getInstance().waitForClosed(cloudSaveFileName)
                    .addOnFailureListener { e ->
                        reportError(e, "There was a problem waiting for the file to close!", false)
                    }
                    .continueWithTask {
                        SnapshotCoordinator.getInstance().open(
                                snapshotsClient, cloudSaveFileName, true)
                                .addOnFailureListener { e2 ->
                                    reportError(e2, "There was a problem opening the current save file!", false)
                                }
                    }

    /**
     * Thrown only by resolveConflict, when a result is missing its snapshot or its conflict.
     */
    private class SnapshotException(message: String) : Exception(message)

    companion object {
        private const val TAG = "SnapshotAdapter"
    }
}
