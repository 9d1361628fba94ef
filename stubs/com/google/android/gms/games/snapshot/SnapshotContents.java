// Stand-in for com.google.android.gms.games.snapshot.SnapshotContents (Play Games Services v1
// saved games): the bytes of an opened saved game.
package com.google.android.gms.games.snapshot;

import java.io.IOException;

public interface SnapshotContents {
    byte[] readFully() throws IOException;

    boolean writeBytes(byte[] content);
}
