/**
 * Build configuration of the release build (what the Android build would generate).
 */
package com.talderix.easysudokuclassic;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.talderix.easysudokuclassic";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 2056;
    public static final String VERSION_NAME = "5.0.2056";
    public static final boolean IS_ALPHA = false;
    public static final boolean IS_BETA = false;
    public static final boolean ALPHA = false;
    public static final boolean ENABLE_DB_HELPER = false;
    public static final boolean testerMode = false;
    public static final boolean debug = false;
    public static final boolean debugFlag = false;
    public static final boolean DEV_BUILD = false;
    public static final boolean DEBUG_BACKGROUND_COLOR = false;

    private BuildConfig() {
    }
}
