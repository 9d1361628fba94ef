// Stand-in for com.google.android.gms.games.SnapshotsClient (Play Games Services v1 saved games).
// Saved games live in memory (StandInPlayGames) for the process, so a save committed here can be
// opened again. One device writes them, so an open never reports a conflict.
package com.google.android.gms.games;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Only open, commit and discard exist here; the real client also loads, deletes and resolves
 * conflicts.
 */
public class SnapshotsClient {
    SnapshotsClient() {
    }

    /** Opens the saved game, creating an empty one when asked to; fails with SNAPSHOT_NOT_FOUND otherwise. */
    public Task<DataOrConflict<Snapshot>> open(String fileName, boolean createIfNotFound) {
        Snapshot snapshot = StandInPlayGames.open(fileName, createIfNotFound);
        if (snapshot == null) {
            return Tasks.forException(new ApiException(new Status(GamesClientStatusCodes.SNAPSHOT_NOT_FOUND, "SNAPSHOT_NOT_FOUND")));
        }
        return Tasks.forResult(new DataOrConflict<>(snapshot, null));
    }

    /** Stores the snapshot's bytes and description under its name and closes it. */
    public Task<SnapshotMetadata> commitAndClose(Snapshot snapshot, SnapshotMetadataChange metadataChange) {
        try {
            return Tasks.forResult(StandInPlayGames.commit(snapshot, metadataChange));
        } catch (IllegalStateException e) {
            return Tasks.forException(new ApiException(new Status(GamesClientStatusCodes.SNAPSHOT_CONTENTS_UNAVAILABLE, e.getMessage())));
        }
    }

    /** Closes the snapshot and drops what was written to it. */
    public Task<Void> discardAndClose(Snapshot snapshot) {
        try {
            StandInPlayGames.close(snapshot);
        } catch (IllegalStateException e) {
            return Tasks.forException(new ApiException(new Status(GamesClientStatusCodes.SNAPSHOT_CONTENTS_UNAVAILABLE, e.getMessage())));
        }
        return Tasks.forResult(null);
    }

    public static class DataOrConflict<T> {
        private final T data;
        private final SnapshotConflict conflict;

        DataOrConflict(T data, SnapshotConflict conflict) {
            this.data = data;
            this.conflict = conflict;
        }

        public boolean isConflict() {
            return conflict != null;
        }

        public T getData() {
            return data;
        }

        public SnapshotConflict getConflict() {
            return conflict;
        }
    }

    public static class SnapshotConflict {
        private final Snapshot snapshot;
        private final Snapshot conflictingSnapshot;

        SnapshotConflict(Snapshot snapshot, Snapshot conflictingSnapshot) {
            this.snapshot = snapshot;
            this.conflictingSnapshot = conflictingSnapshot;
        }

        public Snapshot getSnapshot() {
            return snapshot;
        }

        public Snapshot getConflictingSnapshot() {
            return conflictingSnapshot;
        }
    }
}
