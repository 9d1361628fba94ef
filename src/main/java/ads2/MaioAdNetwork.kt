/*
 * Adapts the maio SDK to AdNetworkBase and serves both interstitial and reward requests from zones
 * supplied by the shared MaioRatioDelivery. Construction starts SDK initialisation unless some
 * zone can already show. onLoadAd picks an ad type and a zone by weight and stores it in
 * currentZone. It then installs a listener and polls every 100 ms, for about a second, until any
 * zone is ready, and counts down the caller's latch when one is. onShowInterstitialAd later plays
 * currentZone or the first ready zone. onShowRewardAd polls the same way and then plays at once;
 * polling, findPreparedZone and playReward share this instance's monitor, and failures mark
 * MaioPlayableController invalid while closes mark it valid.
 */
package ads2

import android.app.Activity
import android.content.Context
import com.talderix.MonetizeException
import com.google.ads.consent.ConsentStatus
import ads.AdType
import ads.AdUnit
import ads.AdsConfig
import ads.MaioPlayableController
import ads.MaioRatioDelivery
import ads.RewardAdHandler
import ads.RewardCallbacks
import app.deviceinfo.AppUtils
import app.deviceinfo.DeviceUtils
import app.log.LogPriority
import app.toast.Toasts
import jp.maio.sdk.android.FailNotificationReason
import jp.maio.sdk.android.MaioAds
import jp.maio.sdk.android.MaioAdsListener
import jp.maio.sdk.android.MaioAdsListenerInterface
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import logging.LibsLog
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean

internal class MaioAdNetwork constructor(
    activity: Activity,
    private val adsConfig: AdsConfig,
    adsMuteController: RewardCallbacks,
    adsControllerCallable: RewardAdHandler
) : AdNetworkBase("maio", adsMuteController, adsControllerCallable, adsConfig.isTestMode) {

    /**
     * Shared per-config instance that supplies the zone lists and weight ratios and receives the
     * play counts.
     */
    private val adsManager: MaioRatioDelivery = MaioRatioDelivery.getInstance(activity, adsConfig)
    private var initialized = false


    /**
     * Kotlin runs property initialisers and init blocks in textual order, so adsManager and
     * initialized must stay above this block because initSdk2 reads and writes them. If this block
     * moved above the initialized declaration, that line's false would overwrite a true set here.
     */
    init {
        initSdk2(activity)
    }

    /**
     * Zone chosen by the latest onLoadAd and played by onShowInterstitialAd; until the first load
     * it is the skippable default.
     */
    private var currentZone: AdUnit = adsManager.skippableZone

    /**
     * Returns false without calling the SDK when some zone can already show, and marks the network
     * initialized. Otherwise it returns true after starting MaioAds.init; initialized turns true
     * only later, in onInitialized. onLoadAd and onShowRewardAd treat true as "just started, not
     * usable yet" and fail the request.
     */
    private fun initSdk2(activity: Activity): Boolean {
        val startTime = System.nanoTime()
        // A non-null tag makes findPreparedZone log which zone, if any, was ready.
        val readyUnit = findPreparedZone("init")
        if (readyUnit != null) {
            initialized = true
            logWarn("initSdk() No need to initialize.")
            return false
        }
        initialized = false
        MaioAds.setAdTestMode(isDebug)
        logInfo("init maioAds will init.")
        // This listener only logs; the finished, started and open events are also sent to
        // logException wrapped in a MonetizeException so they show up in throwable logs.
        MaioAds.init(activity, adsConfig.maio.MEDIA_ID, object : MaioAdsListenerInterface {
            override fun onChangedCanShow(zone: String, newValue: Boolean) {
                val unit = adsManager.findZone(zone)
                // Falls back to "-" when adsManager does not know the zone id the SDK reported.
                val skippable = unit?.adType?.sign ?: "-"
                val canShow = if (newValue) "o" else "x"
                logInfo("onChangedCanShow(init) [$zone] skippable: $skippable canShow: $canShow")
            }

            override fun onFinishedAd(playtime: Int, skipped: Boolean, duration: Int, zone: String) {
                logInfo("init 広告の再生が終了しました skipped: " + skipped)
                logException(MonetizeException("init 広告の再生が終了しました $zone"))
            }

            override fun onStartedAd(zone: String) {
                logInfo("init 広告の再生が開始されました $zone")
                logException(MonetizeException("init 広告の再生が開始されました $zone"))
            }

            override fun onClosedAd(zone: String) {
                logInfo("init 広告が閉じられました $zone")
            }

            override fun onInitialized() {
                initialized = true
                logInfo("init SDK準備完了 SDK Version " + MaioAds.getSdkVersion())
            }

            override fun onClickedAd(zone: String) {
                logInfo("init 広告クリックされました")
            }

            override fun onOpenAd(zone: String) {
                logInfo("init 広告が表示されました $zone")
                logException(MonetizeException("init 広告が表示されました $zone"))
            }

            override fun onFailed(fail: FailNotificationReason, zone: String) {
                logWarn("init 広告取得失敗 reason:[$fail] zone: $zone")
            }
        })
        // Covers only the synchronous MaioAds.init call, not its completion; for example
        // 25,000,000 ns becomes 25 ms.
        val loadTime = (System.nanoTime() - startTime) / 1000000
        logInfo("init END:" + loadTime + "ms " + DeviceUtils.getDeviceModelName())
        return true
    }

    private fun logInfo(message: String) {
        LibsLog.log(LogPriority.INFO, "Maio", message)
    }

    private fun logWarn(message: String) {
        LibsLog.log(LogPriority.WARN, "Maio", message)
    }

    /**
     * 指定ゾーンのインタースティシャル広告の準備を待つ
     */
    private fun loadInterstitialInternal(
        activity: Activity,
        countDownLatch: CountDownLatch,
        onInterstitialAdLoadFailure: (String) -> Unit,
        zone: AdUnit
    ) {

        // Returns straight away; the outcome arrives later through the latch (ready) or
        // onInterstitialAdLoadFailure (timeout).
        logInfo("interstitial load zone: " + zone)
        val startTime = System.nanoTime()
        // Each load installs its own listener through the static MaioAds.setMaioAdsListener. The
        // callbacks compare the SDK-reported zone2 with the requested zone because a fallback zone
        // may be the one actually played.
        MaioAds.setMaioAdsListener(object : MaioAdsListener() {
            override fun onChangedCanShow(zone2: String, newValue: Boolean) {
                // Only logs; the polling coroutine below is what counts down the latch.
                if (zone.id == zone2 && newValue) {
                    logInfo("interstitial onChangedCanShow. while-thread will countdown countDownLatch: $zone2")
                }
                val unit2 = adsManager.findZone(zone2)
                val skippable = unit2?.adType?.sign ?: "-"
                val canShow = if (newValue) "o" else "x"
                logInfo("onChangedCanShow(IS) [$zone2] skippable: $skippable canShow: $canShow")
            }

            override fun onFinishedAd(playtime: Int, skipped: Boolean, duration: Int, zone2: String) {
                val unit2 = adsManager.findZone(zone2)
                val found = unit2 != null
                // Uses the reported zone's type when adsManager knows it, else the requested
                // zone's type, so countUp always gets a type.
                val adType = unit2?.adType ?: zone.adType
                val same = zone.id == zone2
                // The second flag is true only when playback was not skipped.
                adsManager.countUp(found, adType, !skipped)
                val skippable = unit2?.adType?.sign ?: "-"
                val statuslog =
                    if (skipped) "interstitial Skipped. "
                    else "interstitial Complete. " + (if (same) "same: o $zone" else "same: x skippable: ${zone.adType.sign} -> $skippable zone: ${zone.id} -> $zone2")
                logInfo(statuslog)
            }

            override fun onStartedAd(zone2: String) {
                logInfo("interstitial 広告の再生が開始されました same: " + (if ((zone.id == zone2)) "o" else "x") + " zone: " + zone.id + " -> " + zone2)
            }

            override fun onClosedAd(zone2: String) {
                // Reported as an interstitial on every close, skipped or not, even when the zone
                // played came from the reward-type list.
                onAdSeen(placementName, AdType.Interstitial)
                logInfo("interstitial 広告が閉じられました same: " + (if ((zone.id == zone2)) "o" else "x") + " zone: " + zone.id + " -> " + zone2)
                // Closing clears the invalid state that the failure paths set.
                MaioPlayableController.getInstance(activity, adsConfig).setValidTimeNow(activity)
            }

            override fun onInitialized() {
                logInfo("interstitial SDK準備完了 SDK Version " + MaioAds.getSdkVersion())
            }

            override fun onClickedAd(zoneId2: String) {
                logInfo("interstitial 広告クリックされました $zoneId2")
            }

            override fun onOpenAd(zone2: String) {
                logInfo("interstitial 広告が表示されました same: " + (if ((zone.id == zone2)) "o" else "x") + " zone: " + zone.id + " -> " + zone2)
            }

            override fun onFailed(fail: FailNotificationReason, zone2: String) {
                logWarn("interstitial onFailed() reason:[$fail] same: " + (if ((zone.id == zone2)) "o" else "x") + " zone: " + zone.id + " -> " + zone2)
            }
        })

        // 広告取得待ちループ。戻り値:インタースティシャルが無い場合にアプリが処理に戻らない様に、本メソッドは待たずに抜ける
        CoroutineScope(SupervisorJob() + Dispatchers.Main).launch {
            val retryInterval = 100L
            var retryCount = 0
            while (true) {

                // Same monitor as the @Synchronized findPreparedZone and playReward (reentrant).
                // The delay stays outside this block because Kotlin does not allow a suspension
                // point inside a synchronized critical section.
                synchronized(this@MaioAdNetwork) {
                    val now = System.nanoTime()
                    // Nanoseconds to milliseconds: 1,050,000,000 ns gives 1050, which passes the
                    // 1000 limit, so with 100 ms sleeps roughly ten polls happen before giving up.
                    val loadTime =
                        ((now - startTime) / 1000000)

                    // ロードチェック
                    val readyUnit = findPreparedZone(null)
                    val ready = readyUnit != null

                    // いずれかのゾーンの用意ができたなら待つのをやめる。
                    if (ready) {
                        logInfo("interstitial while-thread do countdown countDownLatch. [dur:" + loadTime + "ms count:" + retryCount + "]")
                        recordLoadTime(now)
                        // Only this path counts down the latch; the timeout path reports through
                        // the failure callback instead.
                        countDownLatch.countDown()
                        return@launch
                    } else if (loadTime > 1000) {
                        // 1秒間待ったが確保出来なかった
                        // コールバック：インタースティシャル読み込み失敗(時間切れ)
                        logInfo("interstitial while-thread give up. [dur:" + loadTime + "ms count:" + retryCount + "] -> call interstitialAdFailedToLoad()")
                        // TIME_OUT is reported with the requested zone id even though every zone
                        // was checked.
                        interstitialAdFailedToLoad(
                            onInterstitialAdLoadFailure,
                            placementName,
                            zone.id,
                            "TIME_OUT"
                        )
                        MaioPlayableController.getInstance(activity, adsConfig).setInvalidTimeNow(activity)
                        return@launch
                    }
                }
                // retryCount only feeds the log lines.
                retryCount++
                delay(retryInterval)
            }
        }
    }

    /**
     * 指定ゾーンのリワード広告の準備を待ち、再生する
     */
    private fun loadRewardInternal(
        activity: Activity,
        onUserEarnedReward: () -> Unit,
        showUserSkippedDialog: (String) -> Unit,
        showRewardErrorDialog: (String, String) -> Unit,
        zone: AdUnit
    ) {
        // Like the interstitial load, this returns at once, but here both the ready and the
        // timeout outcomes go straight to playReward.
        logInfo("reward load zone: " + zone)
        val startTime = System.nanoTime()

        // Set in onFinishedAd when playback was not skipped and read in onClosedAd; this relies on
        // the SDK reporting finish before close.
        val rewarded = AtomicBoolean(false)
        MaioAds.setMaioAdsListener(object : MaioAdsListener() {
            override fun onChangedCanShow(zone2: String, newValue: Boolean) {
                val unit2 = adsManager.findZone(zone2)
                val skippable = unit2?.adType?.sign ?: "-"
                val canShow = if (newValue) "o" else "x"
                logInfo("onChangedCanShow(RW) [$zone2] skippable: $skippable canShow: $canShow")
            }

            override fun onClosedAd(zone2: String) {

                // 広告がスキップされず最後まで完了した場合、報酬獲得
                if (rewarded.get()) {
                    onAdSeen(placementName, AdType.Reward)
                } else {
                    showUserSkippedRewardAdDialog(
                        showUserSkippedDialog,
                        placementName,
                        zone2
                    )
                }
                logInfo("reward 広告が閉じられました same: " + (if ((zone.id == zone2)) "o" else "x") + " zone: " + zone.id + " -> " + zone2)
                // インヴァリッド状態解除
                val controller2 = MaioPlayableController.getInstance(activity, adsConfig)
                controller2.setValidTimeNow(activity)
            }

            override fun onFinishedAd(playtime: Int, skipped: Boolean, duration: Int, zone2: String) {
                logInfo("reward 広告の再生が終了しました skipped: " + skipped + " same: " + (if ((zone.id == zone2)) "o" else "x") + " zone: " + zone.id + " -> " + zone2)
                if (!skipped) {
                    rewarded.set(true)
                    // The reward is granted at finish, before the close callback records the view.
                    onUserEarnedReward()
                }
            }

            override fun onInitialized() {
                logInfo("reward SDK準備完了 SDK Version " + MaioAds.getSdkVersion())
            }

            override fun onClickedAd(zone2: String) {
                logInfo("reward 広告クリックされました $zone2")
            }

            override fun onStartedAd(zone2: String) {
                logInfo("reward 広告の再生が開始されました same: " + (if ((zone.id == zone2)) "o" else "x") + " zone: " + zone.id + " -> " + zone2)
            }

            override fun onOpenAd(zone2: String) {
                logInfo("reward 広告が表示されました same: " + (if ((zone.id == zone2)) "o" else "x") + " zone: " + zone.id + " -> " + zone2)
            }

            override fun onFailed(fail: FailNotificationReason, zoneId2: String) {
                logWarn("reward onFailed() reason:[$fail] same: " + (if ((zone.id == zoneId2)) "o" else "x") + " zone: " + zone.id + " -> " + zoneId2)
            }
        })
        //Prime対応
        CoroutineScope(SupervisorJob() + Dispatchers.Main).launch {
            // Only the "Prime" tag shows a loading toast before polling begins.
            if (adTag == "Prime") {
                // 広告準備中です
                Toasts.showShort(
                    activity,
                    adsConfig.loadingString(activity) as String
                )
            }
            val retryInterval = 100L
            var retryCount = 0
            while (true) {
                synchronized(this@MaioAdNetwork) {
                    // 1秒位でタイムアウト
                    val now = System.nanoTime()
                    val loadTime = (now - startTime) / 1000000

                    // ロードチェック
                    val readyUnit = findPreparedZone(null)
                    val ready = readyUnit != null
                    if (ready) {
                        logInfo("reward while-thread call onShowReward. [dur:" + loadTime + "ms count:" + retryCount + "]")
                        // Marks when the show was triggered; the interstitial path records a load
                        // time instead.
                        recordShowTime(now)
                        playReward(
                            activity,
                            onUserEarnedReward,
                            showUserSkippedDialog,
                            showRewardErrorDialog,
                            zone
                        )
                        return@launch
                    } else if (loadTime > 1000) {
                        logInfo("reward while-thread loading time out. [dur:" + loadTime + "ms count:" + retryCount + "] -> call onShowReward()")
                        // The timeout still calls playReward, which checks again and falls back to
                        // the NOT_PREPARED failure if nothing can show.
                        playReward(
                            activity,
                            onUserEarnedReward,
                            showUserSkippedDialog,
                            showRewardErrorDialog,
                            zone
                        )
                        return@launch
                    }
                }
                retryCount++
                delay(retryInterval)
            }
        }
    }

    /**
     * Tries in order: the requested zone, then the first ready zone, then failure. Each show also
     * needs resumed to be true, so a backgrounded activity always ends in the failure branch even
     * when an ad is ready.
     */
    @Synchronized
    private fun playReward(
        activity: Activity,
        onUserEarnedReward: () -> Unit,
        showUserSkippedDialog: (String) -> Unit,
        showRewardErrorDialog: (String, String) -> Unit,
        zone: AdUnit
    ) {
        if (MaioAds.canShow(zone.id) && resumed.get()) {
            logInfo("reward show zone: " + zone)
            // Muting happens before show so audio is already handled when the ad starts.
            muteOnShowAds(placementName, AdType.Reward, zone.id)
            MaioAds.show(zone.id)
        } else {
            // 何れかのゾーンが準備出来ている場合、それを再生する
            val altZone = findPreparedZone("onShowReward(alt)")
            if (altZone != null && resumed.get()) {
                logInfo("reward show alt zone: " + altZone)
                muteOnShowAds(placementName, AdType.Reward, altZone.id)
                MaioAds.show(altZone.id)
            } else {
                var log =
                    "ADS not loaded reward " + AppUtils.truncate(zone.id, 10, true)

                logInfo("reward show altZone is null or activity is background -> onRewardLoadFailure($log)")
                // Reported as NOT_PREPARED with the requested zone id, not the alternative one.
                rewardAdFailedToLoad(
                    activity,
                    onUserEarnedReward,
                    showUserSkippedDialog,
                    showRewardErrorDialog,
                    placementName,
                    zone.id,
                    log,
                    "NOT_PREPARED"
                )

                // インヴァリッド状態へ
                val controller2 = MaioPlayableController.getInstance(activity, adsConfig)
                controller2.setInvalidTimeNow(activity)
            }
        }
    }

    /**
     * Same fallback order as playReward, but it neither checks resumed nor takes the monitor.
     */
    private fun playInterstitial(
        activity: Activity,
        onInterstitialAdLoadFailure: (String) -> Unit,
        onInterstitialAdPlayFailure: () -> Unit,
        zone: AdUnit
    ) {
        if (MaioAds.canShow(zone.id)) {
            logInfo("interstitial show zone: " + zone)
            muteOnShowAds(placementName, AdType.Interstitial, zone.id)
            // Only the requested zone id goes to show; the listener installed by the last load
            // reports whichever zone the SDK says played.
            MaioAds.show(zone.id)
        } else {
            // ■■■■■■■■■■■ まだインタースティシャルの準備が出来てない場合（つまり在庫が無い場合）・・・
            // 何れかのゾーンが準備出来ている場合、それを再生する
            val altZone = findPreparedZone("onShowInterstitial(alt)")
            if (altZone != null) {
                logInfo("interstitial show altZone: " + altZone)
                muteOnShowAds(placementName, AdType.Interstitial, altZone.id)
                MaioAds.show(altZone.id)
            } else {
                logInfo("interstitial show altZone is null -> call onInterstitialFailure()")
                // 在庫なし：コールバック
                interstitialAdFailedToPlay(
                    activity,
                    onInterstitialAdLoadFailure,
                    onInterstitialAdPlayFailure,
                    placementName,
                    zone.id,
                    "NOT_PREPARED"
                )
                // インヴァリッド状態へ
                val controller2 = MaioPlayableController.getInstance(activity, adsConfig)
                controller2.setInvalidTimeNow(activity)
            }
        }
    }

    /**
     * 現在、Maioで表示可能な最初のゾーンを取得する
     */
    @Synchronized
    private fun findPreparedZone(debugTag: String?): AdUnit? {
        val tag = if (debugTag != null) "$debugTag => preparedZone()" else null
        val unitArray = adsManager.allZones
        var i = 0
        while (i < unitArray.size) {
            val it = unitArray[i]
            val readyOK = MaioAds.canShow(it.id)
            if (readyOK) {
                // 表示準備出来ているなら、OK
                if (tag != null) {
                    logInfo(tag + " PREPARED [DESC:" + i + "/" + unitArray.size + " " + it + "]")
                }
                return it
            }
            i++
        }
        if (tag != null) {
            logInfo("$tag Not prepared [DESC:${unitArray.size}]")
        }
        return null
    }

    private fun logException(tr: Throwable) {
        LibsLog.logThrowable(tr)
    }


    companion object {

    }

    /**
     * Load an interstitial ad
     */
    override fun onLoadAd(
        activity: Activity,
        countDownLatch: CountDownLatch,
        onInterstitialAdLoadFailure: (String) -> Unit
    ) {
        // When initSdk2 returns false because a zone is already showable, it has already set
        // initialized, so the load goes ahead instead of failing.
        if (!initialized) {
            if (initSdk2(activity)) {
                logInfo("Interstitial NOT initialized yet. call interstitialAdFailedToLoad()")
                interstitialAdFailedToLoad(
                    onInterstitialAdLoadFailure,
                    placementName,
                    null,
                    "NOT_INIT"
                )
                // NOT_INIT passes a null zone id because no zone has been picked yet.
                MaioPlayableController.getInstance(activity, adsConfig).setInvalidTimeNow(activity)
                return
            }
        }

        // display タイプを割り当て
        val typeRatio = adsManager.getInterstitialType()
        var zoneType = pickWeightedType(
            arrayOf(
                AdType.Reward,
                AdType.Interstitial
            ), typeRatio
        )
        logInfo("loadInterstitialInUi() typeRatio: $typeRatio -> zoneType: $zoneType")
        var unit: AdUnit? = null

        // ゾーンを割り当て
        unit = if (zoneType == AdType.Reward) {
            // スキップ不可ゾーン
            val (units, ratio) = adsManager.notSkippableZones
            val zone = pickWeightedType(units, ratio)
            logInfo("loadInterstitialInUi() NOT_SKIPPABLE_ZONES ratio: $ratio -> zone: ${zone?.id}")
            zone ?: adsManager.skippableZone
        } else {
            // スキップ可ゾーン
            val (units, ratio) = adsManager.skippableZones
            val zone = pickWeightedType<AdUnit>(units, ratio)
            logInfo("loadInterstitialInUi() SKIPPABLE_ZONES ratio: $ratio -> zone: ${zone?.id}")
            zone ?: adsManager.skippableZone
        }
        currentZone = unit ?: adsManager.skippableZone
        logInfo("loadInterstitialInUi() $currentZone")
        // currentZone is saved before the load starts so the later show call plays the same
        // choice.
        loadInterstitialInternal(activity, countDownLatch, onInterstitialAdLoadFailure, currentZone)
    }

    /**
     * Debug builds pass 0L, release builds 600L.
     */
    override fun onContextReady(context: Context) {
        adsManager.fetch(
            context,
            if (isDebug) 0L else 600L
        )
    }

    override fun onShowInterstitialAd(
        activity: Activity,
        onInterstitialAdLoadFailure: (String) -> Unit,
        onInterstitialAdPlayFailure: () -> Unit
    ) {
        // No initialized check here; playInterstitial falls back to the NOT_PREPARED failure if
        // nothing can show.
        playInterstitial(
            activity,
            onInterstitialAdLoadFailure,
            onInterstitialAdPlayFailure,
            currentZone
        )
    }


    /**
     * Load a reward ad and show it
     */
    override fun onShowRewardAd(
        activity: Activity,
        onUserEarnedReward: () -> Unit,
        showUserSkippedDialog: (String) -> Unit,
        showRewardErrorDialog: (String, String) -> Unit
    ) {
        if (!initialized) {
            if (initSdk2(activity)) {
                logInfo("Reward Maio NOT initialized yet.")
                rewardAdFailedToLoad(
                    activity,
                    onUserEarnedReward,
                    showUserSkippedDialog,
                    showRewardErrorDialog,
                    placementName,
                    null,
                    "Reward Maio NOT initialized yet.",
                    "NOT_INIT"
                );
                MaioPlayableController.getInstance(activity, adsConfig).setInvalidTimeNow(activity)
                return
            }
        }

        // Reward requests always start from the first zone in allZones and do not use the weighted
        // pick; an empty list throws here.
        val zone = adsManager.allZones[0]
        logInfo("loadReward() $zone")
        loadRewardInternal(
            activity,
            onUserEarnedReward,
            showUserSkippedDialog,
            showRewardErrorDialog,
            zone
        )
    }

    /**
     * Consent changes are ignored for this network.
     */
    override fun onConsentUpdated(
        activity: Activity,
        isSubjectToGdpr: Boolean,
        consentStatus: ConsentStatus
    ) {
    }
}
