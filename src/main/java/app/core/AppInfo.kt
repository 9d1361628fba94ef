/*
 * Exposes the id the servers know this app by, read from the running App's container, and the
 * version code compiled into the build.
 */
package app.core

import com.talderix.easysudokuclassic.BuildConfig

/**
 * The app's identity towards its servers: the id its remote config and inquiries are filed under
 * (the config's inquiryId, e.g. "A_ESC1.2056") and its version code.
 */
object AppInfo {
    /**
     * Reads the config of the running App, so it must not be called before App.onCreate has
     * built it.
     */
    fun appId(): String = App.getInstance().diContainer.inquiryId

    /**
     * Fixed at build time, so this one needs no App instance.
     */
    fun version(): Int = BuildConfig.VERSION_CODE
}
