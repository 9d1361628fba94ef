/*
 * Static helpers that read device, build, package and network facts for log labels and app checks.
 * Several methods turn failures into defaults instead of throwing: package lookups log through
 * LibsLog and give null, 0 or "n/a", and the codename lookup gives an empty string when nothing
 * matches. Labels build on one another: getDeviceLabel feeds debugInfo and getDeviceAppLabel, and
 * getVersionCodeName feeds getDeviceModelName. Network and thread checks choose an API path by SDK
 * level.
 */
package app.deviceinfo

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Looper
import app.util.ExceptionFormatter
import logging.LibsLog
import java.util.Locale

@Suppress("DEPRECATION")
class DeviceUtils {
    companion object {

        fun isOnMainThread(): Boolean {
            // Looper.isCurrentThread exists only from API 23 (M); older devices compare the
            // current thread with the main looper's thread instead.
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                Looper.getMainLooper().isCurrentThread else
                Thread.currentThread() == Looper.getMainLooper().thread
        }

        fun getCurrentThreadName(): String {
            // Thread.toString includes the name, priority and group, not just the name.
            return Thread.currentThread().toString()
        }

        fun isOnline(context: Context): Boolean {
            // activeNetwork and getNetworkCapabilities need API 23; below that the deprecated
            // NetworkInfo path is used.
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) isOnlineByCapabilities(
                context
            ) else isOnlineByInfo(
                context
            )
        }

        fun isLaunchable(context: Context, packageName: String): Boolean {
            // True only when the package manager resolves a launch intent, so an installed package
            // without a launcher entry gives false.
            return context.packageManager.getLaunchIntentForPackage(packageName) != null
        }

        fun getManifestMetaData(context: Context, manifestMetaDataKey: String): String? {
            return try {
                // metaData is null when the manifest declares no meta-data, giving null; a key
                // holding a non-string value also gives null, since Bundle.getString returns null
                // on a type mismatch.
                getApplicationInfo2(context).metaData?.getString(manifestMetaDataKey)
            } catch (e: PackageManager.NameNotFoundException) {
                LibsLog.logThrowable(e)
                null
            }
        }

        fun getDeviceModelName(): String {
            // Example: codename "TIRAMISU" becomes "Tiramisu", giving "<Build.DEVICE> Tiramisu"; a
            // one-letter name such as "R" is kept as is, and an empty lookup yields Build.DEVICE
            // alone.
            val version = getVersionCodeName()
            val before = if (version.length > 1) {
                version.get(0).titlecaseChar() + version.substring(1).lowercase(
                    Locale.US
                )
            } else {
                version
            }
            return if (before.length > 0) "${Build.DEVICE} ${before}" else Build.DEVICE
        }

        fun getDeviceLabel(): String {
            return "${Build.DEVICE} API${Build.VERSION.SDK_INT}"
        }

        /**
         * Device, API level and calling thread, for log lines, e.g. "[generic API30 Thread[main,5,main]]".
         */
        fun debugInfo(): String {
            return "[${getDeviceLabel()} ${getCurrentThreadName()}]"
        }


        fun getDeviceAppLabel(context: Context?): String {
            // Without a context installDate stays null and the label ends in ".null"; with one, a
            // failed lookup ends in ".n/a".
            var installDate: String? = null
            context?.let {
                installDate = getFirstInstallDate(it)
            }
            val label = getDeviceLabel()
            return "$label.$installDate"
        }

        fun getApiLabel(): String {
            return "API${Build.VERSION.SDK_INT}"
        }

        fun getLaunchActivityName(context: Context, packageName: String):String? {
            // Null when the package has no launch intent or the intent names no component.
            return context.packageManager.getLaunchIntentForPackage(packageName)
                ?.component?.className
        }

        fun getFirstInstallTime(context: Context):Long {
            // Gives 0 when the package info is null or any exception is thrown; the null case is
            // logged as a constructed NullPointerException carrying that null value.
            var date = 0L
            try {
                val packageInfo = getPackageInfo2(context)
                // The let block runs only when the install time is null and hands back the
                // unchanged default.
                date = packageInfo?.firstInstallTime ?: let {
                    LibsLog.logThrowable(NullPointerException("packageInfo: ${packageInfo}"))
                    date
                }
            } catch (e: Exception) {
                LibsLog.logThrowable(e)
            }
            return date
        }

        fun getFirstInstallDate(context: Context):String {
            // Stays "n/a" on any failure; on success the install time in epoch milliseconds is
            // passed to ExceptionFormatter.formatTime.
            var date: String = "n/a"
            try {
                val packageInfo = getPackageInfo2(context)
                date = packageInfo?.firstInstallTime?.let {
                    ExceptionFormatter.formatTime(it)
                } ?: let {
                    LibsLog.logThrowable(NullPointerException("packageInfo: ${packageInfo}"))
                    date
                }
            } catch (e: Exception) {
                LibsLog.logThrowable(e)
            }
            return date
        }


        private fun getApplicationInfo2(context: Context): ApplicationInfo {
            // GET_META_DATA makes the returned ApplicationInfo carry the manifest meta-data Bundle
            // read by getManifestMetaData; without the flag metaData is null.
            return context.packageManager.getApplicationInfo(
                context.packageName,
                PackageManager.GET_META_DATA
            )
        }

        private fun getPackageInfo2(context: Context): PackageInfo? {
            // Throws NameNotFoundException for an unknown package; both callers catch it as
            // Exception.
            return context.packageManager.getPackageInfo(
                context.packageName,
                PackageManager.GET_META_DATA
            )
        }

        private fun isOnlineByInfo(context: Context): Boolean {
            val conn =
                context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val activeNetwork = conn.activeNetworkInfo
            // No active network means offline; isConnected also rejects a network that is still
            // connecting.
            return activeNetwork != null && activeNetwork.isConnected()
        }

        private fun isOnlineByCapabilities(context: Context): Boolean {
            val conn =
                context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val networkCapabilities = conn.getNetworkCapabilities(conn.activeNetwork)
            // A null capabilities result, as for a missing active network, gives false.
            val result = if (networkCapabilities == null) false
            else {
                // Only Wi-Fi, cellular and VPN transports count; for example, a network reporting
                // only an Ethernet transport yields false.
                when {
                    networkCapabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true -> true
                    networkCapabilities?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true -> true
                    networkCapabilities?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true -> true
                    else -> false
                }
            }
            return result
        }

        @SuppressLint("ObsoleteSdkInt")
        fun getVersionCodeName(): String {
            try {
                val codeFields = Build.VERSION_CODES::class.java.declaredFields
                for (codeField in codeFields) {
                    // Lets get read each field without a Java access check.
                    codeField.setAccessible(true)
                    // The codes are the static fields (Field.get ignores the object argument); an
                    // instance field, as an instrumented class may carry, is skipped.
                    val field = if (java.lang.reflect.Modifier.isStatic(codeField.modifiers)) codeField.get(Build.VERSION_CODES::class.java) else null
                    if (field != null && Build.VERSION.SDK_INT == field.toString().toInt()) {
                        return codeField.name
                    }
                }
            } catch (e: IllegalAccessException) {
                LibsLog.logThrowable(e)
            }
            return ""
        }
    }
}
