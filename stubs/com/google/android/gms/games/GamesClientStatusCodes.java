// Stand-in for com.google.android.gms.games.GamesClientStatusCodes (Play Games Services v1): the
// status codes the stand-ins fail with, and their names.
package com.google.android.gms.games;

public final class GamesClientStatusCodes {
    public static final int SIGN_IN_REQUIRED = 4;
    public static final int SNAPSHOT_NOT_FOUND = 26570;
    public static final int SNAPSHOT_CONTENTS_UNAVAILABLE = 26572;

    private GamesClientStatusCodes() {
    }

    public static String getStatusCodeString(int statusCode) {
        switch (statusCode) {
            case SIGN_IN_REQUIRED:
                return "SIGN_IN_REQUIRED";
            case SNAPSHOT_NOT_FOUND:
                return "SNAPSHOT_NOT_FOUND";
            case SNAPSHOT_CONTENTS_UNAVAILABLE:
                return "SNAPSHOT_CONTENTS_UNAVAILABLE";
            case 12501:
                return "SIGN_IN_CANCELLED";
            // Only these four codes are named; the real table names many more.
            default:
                return "unknown status code: " + statusCode;
        }
    }
}
