/*
 * Reads the Play Store install referrer and exposes its parsed fields. Construction launches an IO
 * coroutine that first loads values cached in a per-package SharedPrefs file. If no referrer URL
 * was cached, it connects InstallReferrerClient, parses the reply, writes it back to the same
 * prefs, sends the parameter map to analytics and ends the connection. parseReferrer derives
 * referrerUrl, referrerParams and the utm and gclid fields, and describe formats them for logs.
 * The values are filled in asynchronously and stay null or zero until loading finishes, and
 * getOrCreate keeps a single instance.
 */
package app.installreferrer

import android.content.Context
import app.analytics2.AnalyticsBridge
import app.deviceinfo.AppUtils
import app.log.LogPriority
import app.prefs.SharedPrefs
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.android.installreferrer.api.ReferrerDetails
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import logging.LibsLog

// Fetches parses and logs PlayStore install referrer
class InstallReferrer private constructor(context: Context) {

    /**
     * Entry names double as prefs keys through .name, so renaming an entry loses values already
     * stored under the old name; Local marks that a service result has been saved.
     */
    private enum class ReferrerKey {
        Local,
        ReferrerUrl,
        ReferrerClickTime,
        AppInstallTime,
        InstallVersion,
    }

    private class ReferrerPrefs(context: Context, prefName: String) :
        SharedPrefs(context, prefName)

    init {
        /**
         * The scope is not kept, so the job cannot be cancelled from outside; failures inside the
         * launch body are caught at its end and only logged.
         */
        val scope = CoroutineScope(Dispatchers.IO)
        scope.launch {
            try {
                // Gives a prefs file per package, for example "com.example.app_InstallReferrer".
                val prefNameExt = context.packageName + "_InstallReferrer"
                val prefs = ReferrerPrefs(context, prefNameExt)

                // Fetch install params locally saved as fist app launch
                if (prefs.getBoolean(ReferrerKey.Local.name, false)) {

                    // The cached path stores only the raw URL, so the parameter map and utm fields
                    // are rebuilt here by parsing it again; a null stored URL yields an empty map.
                    parseReferrer(prefs.getString(ReferrerKey.ReferrerUrl.name, null))
                    // referrer time in seconds from 1970
                    referrerClickTime = prefs.getLong(ReferrerKey.ReferrerClickTime.name, 0)
                    // mInstallBegin in seconds from 1970
                    appInstallTime = prefs.getLong(ReferrerKey.AppInstallTime.name, 0)
                    installVersion = prefs.getString(ReferrerKey.InstallVersion.name, null)

                    logInfo("init local" + describe())

                }

                // Reached when nothing was cached, and also when a cached entry held a null URL,
                // so in that case the service is asked again on this launch.
                if (referrerUrl == null) {

                    // Fetches install params from google service
                    val startConnectionTime = System.nanoTime()
                    // startConnection returns at once and the listener fires later, so this
                    // coroutine finishes before any result arrives.
                    val referrerClient = InstallReferrerClient.newBuilder(context)
                        .build()
                    referrerClient.startConnection(object : InstallReferrerStateListener {

                        override fun onInstallReferrerSetupFinished(responseCode: Int) {
                            var responseCodeExplained: String? = null
                            when (responseCode) {
                                InstallReferrerClient.InstallReferrerResponse.OK -> {
                                    responseCodeExplained = "OK"
                                    try {
                                        // Reading and storing the details share one try, so a
                                        // failure here is logged and the remaining steps of this
                                        // block are not run.
                                        val response: ReferrerDetails = referrerClient.installReferrer
                                        val res = response.installReferrer
                                        parseReferrer(res)
                                        // referrer time in seconds from 1970
                                        referrerClickTime = response.referrerClickTimestampSeconds
                                        // mInstallBegin in seconds from 1970
                                        appInstallTime = response.installBeginTimestampSeconds
                                        installVersion = response.installVersion

                                        // save to my local prefs
                                        prefs.setString(ReferrerKey.ReferrerUrl.name, referrerUrl)
                                        prefs.setLong(ReferrerKey.ReferrerClickTime.name, referrerClickTime)
                                        prefs.setLong(ReferrerKey.AppInstallTime.name, appInstallTime)
                                        prefs.setString(ReferrerKey.InstallVersion.name, installVersion)
                                        // Written after the four values above, so the cached
                                        // branch on a later launch finds them all present.
                                        prefs.setBoolean(ReferrerKey.Local.name, true)

                                        // parseReferrer has just set this to a non-null map, which
                                        // may be empty when the URL had no key=value pairs.
                                        referrerParams?.let { referrerMap ->
                                            logReferrerMap(referrerMap)
                                        }

                                        logInfo("init onInstallReferrerSetupFinished" + describe())

                                        referrerClient.endConnection()
                                    } catch (ex: Exception) {
                                        LibsLog.logThrowable(ex)
                                    }
                                }
                                // Non-OK codes only set a label for the log line below; no field
                                // is changed and nothing is cached, so the next launch tries
                                // again.
                                InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED -> responseCodeExplained = "FEATURE_NOT_SUPPORTED"
                                InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE -> responseCodeExplained = "SERVICE_UNAVAILABLE"
                                InstallReferrerClient.InstallReferrerResponse.DEVELOPER_ERROR -> responseCodeExplained = "DEVELOPER_ERROR"
                                InstallReferrerClient.InstallReferrerResponse.SERVICE_DISCONNECTED -> responseCodeExplained = "SERVICE_DISCONNECTED"
                            }
                            // The nanosecond difference divided by 1,000,000 gives milliseconds,
                            // for example 250,000,000 ns becomes 250 ms, measured from before the
                            // client was built.
                            val duration = (System.nanoTime() - startConnectionTime) / 1000000L
                            // Codes not matched above leave the label null, so the log shows
                            // "[null]" next to the raw code.
                            logInfo("init onInstallReferrerSetupFinished $duration" + "ms [" + responseCodeExplained + "]" + " responseCode: " + responseCode)

                        }

                        // Only logs the disconnect; no reconnect is attempted.
                        override fun onInstallReferrerServiceDisconnected() {
                            logInfo("init onInstallReferrerServiceDisconnected ")
                        }

                    })
                }
            } catch (ex: Exception) {
                LibsLog.logThrowable(ex)
            }
        }
    }

    var referrerUrl: String? = null
        private set

    /**
     * Trace: "a=1&referrer=utm_source=google&utm_medium=organic" loses everything through the last
     * "&referrer=", since ".*" is greedy, and yields {utm_source=google, utm_medium=organic}. A
     * string without that marker is split as it stands.
     */
    private fun parseReferrer(referrerUrl: String?) {

        this.referrerUrl = referrerUrl

        val paramsMap: MutableMap<String, String> = LinkedHashMap()

        //    utm_source=google&utm_medium=organic&utm_term=%2Bextra&utm_content=xtracontent&utm_campaign=xtracampaign
        referrerUrl?.also { url ->
            // delete all before & referrer=
            val params = url.replace((".*&referrer=").toRegex(), "")
            // Values are not URL-decoded, so "%2Bextra" is kept as is. A pair without "=" is
            // dropped, "k=" gives an empty value, "k=a=b" keeps only "a", and a repeated key keeps
            // its last value.
            val keyValPairs = params.split("&")

            keyValPairs.forEach { pair ->
                val keyValArray = pair.split("=")
                if (keyValArray.size > 1) {
                    paramsMap[keyValArray[0]] = keyValArray[1]
                }
            }

        }
        this.referrerParams = paramsMap

        // A utm or gclid field is assigned only when its key is present; otherwise it keeps its
        // earlier value, which is null on the first parse.
        paramsMap.forEach { (key, value) ->
            when (key) {
                "utm_source" -> {
                    this.utmSource = value
                }
                "utm_medium" -> {
                    this.utmMedium = value
                }
                "utm_term" -> {
                    this.utmTerm = value
                }
                "utm_content" -> {
                    this.utmContent = value
                }
                "utm_campaign" -> {
                    this.utmCampaign = value
                }
                "gclid" -> {
                    this.gclid = value
                }
            }
        }

    }

    var utmSource: String? = null
        private set

    var utmMedium: String? = null
        private set

    var utmTerm: String? = null
        private set

    var utmContent: String? = null
        private set

    var utmCampaign: String? = null
        private set

    var gclid: String? = null
        private set

    /**
     * Null until the first parse, then a non-null map kept in the order of the URL.
     */
    var referrerParams: Map<String, String>? = null
    private set

    // referrer time in seconds from 1970
    var referrerClickTime: Long = 0
        private set

    // mInstallBegin in seconds from 1970
    var appInstallTime: Long = 0
        private set

    var installVersion: String? = null
        private set

    /**
     * The stored seconds are multiplied by 1000 for formatDateTimeUtc, so 1,600,000,000 becomes
     * 1,600,000,000,000 ms; a value not yet loaded, 0, formats as the epoch start.
     */
    fun describe(): String {
        return " {" +
                "referrerUrl:" + referrerUrl +
                ", appInstallTime:" + appInstallTime + "(" + AppUtils.formatDateTimeUtc(appInstallTime * 1000) + ".UTC)" +
                ", referrerClickTime:" + referrerClickTime + "(" + AppUtils.formatDateTimeUtc(referrerClickTime * 1000) + ".UTC)" +
                ", installVersion:" + installVersion +
                " }"
    }

    companion object InstallReferrerCompanion {

        @Volatile private var instance: InstallReferrer? = null
        /**
         * Double-checked locking: the volatile read serves the common case without a lock, and the
         * second read under the lock keeps two threads from both constructing. The context is used
         * only on the first call; later ones ignore it.
         */
        fun getOrCreate(context: Context): InstallReferrer {

            val toReturn = instance
            if (toReturn != null) {
                return toReturn
            }

            return synchronized(this) {
                val toReturn2 = instance
                return@synchronized if (toReturn2 != null) {
                    toReturn2
                } else {
                    val ir = InstallReferrer(context)
                    instance = ir
                    ir
                }
            }
        }

        private fun logReferrerMap(map: Map<String, String>) {
            // The map goes to analytics under a fixed event name and is also written to the debug
            // log.
            AnalyticsBridge.track("APP_InstallReferrerData", map)
            logDebug("APP_InstallReferrerData" + map)
        }

        private fun logDebug(msg: String) {
            LibsLog.log(LogPriority.DEBUG, "InstallReferrer", msg)
        }

        private fun logInfo(msg: String) {
            LibsLog.log(LogPriority.INFO, "InstallReferrer", msg)
        }

    }

}
