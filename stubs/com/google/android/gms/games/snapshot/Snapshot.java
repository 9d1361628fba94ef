// Stand-in for com.google.android.gms.games.snapshot.Snapshot (Play Games Services v1 saved
// games): an opened saved game.
package com.google.android.gms.games.snapshot;

public interface Snapshot {
    SnapshotMetadata getMetadata();

    SnapshotContents getSnapshotContents();
}
