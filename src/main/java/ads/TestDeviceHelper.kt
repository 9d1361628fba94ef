/*
 * Registers hashed test device identifiers with the consent SDK and logs them next to the SDK's
 * isTestDevice answer and this device's own hash. That hash is the MD5 of the Android ID, or of
 * the string "emulator" when no ID is available or the build looks like an emulator.
 */
package ads

import android.content.Context
import android.os.Build
import android.provider.Settings
import app.log.LogPriority
import com.google.ads.consent.ConsentInformation
import logging.LibsLog
import java.math.BigInteger
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Locale

class TestDeviceHelper {
    companion object {
        private fun getHashedAndroidId(context: Context): String? {
            var androidId = context.contentResolver?.let {
                Settings.Secure.getString(it, Settings.Secure.ANDROID_ID)
            }
            // A null ID and every emulator collapse to the same input, so all such devices share
            // one hash.
            if (androidId == null || isEmulator()) {
                androidId = "emulator"
            }
            return md5(androidId)
        }

        private fun isEmulator(): Boolean {
            // Because && binds tighter than ||, BRAND and DEVICE must both start with "generic"
            // for that clause to count.
            return Build.FINGERPRINT.startsWith("generic") ||
                    Build.FINGERPRINT.startsWith("unknown") || Build.MODEL.contains("google_sdk") ||
                    Build.MODEL.contains("Emulator") ||
                    Build.MODEL.contains("Android SDK built for x86") ||
                    Build.MANUFACTURER.contains("Genymotion") ||
                    Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic") ||
                    "google_sdk" == Build.PRODUCT
        }

        private fun logDebug(message: String) {
            // Logs at INFO priority under the ConsentSdkTestDevice tag.
            LibsLog.log(LogPriority.INFO, "ConsentSdkTestDevice", message)
        }

        /**
         * Returns the digest as 32 uppercase hex digits: BigInteger with sign 1 keeps it positive,
         * and %032X restores leading zeros the number drops. A missing MD5 algorithm is tried up
         * to three times before null is returned.
         */
        private fun md5(uhashedInput: String): String? {
            var i = 0
            while (i < 3) {
                try {
                    val md = MessageDigest.getInstance("MD5")
                    md.update(uhashedInput.toByteArray())
                    return String.format(Locale.US, "%032X", BigInteger(1, md.digest()))
                } catch (e: NoSuchAlgorithmException) {
                    i++
                } catch (e: ArithmeticException) {
                    return null
                }

            }
            return null
        }

        /**
         * Registers the given test device hashes with the consent SDK and logs the result.
         */
        fun addTestDevices(context: Context, consentSdkInstance: ConsentInformation, testDeviceHashes: Array<String>) {
            // Entries of one character or fewer, such as empty strings, are skipped; isAdded
            // records whether at least one hash was registered.
            var isAdded = false
            for (d in testDeviceHashes) {
                if (d.length > 1) {
                    consentSdkInstance.addTestDevice(d)
                    isAdded = true
                }
            }
            val isTestDevice = consentSdkInstance.isTestDevice()
            val deviceId = getHashedAndroidId(context)
            logDebug("GDPR consent SDK add test devices: " + isAdded + " / isTestDevice: " + isTestDevice +
                            " [" + deviceId + "] / test devices" + testDeviceHashes.contentToString())
        }

        fun getDeviceId(context: Context): String? {
            return getHashedAndroidId(context)
        }
    }
}
