// The Play Games stand-in's own in-memory "service" (no class of the real library): the saved
// games (bytes, description, last change time by unique name) and the best score submitted to
// each leaderboard, kept for the process. Test-only hooks: getSubmittedScore, resetForTest.
package com.google.android.gms.games;

import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotContents;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;

import java.util.HashMap;
import java.util.Map;

public final class StandInPlayGames {
    private static final Map<String, Metadata> savedMetadata = new HashMap<>();
    private static final Map<String, byte[]> savedBytes = new HashMap<>();
    private static final Map<String, Long> bestScores = new HashMap<>();

    private StandInPlayGames() {
    }

    /** The best score submitted to the leaderboard, or null when none was. */
    public static synchronized Long getSubmittedScore(String leaderboardId) {
        return bestScores.get(leaderboardId);
    }

    /** Forgets every saved game and score. */
    public static synchronized void resetForTest() {
        savedMetadata.clear();
        savedBytes.clear();
        bestScores.clear();
    }

    static synchronized void submitScore(String leaderboardId, long score) {
        Long best = bestScores.get(leaderboardId);
        if (best == null || score > best) bestScores.put(leaderboardId, score);
    }

    static synchronized Snapshot open(String uniqueName, boolean createIfNotFound) {
        Metadata metadata = savedMetadata.get(uniqueName);
        if (metadata == null) {
            if (!createIfNotFound) return null;
            metadata = new Metadata(uniqueName, null, 0L);
        }
        byte[] bytes = savedBytes.get(uniqueName);
        return new OpenSnapshot(metadata, bytes != null ? bytes.clone() : new byte[0]);
    }

    static synchronized SnapshotMetadata commit(Snapshot snapshot, SnapshotMetadataChange change) {
        OpenSnapshot open = (OpenSnapshot) snapshot;
        byte[] bytes = open.contents.close();
        String name = open.metadata.getUniqueName();
        String description = change.getDescription() != null ? change.getDescription() : open.metadata.getDescription();
        Metadata metadata = new Metadata(name, description, System.currentTimeMillis());
        savedMetadata.put(name, metadata);
        savedBytes.put(name, bytes);
        return metadata;
    }

    static void close(Snapshot snapshot) {
        ((OpenSnapshot) snapshot).contents.close();
    }

    private static final class Metadata implements SnapshotMetadata {
        private final String uniqueName;
        private final String description;
        private final long lastModifiedTimestamp;

        Metadata(String uniqueName, String description, long lastModifiedTimestamp) {
            this.uniqueName = uniqueName;
            this.description = description;
            this.lastModifiedTimestamp = lastModifiedTimestamp;
        }

        @Override
        public String getUniqueName() {
            return uniqueName;
        }

        @Override
        public String getDescription() {
            return description;
        }

        @Override
        public long getLastModifiedTimestamp() {
            return lastModifiedTimestamp;
        }
    }

    private static final class Contents implements SnapshotContents {
        private byte[] bytes;
        private boolean closed;

        Contents(byte[] bytes) {
            this.bytes = bytes;
        }

        @Override
        public synchronized byte[] readFully() {
            if (closed) throw new IllegalStateException("Snapshot contents are closed");
            return bytes.clone();
        }

        @Override
        public synchronized boolean writeBytes(byte[] content) {
            if (closed) throw new IllegalStateException("Snapshot contents are closed");
            bytes = content.clone();
            return true;
        }

        synchronized byte[] close() {
            if (closed) throw new IllegalStateException("Snapshot contents are closed");
            closed = true;
            return bytes;
        }
    }

    private static final class OpenSnapshot implements Snapshot {
        private final SnapshotMetadata metadata;
        private final Contents contents;

        OpenSnapshot(SnapshotMetadata metadata, byte[] bytes) {
            this.metadata = metadata;
            this.contents = new Contents(bytes);
        }

        @Override
        public SnapshotMetadata getMetadata() {
            return metadata;
        }

        @Override
        public SnapshotContents getSnapshotContents() {
            return contents;
        }
    }
}
