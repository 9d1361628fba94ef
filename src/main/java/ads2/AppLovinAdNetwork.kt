/*
 * Adapts the AppLovin SDK to the shared AdNetworkBase flow for interstitial and rewarded ads. Zone
 * lists come from a zone repository and a steps config value, either as one weighted pick or as a
 * waterfall of zones in repository order. Zones are tried one at a time: each failure takes the
 * head off the shared mutable list and retries with the rest until an ad loads or the list is
 * empty. Interstitials are loaded into two fields, signalled through a CountDownLatch and shown
 * later by onShowInterstitialAd. Rewarded ads are loaded and shown in one pass, with display
 * deferred through a handler post. Consent updates set AppLovin's user-consent flag and, in debug,
 * register the device as a test device.
 */
package ads2

import android.app.Activity
import android.content.Context
import com.talderix.MonetizeException
import com.applovin.adview.AppLovinIncentivizedInterstitial
import com.applovin.adview.AppLovinInterstitialAd
import com.applovin.adview.AppLovinInterstitialAdDialog
import com.applovin.sdk.AppLovinAd
import com.applovin.sdk.AppLovinAdClickListener
import com.applovin.sdk.AppLovinAdDisplayListener
import com.applovin.sdk.AppLovinAdLoadListener
import com.applovin.sdk.AppLovinAdRewardListener
import com.applovin.sdk.AppLovinAdVideoPlaybackListener
import com.applovin.sdk.AppLovinPrivacySettings
import com.applovin.sdk.AppLovinSdk
import com.google.ads.consent.ConsentStatus
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import ads.AdStrategy
import ads.AdType
import ads.AdUnit
import ads.AdsConfig
import ads.RewardAdHandler
import ads.RewardCallbacks
import appconfig.ConfigKey
import app.deviceinfo.AppUtils
import app.deviceinfo.DeviceUtils
import app.log.LogPriority
import app.toast.Toasts
import logging.LibsLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Construction starts SDK initialization at once and does not wait for it. The base class receives
 * the name "applovin", both callback objects and the config's test-mode flag.
 */
class AppLovinAdNetwork(context: Context, adsCfg: AdsConfig, adsMuteController: RewardCallbacks, adsControllerCallable: RewardAdHandler) :
    AdNetworkBase("applovin", adsMuteController, adsControllerCallable, adsCfg.isTestMode) {
    private val adsConfig = adsCfg
    /**
     * Every zone list, steps setting and fallback zone below is read from this repository, which
     * is obtained from AppLovinManager for this context and config.
     */
    private val zoneRepository = AppLovinManager.getOrCreate(context, adsCfg)

    init {
        // Initialize the AppLovin SDK off the main thread
        CoroutineScope(Dispatchers.Default).launch {
            // The scope is created on the spot and not kept, so the constructor returns
            // immediately and nothing here cancels the job. A thrown exception is logged and the
            // timing line is still written.
            val beginNs = System.nanoTime()
            try {
                AppLovinSdk.initializeSdk(context.applicationContext)
            } catch (t: Exception) {
                LibsLog.logThrowable(t)
            }
            // Nanoseconds divided by 1,000,000 give whole milliseconds, e.g. 2,500,000 ns becomes
            // 2 ms.
            val dur = (System.nanoTime() - beginNs) / 1000000
            logInfo("init END. ${dur}ms ${DeviceUtils.debugInfo()}")
        }
    }

    override fun onConsentUpdated(activity: Activity, isSubjectToGdpr: Boolean, consentStatus: ConsentStatus) {
        // Only PERSONALIZED sets consent to true. UNKNOWN and NON_PERSONALIZED both leave it
        // false, so AppLovin is told the user has not consented.
        var consent = false
        when (consentStatus) {
            ConsentStatus.UNKNOWN -> {}
            ConsentStatus.PERSONALIZED -> consent = true
            ConsentStatus.NON_PERSONALIZED -> {}
        }

        AppLovinPrivacySettings.setHasUserConsent(consent, activity.applicationContext)

        // The test-device registration only runs when isDebug is set.
        initSdkInBackground(activity)
    }

    private fun initSdkInBackground(context: Context) {
        // A separate thread is used because initSdkOnThread blocks on the advertising-id lookup.
        if (isDebug) Thread { initSdkOnThread(context, this@AppLovinAdNetwork) }.start()
    }

    override fun onContextReady(context: Context) {
        // The fetch interval is 0 in debug; otherwise it is 12 × 3600 = 43,200 seconds.
        val interval = when {
            isDebug -> 0L
            else -> TimeUnit.HOURS.toSeconds(12)
        }
        zoneRepository.fetch(context, interval)
    }

    /**
     * Returns the name of the repository zone found for an AppLovin zone id, not the id itself.
     * The result is null when zoneName is null.
     */
    private fun resolveZoneId(zoneName: String?): String? =
        zoneName?.let { zoneRepository.findZone(it) }?.name

    private fun logDebug(msg: String) {
        LibsLog.log(LogPriority.DEBUG, "AppLovin", msg)
    }

    private fun logInfo(msg: String) {
        LibsLog.log(LogPriority.INFO, "AppLovin", msg)
    }

    /**
     * Builds the ordered interstitial zone list for one load and hands it to loadInterstitial2,
     * which consumes it from the front.
     */
    protected override fun onLoadAd(activity: Activity, adLoadLatch: CountDownLatch, onLoadFailure: (String) -> Unit) {
        val zones = mutableListOf<AdUnit>()
        // The step count is parsed from the IS_ZSR config through parseRatio. A null parse result
        // falls back to 1.
        val steps = parseRatio(zoneRepository.getString(interstitialStepsConfig)) ?: 1
        when (AdStrategy.fromCount(steps)) {
            // SINGLE picks one zone by weight from the skippable zones' total and ratios. If
            // pickWeightedType yields nothing, the list stays empty.
            AdStrategy.SINGLE ->
                zoneRepository.skippableZones.let { (total, ratios) ->
                    pickWeightedType(total, ratios)?.let { zones.add(it) }
                }
            // WATER_FALL keeps repository order and takes Interstitial zones until the list holds
            // steps entries. For example, steps 2 with zones A, B, C gives [A, B]; fewer matching
            // zones just give a shorter list.
            AdStrategy.WATER_FALL -> for (zone in zoneRepository.allZones) {
                if (zone.adType != AdType.Interstitial) continue
                zones.add(zone)
                if (zones.size == steps) break
            }
            else -> {}
        }
        // Any other strategy, or an empty pick, ends up here. The default skippable zone is used
        // alone and the empty result is logged, so loadInterstitial2 receives at least one zone
        // from this path.
        if (zones.size == 0) {
            zones.add(zoneRepository.skippableZone)
            LibsLog.logThrowable(MonetizeException("zones size is 0. -> $zones"))
        }
        logInfo("loadInterstitialInUi() Interstitial steps: $steps -> zones: $zones")
        loadInterstitial2(activity, adLoadLatch, onLoadFailure, zones)
    }

    /**
     * Holds the result of the latest successful interstitial load. It is cleared at the start of
     * every attempt and read by onShowInterstitialAd.
     */
    private var loadedInterstitialAd: AppLovinAd? = null
    /**
     * This dialog is paired with loadedInterstitialAd. It is set before the zone request goes out,
     * so it can be non-null while the ad is still null.
     */
    private var interstitialDialog: AppLovinInterstitialAdDialog? = null

    /**
     * The method is synchronized on the network instance, so overlapping loads and the retry,
     * which re-enters from the SDK failure callback, run one at a time.
     */
    @Synchronized
    private fun loadInterstitial2(
        activity: Activity,
        adLoadLatch: CountDownLatch,
        onLoadFailure: (String) -> Unit,
        zones: MutableList<AdUnit>
    ) {
        val beginNs = System.nanoTime()
        val sdk = AppLovinSdk.getInstance(activity)
        // A fresh dialog with its own listeners is built for every attempt, including each retry.
        val dialog = AppLovinInterstitialAd.create(sdk, activity)
        dialog.setAdDisplayListener(object : AppLovinAdDisplayListener {
            override fun adDisplayed(ad: AppLovinAd) {
                logInfo("Interstitial Displayed")
            }

            override fun adHidden(ad: AppLovinAd) {
                // Dismissal is reported to the base class as a seen interstitial.
                onAdSeen(placementName, AdType.Interstitial)
                logInfo("Interstitial Hidden")
            }
        })
        dialog.setAdClickListener(AppLovinAdClickListener { ad ->
            onInterstitialClicked(this@AppLovinAdNetwork, ad)
        })
        dialog.setAdVideoPlaybackListener(object : AppLovinAdVideoPlaybackListener {
            override fun videoPlaybackBegan(ad: AppLovinAd) {
                logInfo("Video Started")
            }

            override fun videoPlaybackEnded(ad: AppLovinAd, percentViewed: Double, fullyWatched: Boolean) {
                logInfo("Video Ended")
            }
        })
        // Both fields are cleared first, so while an attempt is pending or after it has failed,
        // showing finds a null ad and reports INSTANCE_IS_NULL instead of replaying an older ad.
        interstitialDialog = null
        loadedInterstitialAd = null
        // Both callers pass a non-empty list. This branch still reports failure with the
        // NOT_SUPPOSED code.
        if (zones.isEmpty()) {
            logInfo("call interstitialAdFailedToLoad() (zones size is ${zones.size}) This is NOT supposed to be called!!")
            interstitialAdFailedToLoad(onLoadFailure, placementName, null, "NOT_SUPPOSED")
            return
        }
        interstitialDialog = dialog
        val loadingMsg = "Interstitial loading[${zones.size}]..."
        // The head zone is removed from the shared list, so each retry sees only untried zones,
        // e.g. [A, B] requests A and a retry gets [B].
        val zone = zones.removeAt(0)
        logInfo(loadingMsg + " -> ($zone)")
        sdk.adService.loadNextAdForZoneId(zone.id, object : AppLovinAdLoadListener {
            override fun adReceived(ad: AppLovinAd) {
                loadedInterstitialAd = ad

                val endNs = System.nanoTime()
                // The duration covers only this attempt, because beginNs is set on each call.
                val dur = (endNs - beginNs) / 1000000
                logInfo("Interstitial adReceived() dur: ${dur}ms" + " -> count down CDL")

                recordLoadTime(endNs)
                // Within this method the latch is counted down only here, on success.
                adLoadLatch.countDown()
            }

            // @Synchronized here locks the anonymous listener, not the network. The network lock
            // is taken when loadInterstitial2 is re-entered.
            @Synchronized
            override fun failedToReceiveAd(errorCode: Int) {
                val errName = describeError(errorCode)
                logInfo("Interstitial failedToReceiveAd() $errName")

                when {
                    zones.isNotEmpty() -> {
                        logInfo(" '-call loadInterstitial() recursively[${zones.size}].")
                        loadInterstitial2(activity, adLoadLatch, onLoadFailure, zones)
                    }
                    else -> {
                        logInfo(" '-call interstitialAdFailedToLoad() (pre canPrepare() was called)")
                        // Every zone has failed, so the last attempt's error name is reported.
                        interstitialAdFailedToLoad(onLoadFailure, placementName, null, errName)
                    }
                }
            }
        })
    }

    /**
     * Shows whatever the last load left in the fields. A missing dialog or ad is reported as a
     * play failure with INSTANCE_IS_NULL and the resolved zone name.
     */
    private fun showInterstitialAd(activity: Activity, onLoadFailure: (String) -> Unit, onPlayFailure: () -> Unit, dialog: AppLovinInterstitialAdDialog?, ad: AppLovinAd?) {
        val zoneId = resolveZoneId(ad?.zoneId)

        if (dialog == null || ad == null) {
            interstitialAdFailedToPlay(activity, onLoadFailure, onPlayFailure, placementName, zoneId, "INSTANCE_IS_NULL")
            return
        }

        // Muting goes through the base class before rendering.
        muteOnShowAds(placementName, AdType.Interstitial, zoneId)
        dialog.showAndRender(ad)
    }

    override fun onShowInterstitialAd(activity: Activity, onLoadFailure: (String) -> Unit, onPlayFailure: () -> Unit) {
        showInterstitialAd(activity, onLoadFailure, onPlayFailure, interstitialDialog, loadedInterstitialAd)
    }

    /**
     * Mirrors onLoadAd for rewarded ads. It uses RW_ZSR steps, notSkippableZones for SINGLE,
     * Reward-type zones for WATER_FALL and notSkippableZone as the fallback, then hands the list
     * to loadReward2.
     */
    override fun onShowRewardAd(activity: Activity, onUserEarnedReward: () -> Unit, onUserSkipped: (String) -> Unit, onRewardError: (String, String) -> Unit) {
        val zones = ArrayList<AdUnit>()
        val steps = parseRatio(zoneRepository.getString(rewardStepsConfig)) ?: 1
        when (AdStrategy.fromCount(steps)) {
            AdStrategy.SINGLE ->
                zoneRepository.notSkippableZones.let { (total, ratios) ->
                    pickWeightedType(total, ratios)?.let { zones.add(it) }
                }
            AdStrategy.WATER_FALL -> for (zone in zoneRepository.allZones) {
                if (zone.adType != AdType.Reward) continue
                zones.add(zone)
                if (zones.size == steps) break
            }
            else -> {}
        }
        if (zones.size == 0) {
            zones.add(zoneRepository.notSkippableZone)
            LibsLog.logThrowable(MonetizeException("zones size is 0. -> $zones"))
        }
        logInfo("loadReward() Reward steps: $steps -> zones: $zones")
        loadReward2(activity, onUserEarnedReward, onUserSkipped, onRewardError, zones)
    }

    /**
     * Unlike the interstitial path, loading and showing are chained: a received ad is shown right
     * away, and a failure retries with the remaining zones by calling this method again.
     */
    @Synchronized
    private fun loadReward2(activity: Activity, onUserEarnedReward: () -> Unit, onUserSkipped: (String) -> Unit, onRewardError: (String, String) -> Unit, zones: MutableList<AdUnit>) {
        val beginNs = System.nanoTime()

        // For the "Prime" tag, a toast shows the loading string plus 100 divided by the zones
        // left, truncated. With 3 zones the first attempt shows 33, the retry 50 and the last 100.
        if (adTag == "Prime") {
            val step = 1f / zones.size * 100
            Toasts.showShort(activity, "${adsConfig.loadingString(activity)}${step.toInt()}")
        }

        fun showRewardAdFromListener(activity: Activity, reward: AppLovinIncentivizedInterstitial) {
            // Shows the loaded reward ad with the application context
            fun displayReward(activity: Activity, reward: AppLovinIncentivizedInterstitial) {
                // This block runs from the handler post. Locking the network instance keeps it
                // from interleaving with the synchronized load methods.
                synchronized(this@AppLovinAdNetwork) {
                    val zoneId = resolveZoneId(reward.zoneId)

                    when {
                        // A not-ready ad or a resumed flag that is false each ends the flow as a
                        // load failure, each with its own code, before anything is shown.
                        !reward.isAdReadyToDisplay -> {
                            rewardAdFailedToLoad(activity, onUserEarnedReward, onUserSkipped, onRewardError, placementName, zoneId, "Ad not ready to display", "NOT_PREPARED")
                            return
                        }
                        !resumed.get() -> {
                            rewardAdFailedToLoad(activity, onUserEarnedReward, onUserSkipped, onRewardError, placementName, zoneId, "maybe user left the activity", "ACTIVITY_BACKGROUND")
                            return
                        }
                    }

                    // Tracks the reward validation result
                    val rewardListener = object : AppLovinAdRewardListener {
                        // Verification success is not acted on here; the reward is granted from
                        // the video listener.
                        override fun userRewardVerified(ad: AppLovinAd, response: Map<String, String>) {
                        }

                        override fun userOverQuota(ad: AppLovinAd, response: Map<String, String>) {
                            logInfo("Reward validation request exceeded quota with response: $response")

                            // Validation problems use the variant that also unmutes, because
                            // muteOnShowAds has already run before show.
                            rewardAdFailedToLoadWithUnMute(activity, onUserEarnedReward, onUserSkipped, onRewardError, placementName, zoneId, "userOverQuota", "OVER_QUOTA")
                        }

                        override fun userRewardRejected(ad: AppLovinAd, response: Map<String, String>) {
                            logInfo("Reward validation request was rejected with response: $response")

                            rewardAdFailedToLoadWithUnMute(activity, onUserEarnedReward, onUserSkipped, onRewardError, placementName, zoneId, "userRewardRejected", "USER_REJECTED")
                        }

                        override fun validationRequestFailed(ad: AppLovinAd, errorCode: Int) {
                            logInfo("Reward validation request failed with error code: $errorCode")

                            rewardAdFailedToLoadWithUnMute(activity, onUserEarnedReward, onUserSkipped, onRewardError, placementName, zoneId, "validationRequestFailed:$errorCode", "SHOW_FAILURE")
                        }
                    }


                    // Grants the reward once the video was fully watched
                    val rewardApproved = AtomicBoolean(false)
                    // rewardApproved carries the fully-watched result from the playback listener
                    // to the dismissal listener.
                    val videoListener = object : AppLovinAdVideoPlaybackListener {
                        override fun videoPlaybackBegan(ad: AppLovinAd) {
                            logInfo("Video Started")
                        }

                        @Synchronized
                        override fun videoPlaybackEnded(ad: AppLovinAd, percentViewed: Double, fullyWatched: Boolean) {
                            logInfo("Video Ended")
                            // A partial view, e.g. percentViewed 80 with fullyWatched false,
                            // grants nothing, and dismissal then leads to the skipped dialog.
                            if (fullyWatched) {
                                rewardApproved.set(true)
                                onUserEarnedReward()
                            }
                        }
                    }

                    // Tracks when the ad is shown and hidden (dismissed)
                    val adDisplayListener = object : AppLovinAdDisplayListener {
                        override fun adDisplayed(ad: AppLovinAd) {
                            logInfo("Ad Displayed")
                        }

                        @Synchronized
                        override fun adHidden(ad: AppLovinAd) {
                            logInfo("Ad Dismissed")
                            // Dismissal after a full view counts as a seen reward ad. Otherwise
                            // the base class shows its skipped-reward dialog with the zone name.
                            if (rewardApproved.get()) onAdSeen(placementName, AdType.Reward)
                            else showUserSkippedRewardAdDialog(onUserSkipped, placementName, zoneId)
                        }
                    }

                    // Tracks clicks on the reward ad
                    val adClickListener = AppLovinAdClickListener { ad ->
                        onRewardClicked(this@AppLovinAdNetwork, ad)
                    }

                    muteOnShowAds(placementName, AdType.Reward, zoneId)
                    reward.show(activity.applicationContext, rewardListener, videoListener, adDisplayListener, adClickListener)
                }
            }

            // Display is deferred through the handler from AppUtils.getMainHandler instead of
            // running inside the load callback.
            AppUtils.getMainHandler()
                .post { displayReward(activity, reward) }
        }

        // Takes the head zone, creates an incentivized interstitial for its id and preloads it.
        // The listener then either shows the ad or retries.
        fun loadReward(activity: Activity) {
            // onShowRewardAd and the retry both make sure at least one zone is present before this
            // runs.
            if (zones.isEmpty()) {
                logInfo("call rewardAdFailedToLoad() (zones size is ${zones.size}) This is NOT supposed to be called!!")
                rewardAdFailedToLoad(activity, onUserEarnedReward, onUserSkipped, onRewardError, placementName, null, "zones is empty", "NOT_SUPPOSED")
                return
            }

            val loadingMsg = "Reward loading[${zones.size}]..."
            val zone = zones.removeAt(0)
            logInfo(loadingMsg + " -> ($zone)")
            val sdk = AppLovinSdk.getInstance(activity.applicationContext)
            val incentivizedInterstitial = AppLovinIncentivizedInterstitial.create(zone.id, sdk)
            logInfo("Rewarded video loading...")
            incentivizedInterstitial.preload(object : AppLovinAdLoadListener {
                override fun adReceived(ad: AppLovinAd) {
                    val endNs = System.nanoTime()
                    val dur = (endNs - beginNs) / 1000000
                    logInfo("Rewarded adReceived() dur: ${dur}ms -> call showReward")

                    // The receive time goes to recordShowTime, whereas the interstitial path uses
                    // recordLoadTime.
                    recordShowTime(endNs)

                    showRewardAdFromListener(activity, incentivizedInterstitial)
                }

                override fun failedToReceiveAd(errorCode: Int) {
                    val errName = describeError(errorCode)
                    logInfo("Reward failedToReceiveAd() $errName")

                    when {
                        zones.isNotEmpty() -> {
                            logInfo(" '-call showReward() recursively[${zones.size}].")
                            // Re-entering loadReward2, not the local loadReward, repeats the Prime
                            // toast, resets beginNs and takes the network lock for the next
                            // attempt.
                            loadReward2(activity, onUserEarnedReward, onUserSkipped, onRewardError, zones)
                        }
                        else -> {
                            val errMsg = "Ads failed to load. $errName"
                            logInfo(" '-call rewardAdFailedToLoad() $errMsg")
                            // The zone is reported as null here, unlike the display-stage
                            // failures, which pass the resolved zone name.
                            rewardAdFailedToLoad(activity, onUserEarnedReward, onUserSkipped, onRewardError, placementName, null, errMsg, errName)
                        }
                    }

                }
            })
        }

        loadReward(activity)
    }

    companion object {
        /**
         * These are config keys for the interstitial and reward step counts. Each defaults to
         * "3:1,", which is read through parseRatio.
         */
        private val interstitialStepsConfig = ConfigKey("IS_ZSR", "3:1,")
        private val rewardStepsConfig = ConfigKey("RW_ZSR", "3:1,")

        /**
         * Maps AppLovin error codes to names used in logs and failure reports. Any code not listed
         * becomes "N/D".
         */
        private fun describeError(errorCode: Int): String = when (errorCode) {
            -8 -> "INVALID_AD_TOKEN"
            -7 -> "INVALID_ZONE"
            -6 -> "UNABLE_TO_RENDER_AD"
            -1009 -> "NO_NETWORK"
            -1001 -> "FETCH_AD_TIMEOUT"
            -900 -> "INVALID_URL"
            -800 -> "INVALID_RESPONSE"
            -600 -> "INCENTIVIZED_USER_CLOSED_VIDEO"
            -500 -> "INCENTIVIZED_SERVER_TIMEOUT"
            -400 -> "INCENTIVIZED_UNKNOWN_SERVER_ERROR"
            -300 -> "INCENTIVIZED_NO_AD_PRELOADED"
            -22 -> "SDK_DISABLED"
            -1 -> "UNSPECIFIED_ERROR"
            204 -> "NO_FILL"
            -202 -> "UNABLE_TO_PRECACHE_VIDEO_RESOURCES"
            -201 -> "UNABLE_TO_PRECACHE_IMAGE_RESOURCES"
            -200 -> "UNABLE_TO_PRECACHE_RESOURCES"
            else -> "N/D"
        }

        /**
         * This blocking helper runs on its own thread, started from initSdkInBackground. It reads
         * the advertising id, registers it as a test device and logs the elapsed time and whether
         * the id is now in the list.
         */
        private fun initSdkOnThread(context: Context, applovin: AppLovinAdNetwork) {
            val beginNs = System.nanoTime()
            val sdk = AppLovinSdk.getInstance(context)
            val aid = try {
                @Suppress("BlockingMethodInNonBlockingContext")
                AdvertisingIdClient.getAdvertisingIdInfo(context).id
            } catch (t: Exception) {
                // A failed lookup is logged and leaves aid null, and that null is still placed in
                // the list passed to the settings.
                LibsLog.logThrowable(t)
                null
            }

            // Registers this device's advertising id as a test device
            sdk.settings.setTestDeviceAdvertisingIds(listOf(aid))
            val endNs = System.nanoTime()
            val dur = (endNs - beginNs) / 1000000
            applovin.logDebug("${dur}ms isTestDevice: ${sdk.settings.testDeviceAdvertisingIds.contains(aid)} ${sdk.settings} ${DeviceUtils.debugInfo()}")
        }

        /**
         * The click handlers only write a log line through the network's logger.
         */
        private fun onInterstitialClicked(applovin: AppLovinAdNetwork, ad: AppLovinAd) {
            applovin.logInfo("Interstitial Clicked")
        }

        private fun onRewardClicked(applovin: AppLovinAdNetwork, ad: AppLovinAd) {
            applovin.logInfo("Ad Click")
        }
    }
}
