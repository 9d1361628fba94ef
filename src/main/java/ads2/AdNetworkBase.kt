/*
 * Base class for ad network adapters: the public request methods post the network-specific work to
 * the main-thread handler, where the subclass hooks (onLoadAd, onShowInterstitialAd,
 * onShowRewardAd, onRewardedInterstitialPlay) run. Subclasses report results back through the
 * protected helpers. Failures are sent as analytics events and passed to the RewardAdHandler for a
 * fallback, while shows go through muteOnShowAds and onAdSeen, which send impression events and
 * call the RewardCallbacks. Load and show timings are kept per instance and in companion fields
 * shared by all instances; they are started at request time, measured by
 * recordLoadTime/recordShowTime and cleared once a show is reported. The constructor and the
 * lifecycle callbacks check that they run on the UI thread.
 */
package ads2

import android.app.Activity
import android.content.Context
import ads.AdCountRegistry
import ads.AdType
import ads.AdsEvent
import ads.RewardAdHandler
import ads.RewardCallbacks
import app.deviceinfo.AppUtils
import app.deviceinfo.DeviceUtils
import com.talderix.MonetizeException
import com.google.ads.consent.ConsentStatus
import exception.StateException
import logging.LibsLog
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean

abstract class AdNetworkBase(
    val placementName: String,
    private val adsMuteController: RewardCallbacks,
    private val adsController: RewardAdHandler,
    val debug: Boolean,
) {
    /**
     * These first* timings are shared by every instance, unlike the per-instance start times.
     * firstLoadNanos and firstShowNanos are only set when null, so they measure from the earliest
     * request since the last muteOnShowAds cleared them.
     */
    // Subclasses read the flag in the is-form as well (isDebug).
    val isDebug: Boolean get() = debug

    companion object {
        /**
         * The *Nanos fields hold System.nanoTime readings, and the *DurationMs fields hold the
         * elapsed time in whole milliseconds that recordLoadTime/recordShowTime derive from them.
         */
        private var firstLoadNanos: Long? = null
        private var firstLoadDurationMs: Long? = null
        private var firstShowNanos: Long? = null
        private var firstShowDurationMs: Long? = null
    }

    init {
        // Runs before any property initializer below, so it reads the constructor parameter debug
        // directly; off the UI thread it logs, and in debug builds it also throws, which aborts
        // construction.
        checkUiThread("constructor")
    }

    var adTag: String? = null
    /**
     * Only subclasses may change loaded and showing; this class never writes them.
     */
    var loaded: Boolean = false
        protected set
    var showing: Boolean = false
        protected set
    /**
     * Set true at the end of onResume and false in onStop, so it is true only between those two
     * calls.
     */
    protected val resumed = AtomicBoolean(false)
    var retryCount = 0
    var showCount = 0
    private var loadDurationMs: Long? = null
    private var showDurationMs: Long? = null
    private var loadStartNanos: Long? = null
    private var showStartNanos: Long? = null
    /**
     * Both flags default to false and back the two *Armed checks below; a subclass overrides them
     * to arm preloading.
     */
    open val lazyFlagOne: Boolean by lazy { false }
    open val lazyFlagTwo: Boolean by lazy { false }

    /**
     * Preloading is for networks that override these (AdMob); the others never arm a preload and
     * never hold a valid one.
     */
    open fun isPreLoadInterstitialArmed(): Boolean = lazyFlagOne

    /**
     * The base returns false for any time or logging flag, so a network without preloading never
     * reports a usable preloaded ad.
     */
    open fun isPreLoadInterstitialValid(nowMillis: Long, logDetails: Boolean): Boolean = false

    open fun preLoadInterstitial(activity: Activity) {
    }

    open fun isRewardedInterstitialArmed(): Boolean = lazyFlagTwo

    open fun isPreLoadRewardedInterstitialValid(nowMillis: Long, logDetails: Boolean): Boolean = false

    open fun preLoadRewardedInterstitial(activity: Activity) {
    }

    open fun onCreate(activity: Activity) {
        checkUiThread("onCreate")
    }

    open fun onDestroy(activity: Activity) {
        checkUiThread("onDestroy")
    }

    open fun onPause(activity: Activity) {
        checkUiThread("onPause")
    }

    open fun onResume(activity: Activity) {
        checkUiThread("onResume")
        // onContextReady runs before resumed is set, so the subclass hook still sees resumed as
        // false during its own setup.
        onContextReady(activity)
        resumed.set(true)
    }

    open fun onStart(activity: Activity) {
        checkUiThread("onStart")
    }

    open fun onStop(activity: Activity) {
        checkUiThread("onStop")
        resumed.set(false)
    }

    fun onActivityCreated(activity: Activity) {
        // Posting defers the hook to the main thread even when the caller is already on it, so
        // onActivityCreatedUi runs after the current message finishes.
        AppUtils.mainHandler.post { onActivityCreatedUi(activity) }
    }

    fun onActivityDestroyed(activity: Activity) {
        AppUtils.mainHandler.post { onActivityDestroyedUi(activity) }
    }

    /**
     * Sends the ImpressionEnd event and then raises the seen counter for the ad type; Reward and
     * RewardedInterstitial share the reward counter.
     */
    private fun countUpSeenCount(network: String, adType: AdType) {
        // Only the first character is upper-cased: "admob" becomes "Admob", and NetworkAdType
        // becomes "AdmobInterstitial".
        val impLabel = network.replaceFirstChar { it.uppercase(Locale.ROOT) }
        val params = mapOf(
            "Network" to impLabel,
            "AdType" to adType.name,
            "NetworkAdType" to impLabel + adType.name
        )
        AdsEvent.ADS_ImpressionEnd.sendWithParams(params)
        when (adType) {
            AdType.Interstitial -> {
                // When no listener is registered, the count is skipped and a MonetizeException
                // naming the network is logged instead of thrown.
                AdCountRegistry.getListener()?.countUpInterstitialSeenCount(network)
                    ?: LibsLog.logThrowable(MonetizeException("listener is null. countUpInterstitialSeenCount($network)"))
            }
            AdType.Reward,
            AdType.RewardedInterstitial -> {
                AdCountRegistry.getListener()?.countUpRewardSeenCount(network)
                    ?: LibsLog.logThrowable(MonetizeException("listener is null. countUpRewardSeenCount($network)"))
            }
        }
    }

    /**
     * The base refuses every load and show; networks that allow them override these checks.
     */
    open fun canLoadAd(currentNanos: Long, alwaysLoadAd: Boolean): Boolean {
        return false
    }

    open fun canShowAd(currentNanos: Long, alwaysShowAd: Boolean): Boolean {
        return false
    }

    protected fun interstitialAdFailedToPlay(
        context: Activity,
        onInterstitialAdLoadFailure: (String) -> Unit,
        onInterstitialAdPlayFailure: () -> Unit,
        network: String,
        adUnit: String?,
        reason: String,
        mediation: String? = null
    ) {
        // A play failure is reported with the load-failure event format, and then the
        // adsController is asked to load an ad with the same callbacks as a fallback.
        reportLoadFailure(
            network = network,
            adType = AdType.Interstitial,
            mediation = mediation,
            adUnit = adUnit,
            reason = reason
        )
        adsController.loadAd(context, onInterstitialAdLoadFailure, onInterstitialAdPlayFailure)
    }

    protected fun interstitialAdFailedToPlayWithUnMute(
        context: Activity,
        onInterstitialAdLoadFailure: (String) -> Unit,
        onInterstitialAdPlayFailure: () -> Unit,
        network: String,
        adUnit: String?,
        reason: String,
        mediation: String? = null
    ) {
        // The RewardCallbacks are reset before the failure is reported and handed on.
        resetAdsMute()
        interstitialAdFailedToPlay(
            context,
            onInterstitialAdLoadFailure,
            onInterstitialAdPlayFailure,
            network,
            adUnit,
            reason,
            mediation
        )
    }

    /**
     * Builds one ADVERTS_ event; for Interstitial with adUnit "u1" and reason "r", the params are
     * AdTypeState=InterstitialFail, Mediation=none, InterstitialFailUnit=u1 and
     * InterstitialFailReason=r. The unit key is left out when adUnit is null.
     */
    private fun reportLoadFailure(
        network: String,
        adType: AdType,
        mediation: String?,
        adUnit: String?,
        reason: String
    ) {
        val netLabel = network.replaceFirstChar { it.uppercase(Locale.ROOT) }
        val params = mutableMapOf<String, String>()
        params["AdTypeState"] = "${adType.name}Fail"
        params["Mediation"] = mediation ?: "none"
        adUnit?.let { params["${adType.name}FailUnit"] = it }
        params["${adType.name}FailReason"] = reason
        AdsEvent.ADVERTS_.send(netLabel, params)
    }

    fun loadAd(
        context: Activity,
        countDownLatch: CountDownLatch,
        onInterstitialAdLoadFailure: (reason: String) -> Unit
    ) {
        // firstLoadNanos is kept if it is already set, so the shared first-load time counts from
        // the earliest request since the last show. The per-instance start is reset on every call.
        val now = System.nanoTime()
        if (firstLoadNanos == null) firstLoadNanos = now
        // Durations are cleared so a stale measurement is never reported for this new request
        // before recordLoadTime runs.
        firstLoadDurationMs = null
        loadStartNanos = now
        loadDurationMs = null
        // Timing is recorded on the calling thread right away; onLoadAd itself always runs later
        // on the main thread.
        AppUtils.mainHandler.post {
            onLoadAd(
                context,
                countDownLatch,
                onInterstitialAdLoadFailure
            )

        }
    }

    /**
     * Called when an ad is shown: it reports the impression and show events with the measured
     * durations, calls onRewardFailed on the RewardCallbacks, and then clears every timing field.
     * The clearing must come after the reports, because they read the same fields.
     */
    protected fun muteOnShowAds(
        network: String,
        adType: AdType,
        adUnit: String?,
        mediation: String? = null
    ) {
        val loadTimeDisplay = when (adType) {
            // For Reward the impression's LoadTime comes from the shared show timing (started in
            // showRewardAd), and RewardedInterstitial sends none.
            AdType.Interstitial -> firstLoadDurationMs
            AdType.Reward -> firstShowDurationMs
            AdType.RewardedInterstitial -> null
        }
        recordImpressionEvent(network, adType, loadTimeDisplay)
        val loadTime = when (adType) {
            AdType.Interstitial -> loadDurationMs
            AdType.Reward -> showDurationMs
            AdType.RewardedInterstitial -> null
        }
        reportShowEvent(network, adType, mediation, adUnit, loadTime)
        adsMuteController.onRewardFailed()
        // The shared first* fields are cleared as well, so the next loadAd or showRewardAd on any
        // instance starts a new first-request measurement.
        firstLoadNanos = null
        loadStartNanos = null
        loadDurationMs = null
        firstLoadDurationMs = null
        showStartNanos = null
        showDurationMs = null
        firstShowNanos = null
        firstShowDurationMs = null
    }

    private fun recordImpressionEvent(network: String, adType: AdType, durationMs: Long?) {
        val networkCap = network.replaceFirstChar { it.uppercase(Locale.ROOT) }
        val params = mutableMapOf<String, String>()
        params["Network"] = networkCap
        params["AdType"] = adType.name
        params["NetworkAdType"] = networkCap + adType.name
        // The raw milliseconds are turned into a range label by AdsEvent.getTimeRangeLabel; when
        // no duration was measured, the LoadTime key is left out.
        durationMs?.let { params["LoadTime"] = AdsEvent.getTimeRangeLabel(it) }
        AdsEvent.ADS_Impression.sendWithParams(params)
    }

    private fun reportShowEvent(
        network: String,
        adType: AdType,
        mediation: String?,
        adUnit: String?,
        durationMs: Long?
    ) {
        val networkCap = network.replaceFirstChar { it.uppercase(Locale.ROOT) }
        val params = mutableMapOf<String, String>()
        params["AdTypeState"] = "${adType.name}Show"
        params["Mediation"] = mediation ?: "none"
        adUnit?.let { params["${adType.name}ShowUnit"] = it }
        // The duration key is named after the ad type, e.g. InterstitialLoadTime, and is sent only
        // when a duration is present.
        durationMs?.let { params["${adType.name}LoadTime"] = AdsEvent.getTimeRangeLabel(it) }
        AdsEvent.ADVERTS_.send(networkCap, params)
    }

    protected open fun onActivityCreatedUi(activity: Activity) {
    }

    protected open fun onActivityDestroyedUi(activity: Activity) {
    }

    /**
     * The argument is only a label for the log message, not an Android Context.
     */
    private fun checkUiThread(context: String) {
        if (!DeviceUtils.isOnMainThread()) {
            val exception = MonetizeException("$context called from outside of Ui thread")
            LibsLog.logThrowable(exception)
            // Release builds only log, so a call from the wrong thread continues there.
            if (debug) throw exception
        }
    }

    protected abstract fun onContextReady(context: Context)

    abstract fun onConsentUpdated(context: Activity, isSubjectToGdpr: Boolean, status: ConsentStatus)

    protected abstract fun onLoadAd(
        context: Activity,
        countDownLatch: CountDownLatch,
        onInterstitialAdLoadFailure: (reason: String) -> Unit
    )

    private fun resetAdsMute() {
        // Despite the names, resetAdsMute calls onRewardGranted, while muteOnShowAds calls
        // onRewardFailed; the two are used as an opposed pair.
        adsMuteController.onRewardGranted()
    }

    protected fun rewardAdFailedToLoad(
        context: Activity,
        onUserEarnedReward: () -> Unit,
        showUserSkippedDialog: (String) -> Unit,
        showRewardErrorDialog: (String, String) -> Unit,
        network: String,
        adUnit: String?,
        message: String,
        reason: String,
        mediation: String? = null
    ) {
        // A failed reward load is reported, then the adsController is asked to show an ad with the
        // same reward callbacks and the message.
        reportLoadFailure(
            network = network,
            adType = AdType.Reward,
            mediation = mediation,
            adUnit = adUnit,
            reason = reason
        )
        adsController.showAd(
            context,
            onUserEarnedReward,
            showUserSkippedDialog,
            showRewardErrorDialog,
            message
        )
    }

    protected fun rewardAdFailedToLoadWithUnMute(
        activity: Activity,
        onUserEarnedReward: () -> Unit,
        showUserSkippedDialog: (String) -> Unit,
        showRewardErrorDialog: (String, String) -> Unit,
        network: String,
        adUnit: String?,
        message: String,
        reason: String,
        mediation: String? = null
    ) {
        resetAdsMute()
        rewardAdFailedToLoad(
            activity,
            onUserEarnedReward,
            showUserSkippedDialog,
            showRewardErrorDialog,
            network,
            adUnit,
            message,
            reason,
            mediation,
        )
        // The StateException is logged after the fallback has been started; it is never thrown.
        LibsLog.logThrowable(StateException("RewardedAd play failure. -> fall back"))
    }

    protected fun rewardedInterstitialAdFailedToPlay(
        context: Activity,
        onUserEarnedReward: () -> Unit,
        showUserSkippedDialog: (String) -> Unit,
        showRewardErrorDialog: (String, String) -> Unit,
        network: String,
        adUnit: String?,
        message: String,
        reason: String,
        mediation: String? = null
    ) {
        reportLoadFailure(
            network = network,
            adType = AdType.RewardedInterstitial,
            mediation = mediation,
            adUnit = adUnit,
            reason = reason
        )
        // Unlike the plain reward path, this one hands off through showAdWithFallback.
        adsController.showAdWithFallback(
            context,
            onUserEarnedReward,
            showUserSkippedDialog,
            showRewardErrorDialog,
            message
        )
    }

    protected fun rewardedInterstitialAdFailedToPlayWithUnMute(
        activity: Activity,
        onUserEarnedReward: () -> Unit,
        showUserSkippedDialog: (String) -> Unit,
        showRewardErrorDialog: (String, String) -> Unit,
        network: String,
        adUnit: String?,
        message: String,
        reason: String,
        mediation: String?
    ) {
        resetAdsMute()
        rewardedInterstitialAdFailedToPlay(
            activity,
            onUserEarnedReward,
            showUserSkippedDialog,
            showRewardErrorDialog,
            network,
            adUnit,
            message,
            reason,
            mediation,
        )
        LibsLog.logThrowable(StateException("RewardedInterstitialAd play failure. -> fall back"))
    }

    protected fun recordLoadTime(now: Long) {
        // Example: firstLoadNanos 1_000_000_000 and now 3_500_000_000 give 2500 ms. A field with
        // no start reading gives null, so calling this before loadAd, or after muteOnShowAds,
        // records nothing.
        firstLoadDurationMs = if (firstLoadNanos != null) (now - firstLoadNanos!!) / 1_000_000 else null
        loadDurationMs = if (loadStartNanos != null) (now - loadStartNanos!!) / 1_000_000 else null
    }

    fun showInterstitialAd(
        activity: Activity,
        onInterstitialAdLoadFailure: (String) -> Unit,
        onInterstitialAdPlayFailure: () -> Unit
    ) {
        // Unlike loadAd and showRewardAd, this path starts no timing, so show durations come only
        // from reward requests.
        AppUtils.mainHandler.post {
            onShowInterstitialAd(
                activity,
                onInterstitialAdLoadFailure,
                onInterstitialAdPlayFailure
            )
        }
    }

    protected abstract fun onShowInterstitialAd(
        context: Activity,
        onInterstitialAdLoadFailure: (reason: String) -> Unit,
        onInterstitialAdPlayFailure: () -> Unit
    )

    /**
     * Counts the impression first, then resets the RewardCallbacks.
     */
    protected fun onAdSeen(network: String, adType: AdType) {
        countUpSeenCount(network, adType)
        resetAdsMute()
    }

    protected fun recordShowTime(now: Long) {
        // Works the same way as recordLoadTime, using the starts set by showRewardAd.
        firstShowDurationMs = if (firstShowNanos != null) (now - firstShowNanos!!) / 1_000_000 else null
        showDurationMs = if (showStartNanos != null) (now - showStartNanos!!) / 1_000_000 else null
    }

    fun parseRatio(intRatio: String): Int? {
        // "value:weight,value:weight" -> one of the values, picked at random by weight
        val strings = intRatio.trim().removeSuffix(",").removePrefix(",").split(",")
        val typeMap = mutableListOf<Int>()
        var ratioRaw = ""
        for (eachType in strings) {
            val name: Int
            var count = 1
            val split = eachType.trim().removeSuffix(":").removePrefix(":").split(":")
            // An entry without a colon, such as "7", is skipped silently; only a non-numeric value
            // is logged.
            if (split.size > 1) {
                val intOrNull = split[0].toIntOrNull()
                if (intOrNull == null) {
                    val message = "getInt can't parse: $intRatio"
                    LibsLog.logThrowable(MonetizeException(message))
                    continue
                }
                name = intOrNull
                // A missing or non-numeric weight becomes 1, so "4:x" is kept with weight 1.
                count = split[1].toIntOrNull() ?: 1
            } else {
                continue
            }
            typeMap.add(name)
            // Weights are gathered in list order as "w1:w2:...:", matching the order of typeMap.
            // Example: "3:2,5:1" gives values [3,5] and ratioRaw "2:1:", which pickWeightedType
            // draws from with odds 2 to 1.
            ratioRaw += "$count:"
        }
        return pickWeightedType(typeMap.toTypedArray(), ratioRaw)
    }

    fun showRewardAd(
        context: Activity,
        onUserEarnedReward: () -> Unit,
        showUserSkippedDialog: (String) -> Unit,
        showRewardErrorDialog: (String, String) -> Unit
    ) {
        // Same timing setup as loadAd, but on the shared show fields; the first-show time is kept
        // until muteOnShowAds clears it.
        val now = System.nanoTime()
        if (firstShowNanos == null) firstShowNanos = now
        firstShowDurationMs = null
        showStartNanos = now
        showDurationMs = null
        AppUtils.mainHandler.post {
            onShowRewardAd(
                context,
                onUserEarnedReward,
                showUserSkippedDialog,
                showRewardErrorDialog
            )

        }
    }

    protected abstract fun onShowRewardAd(
        context: Activity,
        onUserEarnedReward: () -> Unit,
        showUserSkippedDialog: (String) -> Unit,
        showRewardErrorDialog: (String, String) -> Unit
    )

    fun showRewardedInterstitialAd(
        context: Activity,
        onUserEarnedReward: () -> Unit,
        showUserSkippedDialog: (String) -> Unit,
        showRewardErrorDialog: (String, String) -> Unit
    ) {
        AppUtils.mainHandler.post {
            onRewardedInterstitialPlay(
                context,
                onUserEarnedReward,
                showUserSkippedDialog,
                showRewardErrorDialog
            )

        }
    }

    protected open fun onRewardedInterstitialPlay(
        context: Activity,
        onUserEarnedReward: () -> Unit,
        showUserSkippedDialog: (String) -> Unit,
        showRewardErrorDialog: (String, String) -> Unit
    ) {
        // Networks without rewarded-interstitial support fall through here. It is reported as a
        // failure with reason NOT_IMPLEMENTED, placementName as the network and no ad unit, and
        // then handed to the fallback.
        rewardedInterstitialAdFailedToPlay(
            context,
            onUserEarnedReward,
            showUserSkippedDialog,
            showRewardErrorDialog,
            placementName,
            null,
            "",
            "NOT_IMPLEMENTED"
        )
    }

    protected fun showUserSkippedRewardAdDialog(
        showUserSkippedDialog: (network: String) -> Unit,
        network: String,
        adUnit: String?,
        mediation: String? = null
    ) {
        // A skip is reported as a Reward failure with reason USER_SKIPPED_VIDEO before the dialog
        // callback runs, and the RewardCallbacks are reset last.
        reportLoadFailure(
            network = network,
            adType = AdType.Reward,
            mediation = mediation,
            adUnit = adUnit,
            reason = "USER_SKIPPED_VIDEO"
        )
        showUserSkippedDialog.invoke(network)
        resetAdsMute()
    }

    /**
     * Picks one element of types with odds set by the colon-separated weights in ratioRaw; a null
     * ratioRaw returns null without logging.
     */
    fun <T> pickWeightedType(types: Array<T>, ratioRaw: String?): T? {
        if (ratioRaw == null) return null

        val n = types.size
        val weightMap = IntArray(n)
        var isValid = true
        try {
            val s = ratioRaw.trim().removeSuffix(":").removePrefix(":")
            val strings = s.split(":")
            for (i in 0 until n) {
                // The weights are matched to types by position. Missing weights default to 1 and
                // extra weights are ignored, so types [A,B,C] with "5" give weights [5,1,1].
                weightMap[i] = if (i < strings.size) {
                    try {
                        strings[i].toInt()
                    } catch (e: NumberFormatException) {
                        isValid = false
                        // The break leaves the whole loop at the first non-numeric weight, and all
                        // weights are then reset to 1.
                        break
                    }
                } else {
                    1
                }
            }
            if (!isValid) weightMap.fill(1)
        } catch (e: Exception) {
            val message = "ERROR $placementName getType ratioRaw:[$ratioRaw]"
            LibsLog.logThrowable(MonetizeException(message, e))
            return null
        }

        var result: T? = null
        try {
            val t = weightMap.sum()
            // The draw falls in 0 until the total weight. With weights [5,1,1], draws 0 to 4 pick
            // A, 5 picks B and 6 picks C.
            val rand = AppUtils.random.nextInt(t)
            var index = 0
            var sum = 0
            for (i in 0 until n) {
                sum += weightMap[i]
                if (rand < sum) {
                    index = i
                    break
                }
            }
            result = types[index]
        } catch (e: Exception) {
            val message = "ERROR $placementName getType ratioRaw:[$ratioRaw]"
            LibsLog.logThrowable(MonetizeException(message, e))
        }
        // Invalid weights are logged only after an element has been picked with equal odds, so the
        // caller still gets a value.
        if (!isValid) {
            val message = "ERROR $placementName getType ratioRaw:[$ratioRaw]"
            LibsLog.logThrowable(MonetizeException(message))
        }
        return result
    }

    protected fun userSkippedRewardedInterstitialAd(
        showUserSkippedDialog: (network: String) -> Unit,
        network: String,
        adUnit: String?,
        mediation: String?
    ) {
        // Same as showUserSkippedRewardAdDialog, but recorded under the RewardedInterstitial ad
        // type.
        reportLoadFailure(
            network = network,
            adType = AdType.RewardedInterstitial,
            mediation = mediation,
            adUnit = adUnit,
            reason = "USER_SKIPPED_VIDEO"
        )
        showUserSkippedDialog.invoke(network)
        resetAdsMute()
    }

    protected fun interstitialAdFailedToLoad(
        onInterstitialAdLoadFailure: (String) -> Unit,
        network: String,
        adUnit: String?,
        reason: String,
        mediation: String? = null
    ) {
        reportLoadFailure(
            network = network,
            adType = AdType.Interstitial,
            mediation = mediation,
            adUnit = adUnit,
            reason = reason
        )
        // The callback is not invoked here; it is passed to the adsController as its error
        // listener.
        adsController.setErrorListener(onInterstitialAdLoadFailure)
    }
}
