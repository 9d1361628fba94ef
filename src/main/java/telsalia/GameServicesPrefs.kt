/*
 * Provides one preferences store per process, named after the app package, and builds a
 * per-install device UUID once when that instance is constructed. getInstance creates the instance
 * under double-checked locking. Construction reads the stored UUID and commits a random one if
 * none exists.
 */
package telsalia

import android.content.Context

import app.prefs.SharedPrefs
import logging.LibsLog

import java.util.UUID
import java.util.prefs.BackingStoreException

/**
 * GameServicesPrefs
 *
 * Handler class for manipulation of SharedPreferences data.
 */

class GameServicesPrefs private constructor(context: Context) : SharedPrefs(context, context.packageName + "_GameServicesSharedPrefs") {
    enum class PrefKey {
        DeviceUuid, AutoSignIn, AutoSync, SyncedTimeStamp
    }

    val deviceUuid = loadOrCreateDeviceUuid()

    private fun loadOrCreateDeviceUuid(): String {
        var count = 0
        var uuidString: String? = null
        try {
            // Each pass re-reads after committing, so the value returned is the one actually
            // stored. The loop commits at most twelve times before giving up with null.
            while (true) {
                val key = PrefKey.DeviceUuid
                uuidString = getString(key.name, null)
                if (uuidString != null)
                    break
                commitString(key.name, UUID.randomUUID().toString())
                if (count > 10)
                    break
                count++
            }
        } catch (e: Exception) {
            LibsLog.logThrowable(e)
        }
        // If storing keeps failing or throws, a fixed placeholder is returned instead of an
        // unstored random UUID, and the failure is logged.
        if (uuidString == null) {
            uuidString = "UnableToStoreGeneratedUUID"
            LibsLog.logThrowable(BackingStoreException("UnableToStoreGeneratedUUID"))
        }
        return uuidString
    }

    companion object {
        @Volatile
        private var INSTANCE: GameServicesPrefs? = null
        fun getInstance(context: Context): GameServicesPrefs {
            /* getter (Double-checked locking) */
            var result = INSTANCE
            if (result == null) synchronized(this) {
                result = INSTANCE       // For thread safety. Double-checking after held the lock.
                if (result == null) {
                    result = GameServicesPrefs(context)
                    INSTANCE = result   // Thread safely set
                }
            }
            return result!!
        }
    }
}
