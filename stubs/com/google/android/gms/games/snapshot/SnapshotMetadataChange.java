// Stand-in for com.google.android.gms.games.snapshot.SnapshotMetadataChange (Play Games Services
// v1 saved games): the metadata a commit writes. The cover image is taken and dropped, since no
// saved-games screen shows it here.
package com.google.android.gms.games.snapshot;

import android.graphics.Bitmap;

public abstract class SnapshotMetadataChange {
    SnapshotMetadataChange() {
    }

    public abstract String getDescription();

    public static final class Builder {
        private String description;

        public Builder setCoverImage(Bitmap coverImage) {
            return this;
        }

        public Builder setDescription(String description) {
            this.description = description;
            return this;
        }

        public SnapshotMetadataChange build() {
            final String desc = description;
            return new SnapshotMetadataChange() {
                @Override
                public String getDescription() {
                    return desc;
                }
            };
        }
    }
}
