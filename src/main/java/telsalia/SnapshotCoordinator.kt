/*
 * Tracks which saved-game file names are open through this object, in a map guarded by the
 * instance's monitor, and wraps the client's open and close calls to keep that map current. open
 * reserves the name before calling the client and releases it only if the client's open fails; the
 * close methods release it only on success. Callers that need a file in use wait on
 * waitForClosed's task and then open it. Opens made on the client directly are not tracked.
 */
package telsalia

import com.google.android.gms.games.SnapshotsClient
import com.google.android.gms.games.snapshot.Snapshot
import com.google.android.gms.games.snapshot.SnapshotMetadata
import com.google.android.gms.games.snapshot.SnapshotMetadataChange
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks

/**
 * SnapshotCoordinator
 *
 * Keeps one operation at a time on each saved-game file. A file counts as open from open() until
 * its discardAndClose or commitAndClose succeeds; a second open of it fails meanwhile, and
 * waitForClosed gives a task that completes once it is closed. When a close fails the file stays
 * open until forceDiscard drops every record.
 */
class SnapshotCoordinator private constructor() {

    /** Completed when the file of that name is closed. Present while the file is open. */
    private val openFiles = HashMap<String, TaskCompletionSource<Void>>()

    @Synchronized
    private fun markOpen(fileName: String): Boolean {
        if (openFiles.containsKey(fileName)) return false
        openFiles[fileName] = TaskCompletionSource()
        return true
    }

    // Waiters run after the lock is released.
    private fun markClosed(fileName: String) {
        // A name that is not in the map, because it was never opened or was dropped by
        // forceDiscard, gives null and completes nothing.
        synchronized(this) { openFiles.remove(fileName) }?.trySetResult(null)
    }

    /** Completes at once when the file is not open, else when it gets closed. */
    @Synchronized
    fun waitForClosed(fileName: String): Task<Void> =
        openFiles[fileName]?.task ?: Tasks.forResult(null)

    /** Opens the file through the client. Fails with IllegalStateException while it is already open. */
    fun open(
        snapshotsClient: SnapshotsClient,
        fileName: String,
        createIfNotFound: Boolean
    ): Task<SnapshotsClient.DataOrConflict<Snapshot>> {
        // A successful open, a conflict result included, keeps the name marked until a close
        // succeeds.
        if (!markOpen(fileName)) {
            // The caller is refused rather than queued.
            return Tasks.forException(IllegalStateException("$fileName is already open"))
        }
        // A failed open leaves nothing open.
        return snapshotsClient.open(fileName, createIfNotFound)
            .addOnFailureListener { markClosed(fileName) }
    }

    fun discardAndClose(snapshotsClient: SnapshotsClient, snapshot: Snapshot): Task<Void> {
        // The mark is cleared under the snapshot's unique name, which must match the name given to
        // open.
        val fileName = snapshot.metadata.uniqueName
        return snapshotsClient.discardAndClose(snapshot)
            .addOnSuccessListener { markClosed(fileName) }
    }

    fun commitAndClose(
        snapshotsClient: SnapshotsClient,
        snapshot: Snapshot,
        metadataChange: SnapshotMetadataChange
    ): Task<SnapshotMetadata> {
        val fileName = snapshot.metadata.uniqueName
        return snapshotsClient.commitAndClose(snapshot, metadataChange)
            .addOnSuccessListener { markClosed(fileName) }
    }

    /** Forgets every open file and releases everyone waiting for one to close. */
    fun forceDiscard() {
        val waiting = synchronized(this) { openFiles.values.toList().also { openFiles.clear() } }
        waiting.forEach { it.trySetResult(null) }
    }

    companion object {
        @Volatile
        private var INSTANCE: SnapshotCoordinator? = null

        fun getInstance(): SnapshotCoordinator {
            var result = INSTANCE
            // Double-checked locking: the volatile field is read again under the lock, so two
            // first calls still build only one instance.
            if (result == null) synchronized(this) {
                result = INSTANCE
                if (result == null) {
                    result = SnapshotCoordinator()
                    INSTANCE = result
                }
            }
            return result!!
        }
    }
}
