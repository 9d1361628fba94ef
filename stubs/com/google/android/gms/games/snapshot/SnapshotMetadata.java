// Stand-in for com.google.android.gms.games.snapshot.SnapshotMetadata (Play Games Services v1
// saved games): name, description and last change time of a saved game.
package com.google.android.gms.games.snapshot;

public interface SnapshotMetadata {
    String getUniqueName();

    String getDescription();

    long getLastModifiedTimestamp();
}
