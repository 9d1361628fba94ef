/*
 * Connects the Tapjoy SDK as soon as the object is built and turns its placement callbacks into
 * the base class's interstitial and reward flow. Interstitials are loaded ahead of time:
 * requestInterstitial stores the placement and counts down the caller's latch once content is
 * ready. A later show call displays that placement only if the SDK is connected and the content is
 * ready. Reward ads are requested at show time, and a shared AtomicBoolean lets only the first of
 * the ready or failure callbacks decide between showing and reporting a failure. When the SDK is
 * not connected, either request reconnects and reports NOT_INIT at once instead of waiting.
 */
package ads2

import android.app.Activity
import android.content.Context
import app.deviceinfo.DeviceUtils
import app.log.LogPriority
import logging.LibsLog
import ads.AdType
import ads.AdsConfig
import ads.RewardAdHandler
import ads.RewardCallbacks
import com.google.ads.consent.ConsentStatus
import com.tapjoy.TJActionRequest
import com.tapjoy.TJConnectListener
import com.tapjoy.TJError
import com.tapjoy.TJPlacement
import com.tapjoy.TJPlacementListener
import com.tapjoy.TJPlacementVideoListener
import com.tapjoy.Tapjoy
import java.util.Hashtable
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The config supplies the SDK key, the placement names and test mode; the two callback objects and
 * the test-mode flag are passed straight to AdNetworkBase with the name "tapjoy".
 */
class TapjoyAdNetwork(context: Context, adsCfg: AdsConfig, adsMuteController: RewardCallbacks, adsControllerCallable: RewardAdHandler)
    : AdNetworkBase("tapjoy", adsMuteController, adsControllerCallable, adsCfg.isTestMode) {

    /**
     * Set by requestInterstitial before requestContent and read by onShowInterstitialAd; each new
     * request replaces it, so a show uses the most recently requested placement.
     */
    private var interstitialPlacement: TJPlacement? = null
    /**
     * Set by requestReward before requestContent and read by showReward when that request's
     * content becomes ready.
     */
    private var rewardPlacement: TJPlacement? = null
    private val adsConfig: AdsConfig = adsCfg

    init {
        // Connecting starts in the constructor, and the result arrives only through the listener,
        // so a request made early may still find Tapjoy.isConnected false and take the reconnect
        // path.
        initSdk(context)
    }

    /**
     * Nothing is needed here because the constructor already connects the SDK with the application
     * context.
     */
    override fun onContextReady(context: Context) {
    }

    private fun initSdk(context: Context) {
        // Start stamp for the duration logged at the end, which covers only the time until connect
        // returns.
        val start = System.nanoTime()
        // Connect flags stay empty unless debug is on; in debug, logging is enabled both through
        // setDebugEnabled and through this flag.
        val flags = Hashtable<String, String>()

        if (isDebug) {
            Tapjoy.setDebugEnabled(true)
            flags[TJC_OPTION_ENABLE_LOGGING] = "true"
        }

        // The application context is passed, so no Activity is handed to the SDK, even when a
        // reconnect is triggered with an Activity.
        Tapjoy.connect(context.applicationContext,
            adsConfig.tapjoy.sdkKey,
            flags,
            object : TJConnectListener {
                // Success and failure are only logged; each request polls Tapjoy.isConnected
                // instead of relying on these callbacks.
                override fun onConnectSuccess() {
                    log("onConnectSuccess")
                }

                override fun onConnectFailure() {
                    log("onConnectFailure")
                }
            })

        // Dividing nanoseconds by 1,000,000 gives whole milliseconds; for example, 2,500,000 ns is
        // logged as 2ms.
        log("init END:${(System.nanoTime() - start) / 1000000}ms ${DeviceUtils.debugInfo()}")
    }

    override fun onConsentUpdated(activity: Activity, isSubjectToGdpr: Boolean, consentStatus: ConsentStatus) {
        // Only PERSONALIZED maps to "1"; NON_PERSONALIZED and every other status, such as UNKNOWN,
        // map to "0", so consent is withheld unless it was given explicitly.
        val personalizedOk = when (consentStatus) {
            ConsentStatus.NON_PERSONALIZED -> "0"
            ConsentStatus.PERSONALIZED -> "1"
            else -> "0"
        }
        // The policy object is fetched on every update, and all three values are written each
        // time.
        val privacyPolicy = Tapjoy.getPrivacyPolicy()
        // The caller passes whether the user is subject to GDPR; below-consent-age is always set to
        // false.
        privacyPolicy.setSubjectToGDPR(isSubjectToGdpr)
        privacyPolicy.setUserConsent(personalizedOk) // gdpr
        privacyPolicy.setBelowConsentAge(false) // tfua
    }

    /**
     * Only starts the request; in this file the latch is counted down only from onContentReady,
     * and failures go through the callback.
     */
    override fun onLoadAd(activity: Activity,
                          countDownLatch: CountDownLatch,
                          onInterstitialAdLoadFailure: (String) -> Unit) {
        requestInterstitial(activity, countDownLatch, onInterstitialAdLoadFailure)
    }

    /**
     * Uses whatever placement the last onLoadAd stored; a null or not-ready placement is reported
     * as NOT_PREPARED.
     */
    override fun onShowInterstitialAd(activity: Activity,
                                      onInterstitialAdLoadFailure: (String) -> Unit,
                                      onInterstitialAdPlayFailure: () -> Unit) {
        showInterstitialPlacement(activity,
            onInterstitialAdLoadFailure,
            onInterstitialAdPlayFailure, interstitialPlacement)
    }

    /**
     * Reward ads are not preloaded, so showing one waits for the request callbacks in
     * requestReward.
     */
    override fun onShowRewardAd(activity: Activity,
                                onUserEarnedReward: () -> Unit,
                                showUserSkippedDialog: (String) -> Unit,
                                showRewardErrorDialog: (String, String) -> Unit) {
        requestReward(activity, onUserEarnedReward, showUserSkippedDialog, showRewardErrorDialog)
    }

    /**
     * All three checks must hold; a null placement returns false before isContentReady is read,
     * and a disconnected SDK makes even a loaded placement count as not ready.
     */
    private fun isPlacementReady(placement: TJPlacement?): Boolean {
        return Tapjoy.isConnected() && placement != null && placement.isContentReady
    }

    /**
     * Log a message at INFO level.
     * @param text The debug message.
     */
    private fun log(text: String) {
        LibsLog.log(LogPriority.INFO, "Tapjoy", text)
    }

    private fun requestInterstitial(context: Context, countDownLatch: CountDownLatch,
                                    callback: (String) -> Unit) {
        val pln = adsConfig.tapjoy.interstitialPlacementName
        // When not connected, no placement is created; the else branch reconnects and fails this
        // request.
        if (Tapjoy.isConnected()) {
            // Captured by onContentReady to log the time from request to ready.
            val start = System.nanoTime()

            val plc = Tapjoy.getPlacement(pln, object : TJPlacementListener {
                // Acts only when no content is available; a successful request with content waits
                // for onContentReady, where the latch is released.
                @Synchronized
                override fun onRequestSuccess(tjPlacement: TJPlacement?) {
                    // A null placement counts as having no content.
                    val ok = tjPlacement?.isContentAvailable ?: false
                    log("interstitial onRequestSuccess contentAvailable : ${ok} / ${tjPlacement?.getName()}")
                    if (!ok) {
                        log(" '-call interstitialAdFailedToLoad()")
                        interstitialAdFailedToLoad(callback,
                                placementName,
                                tjPlacement?.name,
                                "NOT_PREPARED")
                    }
                }

                // Falls back to NOT_FILL when the SDK gives no error message.
                @Synchronized
                override fun onRequestFailure(p0: TJPlacement?, tjError: TJError?) {
                    log("interstitial onRequestFailure : ${p0?.getName()} -- error : ${tjError?.message}")
                    log(" '-call interstitialAdFailedToLoad()")
                    interstitialAdFailedToLoad(callback,
                            placementName,
                            p0?.name, tjError?.message ?: "NOT_FILL")
                }

                override fun onContentReady(p0: TJPlacement?) {
                    val end = System.nanoTime()
                    val dur = (end - start) / 1000000L
                    log("interstitial onContentReady : ${p0?.getName()} dur: ${dur}ms -> countdown CDL.")
                    // recordLoadTime receives the raw nanoTime end stamp, not the duration.
                    recordLoadTime(end)
                    countDownLatch.countDown()
                }

                override fun onContentShow(p0: TJPlacement?) {
                    log("interstitial onContentShow : ${p0?.getName()}")
                }

                override fun onContentDismiss(p0: TJPlacement?) {
                    log("interstitial onContentDismiss : ${p0?.getName()}")
                    // Dismissing an interstitial always counts as seen; unlike the reward path,
                    // there is no completion check.
                    onAdSeen(placementName, AdType.Interstitial);
                }

                // Purchase, reward and click events are only logged for interstitials.
                override fun onPurchaseRequest(p0: TJPlacement?, p1: TJActionRequest?, p2: String?) {
                    log("interstitial onPurchaseRequest")
                }

                override fun onRewardRequest(p0: TJPlacement?, p1: TJActionRequest?, p2: String?, p3: Int) {
                    log("interstitial onRewardRequest")
                }

                override fun onClick(p0: TJPlacement?) {
                    log("interstitial onClick")
                }

            })
            log("interstitial request content : ${pln}")
            // Stored before requestContent so the field already holds this placement when its
            // callbacks fire.
            interstitialPlacement = plc
            plc.requestContent()
        } else {
            log("interstitial SDK must finish connecting before requesting content : $pln")
            // Reconnects so that a later attempt can succeed, but this request still fails
            // immediately with NOT_INIT.
            initSdk(context)
            interstitialAdFailedToLoad(callback, placementName, pln, "NOT_INIT")
        }
    }

    private fun requestReward(activity: Activity,
                              onUserEarnedReward: () -> Unit,
                              showUserSkippedDialog: (String) -> Unit,
                              showRewardErrorDialog: (String, String) -> Unit) {
        val pln = adsConfig.tapjoy.rewardPlacementName
        if (Tapjoy.isConnected()) {
            val start = System.nanoTime()
            // Flipped by the first of onContentReady, onRequestFailure or a content-less
            // onRequestSuccess; getAndSet lets exactly one of them act, so at most one show or one
            // load failure happens per request.
            val timeoutFirst = AtomicBoolean(false)
            // Set only by onVideoComplete and read on dismiss to tell a finished video from a
            // skip.
            val rewarded = AtomicBoolean(false)
            val plc = Tapjoy.getPlacement(pln, object : TJPlacementListener {
                /**
                 * Called when content is available to be shown.
                 *
                 * @param tjPlacement TJPlacement.
                 */
                @Synchronized
                override fun onContentReady(tjPlacement: TJPlacement?) {
                    val end = System.nanoTime()
                    val dur = (end - start) / 1000000L
                    log("reward onContentReady : ${tjPlacement?.getName()} dur: ${dur}ms -> onShowReward")
                    // Here the end stamp goes to recordShowTime, whereas the interstitial path
                    // passes it to recordLoadTime.
                    recordShowTime(end)
                    // Example: if onRequestFailure has already flipped the flag, getAndSet returns
                    // true and no show happens.
                    if (!timeoutFirst.getAndSet(true)) {
                        showReward(activity,
                                onUserEarnedReward,
                                showUserSkippedDialog,
                                showRewardErrorDialog)
                    }
                }

                /**
                 * Called when content could not be retrieved.
                 *
                 * @param tjPlacement TJPlacement.
                 * @param tjError TJError.
                 */
                @Synchronized
                override fun onRequestFailure(tjPlacement: TJPlacement?, tjError: TJError?) {
                    val timeoutErrorMessage = "reward onRequestFailure : ${tjPlacement?.getName()} -- error : ${tjError?.message}"
                    log(timeoutErrorMessage)
                    // Reports the failure only if no ready or empty-success callback has acted
                    // first; NOT_FILL is used when the SDK gives no message.
                    if (!timeoutFirst.getAndSet(true)) {
                        rewardAdFailedToLoad(activity, onUserEarnedReward,
                                showUserSkippedDialog,
                                showRewardErrorDialog,
                                placementName, tjPlacement?.name, timeoutErrorMessage, tjError?.message ?: "NOT_FILL")
                    }
                }

                /**
                 * Called when the content request succeeded; a failure is reported
                 * if no content is available.
                 *
                 * @param tjPlacement tjPlacement.
                 */
                @Synchronized
                override fun onRequestSuccess(tjPlacement: TJPlacement?) {
                    // Only the no-content case acts here; when content is available, showing waits
                    // for onContentReady.
                    val ok = tjPlacement?.isContentAvailable ?: false
                    log("reward onRequestSuccess contentAvailable : ${ok} / ${tjPlacement?.getName()}")
                    if (!ok) {
                        val timeoutErrorMessage = "reward No content available : ${tjPlacement?.getName()}"
                        log(timeoutErrorMessage)
                        if (!timeoutFirst.getAndSet(true)) {
                            rewardAdFailedToLoad(activity, onUserEarnedReward,
                                    showUserSkippedDialog,
                                    showRewardErrorDialog,
                                    placementName, tjPlacement?.name, timeoutErrorMessage, "NOT_PREPARED")
                        }
                    }
                }

                /**
                 * Called when content will be shown to the user.
                 *
                 * @param tjPlacement TJPlacement.
                 */
                override fun onContentShow(tjPlacement: TJPlacement?) {
                    log("reward onContentShow : ${tjPlacement?.getName()}")
                }

                /**
                 * Called when the user dismissed the ad.
                 *
                 * @param tjPlacement TJPlacement.
                 */
                override fun onContentDismiss(tjPlacement: TJPlacement?) {
                    log("reward onContentDismiss : ${tjPlacement?.getName()}")
                    // Dismissal marks the reward ad as seen only when the video completed;
                    // otherwise the user skipped it.
                    if (rewarded.get()) onAdSeen(placementName, AdType.Reward)
                    else showUserSkippedRewardAdDialog(showUserSkippedDialog, placementName, tjPlacement?.name)
                }

                /**
                 * Called for a virtual purchase request.
                 *
                 * @param tjPlacement TJPlacement.
                 * @param tjActionRequest TJActionRequest
                 * @param s product to buy.
                 */
                override fun onPurchaseRequest(tjPlacement: TJPlacement?, tjActionRequest: TJActionRequest?, s: String) {
                    log("reward onPurchaseRequest")
                }

                // Reward delivery is driven by onVideoComplete, not by this callback, which is
                // only logged.
                override fun onRewardRequest(tjPlacement: TJPlacement?, tjActionRequest: TJActionRequest?, s: String?, i: Int) {
                    log("reward onRewardRequest")
                }

                override fun onClick(p0: TJPlacement?) {
                    log("reward onClick")
                }
            })

            // Video events come through a separate listener, which is attached before
            // requestContent is called.
            plc.setVideoListener(object : TJPlacementVideoListener {
                override fun onVideoError(placement: TJPlacement?, errorMessage: String?) {
                    val errStr = "reward onVideoError : ${placement?.getName()} ${errorMessage}"
                    log(errStr)
                    // Uses the unmute variant of the failure report with SHOW_FAILURE, and it is
                    // not guarded by timeoutFirst, unlike the load-time failures above.
                    rewardAdFailedToLoadWithUnMute(activity, onUserEarnedReward,
                            showUserSkippedDialog,
                            showRewardErrorDialog,
                            placementName, placement?.name, errStr, "SHOW_FAILURE")
                }

                override fun onVideoComplete(placement: TJPlacement?) {
                    log("reward onVideoComplete : ${placement?.getName()}")
                    // Set before the reward callback runs, so the later onContentDismiss treats
                    // the ad as seen instead of as a skip.
                    rewarded.set(true)
                    onUserEarnedReward.invoke()
                }

                override fun onVideoStart(placement: TJPlacement?) {
                    log("reward onVideoStart : ${placement?.getName()}")
                }
            })
            log("reward request content : $pln")
            rewardPlacement = plc
            plc.requestContent()
        } else {
            // Same path as for interstitials: reconnect, then fail now with NOT_INIT and no
            // placement name.
            val str = "reward SDK must finish connecting before requesting content : $pln"
            log(str)
            initSdk(activity) // 再初期化.
            rewardAdFailedToLoad(activity, onUserEarnedReward,
                    showUserSkippedDialog,
                    showRewardErrorDialog,
                    placementName, null, str, "NOT_INIT")
        }
    }

    /**
     * Called from onContentReady; the checks run in order (background, missing placement, content
     * not ready), and each one fails with its own reason code.
     */
    @Synchronized
    private fun showReward(activity: Activity,
                           onUserEarnedReward: () -> Unit,
                           showUserSkippedDialog: (String) -> Unit,
                           showRewardErrorDialog: (String, String) -> Unit) {
        // バックグランドの場合は失敗とする.
        if (!resumed.get()) {
            log("reward onShowReward activity is background.")
            rewardAdFailedToLoad(activity, onUserEarnedReward,
                    showUserSkippedDialog,
                    showRewardErrorDialog,
                    placementName, null, "reward onShowReward activity is background.", "ACTIVITY_BACKGROUND")
            return
        }
        // Reads the field instead of the placement passed to the callback, and copies it into a
        // local before use.
        if (rewardPlacement != null) {
            val plc = rewardPlacement!!
            if (plc.isContentReady) {
                log("reward show")
                // muteOnShowAds is called before showContent, the same order as on the
                // interstitial path.
                muteOnShowAds(placementName, AdType.Reward, plc.name)
                plc.showContent()
            } else {
                val ssr = "reward onShowReward not ready."
                log(ssr)
                rewardAdFailedToLoad(activity, onUserEarnedReward,
                        showUserSkippedDialog,
                        showRewardErrorDialog,
                        placementName, plc.name, ssr, "NOT_PREPARED")
            }
        } else {
            val ssr = "reward onShowReward rewardPlacement is null."
            log(ssr)
            rewardAdFailedToLoad(activity, onUserEarnedReward,
                    showUserSkippedDialog,
                    showRewardErrorDialog,
                    placementName, null, ssr, "INSTANCE_IS_NULL")
        }
    }

    private fun showInterstitialPlacement(context: Activity,
                                          onInterstitialAdLoadFailure: (String) -> Unit,
                                          onInterstitialAdPlayFailure: () -> Unit,
                                          plc: TJPlacement?) {
        // The explicit null check lets plc be used as non-null below; isPlacementReady adds the
        // connection and readiness tests.
        if (plc != null && isPlacementReady(plc)) {
            log("interstitial show")
            muteOnShowAds(placementName, AdType.Interstitial, plc.name)
            plc.showContent()
        } else {
            val str = "interstitial onShowInterstitial() is not ready."
            log(str)
            // Reported as a play failure rather than a load failure, with NOT_PREPARED whether the
            // placement was null or not ready.
            interstitialAdFailedToPlay(context, onInterstitialAdLoadFailure, onInterstitialAdPlayFailure,
                    placementName, plc?.name, "NOT_PREPARED")
        }
    }

    companion object {
        /**
         * Option key passed to Tapjoy.connect only in debug mode.
         */
        private const val TJC_OPTION_ENABLE_LOGGING = "TJC_OPTION_ENABLE_LOGGING"
    }
}
