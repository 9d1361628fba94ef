/*
 * Wraps the Google Mobile Ads SDK for interstitial, rewarded and rewarded-interstitial ads,
 * choosing ad units from values delivered by zoneRatioDelivery. Consent sets the shared AdRequest
 * that every load uses. Interstitials either come from a preloaded cache, which onLoadAd flags
 * through preLoadReady so that onShowInterstitialAd shows the cached ad, or from a waterfall of
 * units tried one after another. Rewarded ads are loaded on demand and shown as soon as they load.
 * Rewarded interstitials are only ever shown from their own preloaded cache. Load, show and
 * failure outcomes go to inherited AdNetworkBase hooks.
 */
package ads2

import android.app.Activity
import android.content.Context
import android.os.DeadObjectException
import app.deviceinfo.AppUtils
import app.log.LogPriority
import app.toast.Toasts
import appconfig.ConfigKey
import com.talderix.MonetizeException
import com.google.ads.consent.ConsentStatus
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.RequestConfiguration
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAdLoadCallback
import ads.AdStrategy
import ads.AdType
import ads.AdUnit
import ads.AdsConfig
import ads.RewardAdHandler
import ads.RewardCallbacks
import ads.TestDeviceHelper
import ads.ZoneRatioDelivery
import exception.StateException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import logging.LibsLog
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max

/**
 * Subclasses provide the personalized and non-personalized requests and the mediation setup;
 * everything else is final or private here. adsConfig.isTestMode is forwarded to the base class,
 * and controllerName is the tag on every log line.
 */
abstract class AbstractAdMob(
	private val adsConfig: AdsConfig,
	adsMuteController: RewardCallbacks,
	adsControllerCallable: RewardAdHandler,
	private val zoneRatioDelivery: ZoneRatioDelivery,
	name: String,
	private val controllerName: String,
) :
	AdNetworkBase(name, adsMuteController, adsControllerCallable, adsConfig.isTestMode) {
	private val networkName = "admob" //ログ用ネットワーク名
	private val noFillName = "ND" //ネットワーク名が取れないときの代替名
	private val testDeviceMessage = "Test device is not set up in debug mode !!"
	/**
	 * Stays null until onConsentUpdated runs; until then orCreateAdRequest builds a fresh
	 * non-personalized request on each access.
	 */
	private var adRequest: AdRequest? = null
	/**
	 * The interstitial cache, filled by preLoadInterstitial and emptied after a show, a show
	 * failure, a dismissal, a load failure or a stale check.
	 */
	private var preLoadedInterstitial: CachedInterstitial? = null
	/**
	 * The interstitial loaded by the waterfall in loadInterstitialAd; onShowInterstitialAd reads
	 * it when preLoadReady is false.
	 */
	private var interstitialAd: InterstitialAd? = null
	/**
	 * The rewarded-interstitial cache; onRewardedInterstitialPlay shows only this instance and
	 * never loads one itself.
	 */
	private var preLoadedRewardedInterstitial: CachedRewardedInterstitial? = null
	/**
	 * Set by a successful rewarded load and read straight away by showLoadedRewardAd; cleared
	 * before each load attempt and after dismissal.
	 */
	private var rewardedAd: RewardedAd? = null
	/**
	 * Set by onLoadAd and read by the next onShowInterstitialAd. It records which source the show
	 * must use, the cache or interstitialAd.
	 */
	private val preLoadReady = AtomicBoolean()

	/**
	 * UNKNOWN consent is handled like NON_PERSONALIZED. The request is stored before initMediation
	 * and the test-device check, so any load they trigger already uses the consent-based request.
	 */
	final override fun onConsentUpdated(activity: Activity, isSubjectToGdpr: Boolean, consentStatus: ConsentStatus) {
		adRequest = when (consentStatus) {
			ConsentStatus.PERSONALIZED -> buildRequest()
			ConsentStatus.NON_PERSONALIZED, ConsentStatus.UNKNOWN -> buildRequestWithNpa()
		}
		initMediation(activity, isSubjectToGdpr, consentStatus)
		configureTestDevice(activity)
	}

	/**
	 * In debug the cache interval passed to fetch is 0. Otherwise it comes from
	 * preLoadIntervalMillis, for example 21600 when CEX is at its default.
	 */
	final override fun onContextReady(context: Context) {
		//キャッシュ時刻を設定
		val cacheInterval = if (isDebug) 0L else preLoadIntervalMillis
		zoneRatioDelivery.fetch(context, cacheInterval)
	}

	// Initialise AdMob instance by device
	private fun configureTestDevice(context: Context): Boolean {
		// Returns true only in debug builds when the current device is not recognized as a test
		// device. Every load and show entry point then aborts. Outside debug it always returns
		// false.
		if (isDebug) {
			val ids = TestDeviceHelper.getDeviceId(context)
			val list = listOf(ids)
			val configuration =
				RequestConfiguration.Builder().setTestDeviceIds(list).build()
			MobileAds.setRequestConfiguration(configuration)
			// Checks the device against the stored request, or against a fresh non-personalized
			// one if consent has not arrived yet.
			val testDevice = orCreateAdRequest.isTestDevice(context)
			logDebug("isTestDevice: " + testDevice + " {" + ids + "}")
			Toasts.showLong(context, "Admob Test: " + if (testDevice) "OK" else "NG!!!")
			// The result is inverted so that true means "stop", which the callers test for.
			return !testDevice
		}
		return false
	}

	/**
	 * The request used once the user has given PERSONALIZED consent.
	 */
	protected abstract fun buildRequest(): AdRequest
	/**
	 * Used for NON_PERSONALIZED or UNKNOWN consent, and as the fallback whenever no consent-based
	 * request exists yet.
	 */
	protected abstract fun buildRequestWithNpa(): AdRequest
	protected abstract fun initMediation(activity: Activity, isSubjectToGdpr: Boolean, consentStatus: ConsentStatus)
	/**
	 * Passed unchanged to every base-class failure, mute and skip hook. It is null unless a
	 * subclass overrides it.
	 */
	protected open val zoneLabel: String? = null
	private val orCreateAdRequest: AdRequest
		get() = adRequest ?: buildRequestWithNpa()

	// CACHE SYSTEM-----------
	/**
	 * 広告のCachingの間隔を取得し適用
	 */
	private val preLoadIntervalMillis: Long
		get() {
			// The delivered CEX value and the default are both multiplied by 60, and the larger
			// one wins. With the default of 360 the floor is 21600. A delivered 720 gives 43200,
			// while a delivered 60 is raised to 21600.
			val cexConfigValue = cexConfig.defaultValue * 60L
			var msec = zoneRatioDelivery.getLong(cexConfig) * 60L
			msec = max(msec, cexConfigValue)
			return msec
		}
	/**
	 * Decided once per instance because of lazy, so the choice holds for the object's whole life.
	 * With nextFloat in [0,1), the threshold lies in [0,0.99). The default ratio of 0.0 therefore
	 * never arms, any ratio of 0.99 or more always arms, and 0.5 arms about 50.5% of the time.
	 */
	private val preLoadInterstitialArmed by lazy {
		val ratio = zoneRatioDelivery.getFloat(preLoadRatioConfig)
		// 乱数の範囲は0..0.99
		val armed = ratio > AppUtils.random.nextFloat() * 0.99f
		logInfo("preLoadInterstitialArmed{by lazy}: " + armed + " <- ratio: " + ratio + " interval: 1min")
		armed
	}
	/**
	 * Also computed only once, so the preload keeps the unit list from its first access even if
	 * the delivered zones change later. Only the first unit is ever used for preloading.
	 */
	private val preLoadAdUnits by lazy {
		val units = loadInterstitialAdUnits()
		logInfo("preLoadAdUnits{by lazy}: (${units.size}) $units")
		units
	}

	override fun isPreLoadInterstitialArmed(): Boolean = preLoadInterstitialArmed
	/**
	 * A cached ad stays valid for under 55 minutes, which is 3300 s of wall-clock time. Loaded
	 * 3000 s ago it is valid. Loaded 3400 s ago it is dropped and retryCount goes down by one.
	 */
	override fun isPreLoadInterstitialValid(nowMillis: Long, logDetails: Boolean): Boolean {
		val loaded = preLoadedInterstitial
		var isValid = false
		if (loaded != null) {
			// Integer division truncates, so 3299.9 s counts as 3299 and is still valid.
			val preLoadDuration = (nowMillis - loaded.loadedAtMillis) / 1000
			if (preLoadDuration < (60 - 5) * 60) isValid = true
			if (logDetails) {
				val ad = loaded.interstitialAd
				val network =
					resolveNetworkName(ad.responseInfo.mediationAdapterClassName)
				val adUnit = getAdUnitNameOf(ad.adUnitId)
				logInfo("preLoadInterstitial($network/$adUnit) was pre-loaded[$retryCount] ${preLoadDuration}sec ago.${if (isValid) "" else " -> DO reload (time over 55min)"} ")
			}
			if (!isValid) {
				preLoadedInterstitial = null
				retryCount--
			}
		}
		return isValid
	}

	/**
	 * Locks this instance. The load callbacks below lock only their own callback object, so they
	 * do not share this lock.
	 */
	@Synchronized
	final override fun preLoadInterstitial(activity: Activity) {
		// The inherited loaded flag is true only between a load call that did not throw and its
		// callback.
		loaded = false
		// In debug on an unrecognized device the cache is cleared and nothing is loaded.
		if (configureTestDevice(activity)) {
			preLoadedInterstitial = null
			LibsLog.logThrowable(MonetizeException(testDeviceMessage))
			return
		}
		// キャッシュを実行
		if (preLoadAdUnits.isNotEmpty()) {
			// Only the first unit is tried. A preload has no waterfall, and a failure just leaves
			// the cache empty.
			val unit = preLoadAdUnits[0]
			val startTime = System.nanoTime()
			// startTime uses nanoTime for the duration log only. The age check relies on the
			// currentTimeMillis value stored in the cache entry.
			val callback: InterstitialAdLoadCallback =
				object : InterstitialAdLoadCallback() {
					// 広告準備完了時に呼ばれる
					@Synchronized
					override fun onAdLoaded(loadedInterstitialAd: InterstitialAd) {
						val network = resolveNetworkName(
							loadedInterstitialAd
								.responseInfo.mediationAdapterClassName
						)
						val adUnit =
							getAdUnitNameOf(loadedInterstitialAd.adUnitId)
						val dur = (System.nanoTime() - startTime) / 1000000 // ms
						logInfo(
							"preLoadInterstitial onAdLoaded($network/$adUnit)[" +
									retryCount + "] dur: " + dur + "ms"
						)
						// Stores the ad with its wall-clock load time, which
						// isPreLoadInterstitialValid later compares against nowMillis.
						preLoadedInterstitial =
							CachedInterstitial(
								System.currentTimeMillis(),
								loadedInterstitialAd
							)
						loaded = false
					}

					// 広告準備エラー時に呼ばれる
					@Synchronized
					override fun onAdFailedToLoad(adError: LoadAdError) {
						// 保持していたインスタンスを無効化
						preLoadedInterstitial = null
						// ローディングを終端
						loaded = false
						logAdFailureDetails(
							"preLoadInterstitial onAdFailedToLoad[$retryCount]",
							adError
						)
					}
				}
			// DeadObjectException is caught and only logged, so the cache stays as it was and no
			// flag or counter changes.
			try {
				InterstitialAd.load(activity, unit.id, orCreateAdRequest, callback)
				// The flag and counter change only after load returns without throwing; the
				// callback may already have run by then.
				loaded = true
				retryCount++
				logInfo("preLoadInterstitial load[$retryCount]... ${unit.name}")
			} catch (exception: DeadObjectException) {
				LibsLog.logThrowable(
					MonetizeException(
						"InterstitialAd.load caught DeadObjectException to prevent crash",
						exception
					)
				)
			}
		} else {
			// 保持していたインスタンスを無効化
			preLoadedInterstitial = null
			logWarn("preLoadInterstitial AdUnit is empty !")
		}
	}

	// REWARDED INTERSTITIAL CACHE SYSTEM -------------
	private val preLoadRewardedInterstitialAdUnits by lazy {
		// Keeps every rewarded-interstitial zone in allZones order, computed once, but the preload
		// uses only the first.
		val units = loadRewardedInterstitialAdUnits()
		logInfo("preLoadRewardedInterstitialAdUnits{by lazy}: (${units.size}) $units")
		units
	}
	/**
	 * Same threshold rule as preLoadInterstitialArmed but driven by RIS_RATIO. Its default of 0.0
	 * means it is never armed unless a positive ratio is delivered.
	 */
	private val rewardedInterstitialArmed by lazy {
		val ratio = zoneRatioDelivery.getFloat(risRatioConfig)
		val armed = ratio > AppUtils.random.nextFloat() * 0.99f // ZSの利用比率で乱数生成
		logInfo("rewardedInterstitialArmed{by lazy}: " + armed + " <- ratio: " + ratio + " interval: 1min")
		armed
	}

	override fun isRewardedInterstitialArmed(): Boolean = rewardedInterstitialArmed

	/**
	 * Uses the same 55-minute (3300 s) limit as the interstitial check. A stale entry lowers
	 * showCount but stays in preLoadedRewardedInterstitial.
	 */
	override fun isPreLoadRewardedInterstitialValid(
		nowMillis: Long,
		logDetails: Boolean
	): Boolean {
		val loaded = preLoadedRewardedInterstitial
		var isValid = false
		if (loaded != null) {
			val preLoadDuration = (nowMillis - loaded.loadedAtMillis) / 1000
			if (preLoadDuration < (60 - 5) * 60) isValid = true
			if (logDetails) {
				val ad = loaded.rewardedInterstitialAd
				val network =
					resolveNetworkName(ad.responseInfo.mediationAdapterClassName)
				val adUnitName = getAdUnitNameOf(ad.adUnitId)
				logInfo("preLoadRewardedInterstitial($network/$adUnitName) was pre-loaded[$showCount] ${preLoadDuration}sec ago.${if (isValid) "" else " -> DO reload (time over 55min)"} ")
			}
			if (!isValid) showCount--
		}
		return isValid
	}

	/**
	 * Mirrors preLoadInterstitial for rewarded interstitials, but keeps its progress in the
	 * inherited showing flag and showCount counter.
	 */
	@Synchronized
	override fun preLoadRewardedInterstitial(activity: Activity) {
		showing = false
		if (configureTestDevice(activity)) {
			preLoadedRewardedInterstitial = null
			LibsLog.logThrowable(MonetizeException(testDeviceMessage))
			return
		}
		// キャッシュを実行
		if (preLoadRewardedInterstitialAdUnits.isNotEmpty()) {
			val unit = preLoadRewardedInterstitialAdUnits[0]
			val startTime = System.nanoTime()
			val adLoadCallback: RewardedInterstitialAdLoadCallback =
				object : RewardedInterstitialAdLoadCallback() {
					// 広告準備完了時に呼ばれる
					@Synchronized
					override fun onAdLoaded(loadedRewardedInterstitialAd: RewardedInterstitialAd) {
						val network = resolveNetworkName(
							loadedRewardedInterstitialAd
								.responseInfo.mediationAdapterClassName
						)
						val adUnit =
							getAdUnitNameOf(loadedRewardedInterstitialAd.adUnitId)
						val dur = (System.nanoTime() - startTime) / 1000000
						logInfo("preLoadRewardedInterstitial onAdLoaded($network/$adUnit)[$showCount] dur: " + dur + "ms")
						preLoadedRewardedInterstitial =
							CachedRewardedInterstitial(
								System.currentTimeMillis(),
								loadedRewardedInterstitialAd
							)
						showing = false
					}

					// 広告準備エラー時に呼ばれる
					@Synchronized
					override fun onAdFailedToLoad(adError: LoadAdError) {
						preLoadedRewardedInterstitial = null
						showing = false
						logAdFailureDetails(
							"preLoadRewardedInterstitial onAdFailedToLoad[$showCount]",
							adError
						)
					}
				}
			try {
				RewardedInterstitialAd.load(
					activity,
					unit.id,
					orCreateAdRequest,
					adLoadCallback
				)
				// Set only after load returns; both callbacks reset it to false.
				showing = true
				showCount++
				logInfo("preLoadRewardedInterstitial load[" + showCount + "]... " + unit.name)
			} catch (exception: DeadObjectException) {
				LibsLog.logThrowable(
					MonetizeException(
						"RewardedInterstitialAd.load caught DeadObjectException to prevent crash",
						exception
					)
				)
			}
		} else {
			// 保持していたインスタンスを無効化
			preLoadedRewardedInterstitial = null
			logWarn("preLoadRewardedInterstitial AdUnit is empty !")
		}
	}

	/**
	 * The list is never empty when returned. If neither strategy adds a unit, skippableZone is
	 * added and the empty case is logged as an exception.
	 */
	private fun loadInterstitialAdUnits(): MutableList<AdUnit> {
		val adUnits: MutableList<AdUnit> = ArrayList()
		// A null result from parseRatio falls back to a strategy of 1.
		val isZsrStrategy = parseRatio(zoneRatioDelivery.getString(isZsrConfig))
		val strategy = isZsrStrategy ?: 1
		// The same number serves both to pick the strategy and as the waterfall size cap.
		when (AdStrategy.fromCount(strategy)) {
			AdStrategy.SINGLE -> {
				val skippableRatios = zoneRatioDelivery.skippableZones
				val skippableRatio =
					pickWeightedType(skippableRatios.first, skippableRatios.second)
				if (skippableRatio != null) {
					adUnits.add(skippableRatio)
				}
			}
			// Takes Interstitial zones in allZones order until the list holds strategy units. With
			// a strategy of 3 and five interstitial zones, only the first three are kept.
			AdStrategy.WATER_FALL -> for (adUnit in zoneRatioDelivery.allZones) {
				if (adUnit.adType == AdType.Interstitial) {
					adUnits.add(adUnit)
					if (adUnits.size == strategy) {
						break
					}
				}
			}
		}
		if (adUnits.size == 0) {
			adUnits.add(zoneRatioDelivery.skippableZone)
			LibsLog.logThrowable(MonetizeException("adUnits size is 0. -> $adUnits"))
		}
		return adUnits
	}

	// AdMobアダプタ名をネットワーク名に変換
	private fun resolveNetworkName(adapterClassName: String?): String {
		// Three substring checks run before the dotted-path rules, and whichever matches first
		// sets the name.
		val name: String? = when {
			adapterClassName?.contains("adcolony") == true -> "adcolony"
			adapterClassName?.contains("applovin") == true -> "applovin"
			adapterClassName?.contains("unity") == true -> "unityads"
			else -> {
				// For "com.google.ads.mediation.foo.FooAdapter" the segments are com, google, ads,
				// mediation, foo and FooAdapter, so index 4 gives "foo". For "com.bar.Adapter",
				// index 1 gives "bar".
				val segments = adapterClassName?.split(".")
				when {
					adapterClassName?.contains("com.google.ads.mediation.") == true -> {
						when {
							segments != null && segments.size > 4 -> segments[4]
							else -> null
						}
					}

					else -> {
						when {
							segments != null && segments.size > 1 -> segments[1]
							else -> null
						}
					}
				}
			}
		}
		if (isDebug) {
			logAssert("DEBUG only log name:$name <- $adapterClassName")
		}
		// A null class name, or one with too few dot segments, becomes noFillName.
		return name ?: noFillName
	}

	/**
	 * Reasons why an ad operation may fail.
	 */
	private fun getAdErrorReasonOf(adError: AdError?): String {
		// Turns a show-time error code into a label for logs and failure reasons. A null error or
		// an unlisted code gives "N/D".
		return when (adError?.code) {
			0 -> "INTERNAL_ERROR"
			1 -> "AD_REUSED"
			2 -> "NOT_READY"
			3 -> "APP_NOT_FOREGROUND"
			4 -> "MEDIATION_SHOW_ERROR"
			else -> "N/D"
		}
	}

	private fun getLoadErrorReasonOf(adError: LoadAdError?): String {
		// Gives the load-time code table, which differs from the show-time one, for example 1 here
		// means INVALID_REQUEST. Codes 4 to 7 and anything unlisted give "N/D".
		return when (adError?.code) {
			0 -> "INTERNAL_ERROR"
			1 -> "INVALID_REQUEST"
			2 -> "NETWORK_ERROR"
			3 -> "NO_FILL"
			8 -> "APP_ID_MISSING"
			10 -> "REQUEST_ID_MISMATCH"
			9 -> "MEDIATION_NO_FILL"
			else -> "N/D"
		}
	}

	/**
	 * Unlike the interstitial list, this one has no strategy, no cap and no fallback, so it can be
	 * empty. The preload then only logs a warning.
	 */
	private fun loadRewardedInterstitialAdUnits(): List<AdUnit> {
		val adUnits: MutableList<AdUnit> = ArrayList()
		for (adUnit in zoneRatioDelivery.allZones) {
			if (adUnit.adType == AdType.RewardedInterstitial) {
				adUnits.add(adUnit)
			}
		}
		return adUnits
	}

	/**
	 * Returns null for a null id or an id that findZone does not match, and logs then show "null".
	 */
	private fun getAdUnitNameOf(id: String?): String? {
		if (id == null) return null
		val zone = zoneRatioDelivery.findZone(id)
		return zone?.name
	}

	/**
	 * LoadAdError is tested first so that load errors use the load-code table. Every other error,
	 * and null, uses the show-code table.
	 */
	private fun logAdFailureDetails(message: String, adError: AdError?) {
		val errorReason = if (adError is LoadAdError) {
			getLoadErrorReasonOf(adError)
		} else {
			getAdErrorReasonOf(adError)
		}
		val domain = adError?.domain
		val code = adError?.code
		val errorMessage = adError?.message
		val cause = adError?.cause
		logDebug("$message reason:$errorReason {$errorMessage, $domain, $code, $cause}")
	}

	// INTERSTITIAL
	final override fun onLoadAd(
		activity: Activity,
		countDownLatch: CountDownLatch,
		onInterstitialAdLoadFailure: (String) -> Unit
	) {
		// The failure hook receives the test-device message as its reason, and the load latch is
		// not counted down here.
		if (configureTestDevice(activity)) {
			interstitialAdFailedToLoad(
				onInterstitialAdLoadFailure,
				networkName,
				null,
				testDeviceMessage,
				zoneLabel
			)
			LibsLog.logThrowable(MonetizeException(testDeviceMessage))
			return
		}
		// Interstitial Preload
		preLoadReady.set(false)
		// A cached ad counts down the latch right away, and the show then takes the preLoadReady
		// path. Staleness is not checked here.
		if (preLoadedInterstitial != null) {
			// ます、PreLoadの状態からチェック
			preLoadReady.set(true)
			logInfo("loadInterstitialInUi() preLoad count down CDL.")
			countDownLatch.countDown()
			return
		}
		if (isPreLoadInterstitialArmed()) {
			logInfo("preLoad was unsuccessful -> normal scheme")
		}

		// Cleared before the waterfall so a leftover ad from an earlier load cannot be shown if
		// every unit fails.
		interstitialAd = null
		val adUnits = loadInterstitialAdUnits()
		logInfo("loadInterstitialInUi() Interstitial steps: [" + adUnits.size + "] -> adUnits: " + adUnits)
		loadInterstitialAd(activity, countDownLatch, onInterstitialAdLoadFailure, adUnits)
	}

	/**
	 * Load Interstitial Ads In UI thread.
	 *
	 */
	@Synchronized
	private fun loadInterstitialAd(
		activity: Activity,
		countDownLatch: CountDownLatch,
		onInterstitialAdLoadFailure: (String) -> Unit, adUnits: MutableList<AdUnit>
	) {
		// The waterfall step. Each call removes the head of the shared adUnits list and loads it.
		// On failure, the callback calls this method again with what is left, so a list of three
		// units allows up to three loads.
		val startTime = System.nanoTime()
		interstitialAd = null
		// Only onAdLoaded counts down the latch. On the failure path, the failure hook gets the
		// reason of the last unit's error once the list is empty.
		val callback: InterstitialAdLoadCallback =
			object : InterstitialAdLoadCallback() {
				// 広告準備完了時に呼ばれる
				@Synchronized
				override fun onAdLoaded(loadedInterstitialAd: InterstitialAd) {
					// Storing the ad before the latch counts down makes it visible to
					// onShowInterstitialAd once the waiter is released.
					interstitialAd = loadedInterstitialAd

					val ad = interstitialAd
					val network = ad?.responseInfo
						?.mediationAdapterClassName.let { name ->
							resolveNetworkName(name)
						}
					val adUnit = ad?.adUnitId.let { id ->
						getAdUnitNameOf(id)
					}
					val now = System.nanoTime()
					val dur = (now - startTime) / 1000000 // ms
					logInfo("Interstitial onAdLoaded($network/$adUnit) dur: " + dur + "ms will show Interstitial Ads")
					recordLoadTime(now)
					countDownLatch.countDown()
				}

				// 広告準備エラー時に呼ばれる
				@Synchronized
				override fun onAdFailedToLoad(adError: LoadAdError) {
					interstitialAd = null
					logAdFailureDetails("Interstitial onAdFailedToLoad()", adError)
					if (adUnits.isNotEmpty()) {
						logInfo(" '-call loadInterstitial() recursively[" + adUnits.size + "].")
						// 再帰的に取得
						loadInterstitialAd(
							activity,
							countDownLatch,
							onInterstitialAdLoadFailure,
							adUnits
						)
					} else {
						val reason = getLoadErrorReasonOf(adError)
						logInfo(" '-call interstitialAdFailedToLoad() " + reason + " adUnits is empty")
						interstitialAdFailedToLoad(
							onInterstitialAdLoadFailure,
							networkName,
							null,
							reason,
							zoneLabel
						)
					}
				}
			}
		// onLoadAd always passes at least one unit, and the retry path checks for units before
		// recursing, so the else branch runs only if a caller passes an empty list.
		if (adUnits.isNotEmpty()) {
			logInfo("Interstitial loading[" + adUnits.size + "]..." + " -> (" + adUnits[0] + ")")
			// Removing the unit changes the caller's list, which is how the retries move forward
			// through the units.
			val unit = adUnits.removeAt(0)
			try {
				InterstitialAd.load(activity, unit.id, orCreateAdRequest, callback)
			} catch (exception: DeadObjectException) {
				logWarn("InterstitialAd.load caught DeadObjectException to prevent crash")
				interstitialAdFailedToLoad(
					onInterstitialAdLoadFailure,
					networkName,
					unit.name,
					"EXCEPTION",
					zoneLabel
				)
				LibsLog.logThrowable(
					MonetizeException(
						"InterstitialAd.load caught DeadObjectException to prevent crash",
						exception
					)
				)
			}
		} else {
			// Reported with the reason "NOT_SUPPOSED" and no unit name.
			logInfo(" '-call interstitialAdFailedToLoad() adUnits is empty. This is NOT supposed to be called!!")
			interstitialAdFailedToLoad(
				onInterstitialAdLoadFailure,
				networkName,
				null,
				"NOT_SUPPOSED",
				zoneLabel
			)
		}
	}

	final override fun onShowInterstitialAd(
		activity: Activity,
		onInterstitialAdLoadFailure: (String) -> Unit,
		onInterstitialAdPlayFailure: () -> Unit,
	) {
		if (configureTestDevice(activity)) {
			interstitialAdFailedToPlay(
				activity,
				onInterstitialAdLoadFailure,
				onInterstitialAdPlayFailure,
				networkName,
				null,
				testDeviceMessage,
				zoneLabel
			)
			LibsLog.logThrowable(MonetizeException(testDeviceMessage))
			return
		}
		// 先にPreLoad判断
		if (preLoadReady.get()) {
			// PreLoadの状態からチェック
			val preLoaded = preLoadedInterstitial
			// preLoadReady is true but the cache was cleared after onLoadAd flagged it. This is
			// reported as a play failure and does not fall back to interstitialAd.
			if (preLoaded != null) {
				// ここでshowする。
				showPreLoadedInterstitialAd(
					activity,
					onInterstitialAdLoadFailure,
					onInterstitialAdPlayFailure,
					preLoaded
				)
			} else {
				interstitialAdFailedToPlay(
					activity,
					onInterstitialAdLoadFailure,
					onInterstitialAdPlayFailure,
					networkName,
					null,
					"PRE_LOAD_INSTANCE_IS_NULL",
					zoneLabel
				)
				LibsLog.logThrowable(StateException("mPreLoadedInterstitialAd is null -> fall back"))
			}
			return
		}
		// The normal path shows whatever the waterfall loaded. If that is null, the reason is
		// "INSTANCE_IS_NULL".
		val ad = interstitialAd
		if (ad != null) {
			showInterstitialAd(
				activity,
				onInterstitialAdLoadFailure,
				onInterstitialAdPlayFailure,
				ad
			)
		} else {
			interstitialAdFailedToPlay(
				activity,
				onInterstitialAdLoadFailure,
				onInterstitialAdPlayFailure,
				networkName,
				null,
				"INSTANCE_IS_NULL",
				zoneLabel
			)
		}
	}

	/**
	 * Network and unit names are worked out once and captured by every callback below.
	 */
	@Synchronized
	private fun showPreLoadedInterstitialAd(
		activity: Activity,
		onInterstitialAdLoadFailure: (String) -> Unit,
		onInterstitialAdPlayFailure: () -> Unit,
		preLoadInstance: CachedInterstitial
	) {
		val ad = preLoadInstance.interstitialAd
		val network = resolveNetworkName(ad.responseInfo.mediationAdapterClassName)
		val adUnit = getAdUnitNameOf(ad.adUnitId)
		logAssert("showInterstitialWithPreLoad($network/$adUnit)")
		// The callback must be set before show so that dismissal and show failures reach onAdSeen
		// or the failure hook.
		ad.fullScreenContentCallback = object : FullScreenContentCallback() {
			// 広告の消去時に行う
			override fun onAdDismissedFullScreenContent() {
				// A dismissed cached ad is cleared and reported as seen, so preLoadInterstitial
				// has to be called again before the next cached show.
				preLoadedInterstitial = null
				logInfo("Interstitial(w/preLoad) onAdDismissedFullScreenContent($network/$adUnit)")
				onAdSeen(network, AdType.Interstitial)
			}

			override fun onAdFailedToShowFullScreenContent(adError: AdError) {
				preLoadedInterstitial = null
				logAdFailureDetails(
					"Interstitial(w/preLoad) onAdFailedToShowFullScreenContent($network/$adUnit)",
					adError
				)
				val reason = "PRE_LOAD_" + getAdErrorReasonOf(adError)
				interstitialAdFailedToPlayWithUnMute(
					activity,
					onInterstitialAdLoadFailure,
					onInterstitialAdPlayFailure,
					network,
					adUnit,
					reason,
					zoneLabel
				)
				// Sends an extra state report 10 s later on the main dispatcher. This coroutine is
				// not tied to any lifecycle.
				CoroutineScope(Dispatchers.Main).launch {
					delay(10000L)
					LibsLog.logThrowable(
						StateException(
							"mPreLoadedInterstitialAd was called onAdFailedToShowFullScreenContent -> fall back"
						)
					)
				}
			}

			override fun onAdImpression() {
				// 広告が閲覧された時に行う
				logInfo("Interstitial(w/preLoad) onAdImpression($network/$adUnit)")
			}

			override fun onAdShowedFullScreenContent() {
				// 広告が画面いっぱいに表示されたときに行う
				logInfo("Interstitial(w/preLoad) onAdShowedFullScreenContent($network/$adUnit)")
			}
		}
		ad.setImmersiveMode(true)
		muteOnShowAds(network, AdType.Interstitial, adUnit, zoneLabel)
		ad.show(activity)
		// Cleared right after show returns, so the same cached ad cannot be shown twice even
		// before any callback arrives.
		preLoadedInterstitial = null
	}

	/**
	 * Shows an ad from the waterfall. Dismissal clears the outer interstitialAd field, while a
	 * show failure leaves it set.
	 */
	private fun showInterstitialAd(
		activity: Activity,
		onInterstitialAdLoadFailure: (String) -> Unit,
		onInterstitialAdPlayFailure: () -> Unit,
		interstitialAd: InterstitialAd
	) {
		val ad = interstitialAd
		val network = resolveNetworkName(ad.responseInfo.mediationAdapterClassName)
		val adUnit = getAdUnitNameOf(ad.adUnitId)
		logAssert("showInterstitial($network/$adUnit)")
		ad.fullScreenContentCallback = object : FullScreenContentCallback() {
			// 広告の消去時に行う
			override fun onAdDismissedFullScreenContent() {
				// Qualified with the outer class because the parameter interstitialAd hides the
				// field.
				this@AbstractAdMob.interstitialAd = null
				logInfo("Interstitial onAdDismissedFullScreenContent($network/$adUnit)")
				onAdSeen(network, AdType.Interstitial)
			}

			override fun onAdFailedToShowFullScreenContent(adError: AdError) {
				logAdFailureDetails(
					"Interstitial onAdFailedToShowFullScreenContent($network/$adUnit)",
					adError
				)
				val reason = getAdErrorReasonOf(adError)
				interstitialAdFailedToPlayWithUnMute(
					activity,
					onInterstitialAdLoadFailure,
					onInterstitialAdPlayFailure,
					network,
					adUnit,
					reason,
					zoneLabel
				)
			}

			override fun onAdImpression() {
				// 広告が閲覧された時に行う
				logInfo("Interstitial onAdImpression($network/$adUnit)")
			}

			override fun onAdShowedFullScreenContent() {
				// 広告が画面いっぱいに表示されたときに行う
				logInfo("Interstitial onAdShowedFullScreenContent($network/$adUnit)")
			}
		}
		// Each paid event is logged and also reported through logThrowable as a StateException.
		ad.onPaidEventListener =
			OnPaidEventListener { adValue: AdValue ->
				logInfo("Interstitial onPaidEvent($network/$adUnit) " + adValue.valueMicros)
				LibsLog.logThrowable(
					StateException(
						"""interstitial OnPaidEventListener fired. ($network/$adUnit) : $adValue"""
					)
				)
			}
		ad.setImmersiveMode(true)
		muteOnShowAds(network, AdType.Interstitial, adUnit, zoneLabel)
		ad.show(activity)
	}

	// REWARDED
	final override fun onShowRewardAd(
		activity: Activity, onUserEarnedReward: () -> Unit,
		showUserSkippedDialog: (String) -> Unit, showRewardErrorDialog: (String, String) -> Unit
	) {
		// Rewarded ads are loaded and shown in one call. This block builds the unit list the same
		// way as loadInterstitialAdUnits, but from RW_ZSR, the not-skippable zones and Reward
		// zones.
		if (configureTestDevice(activity)) {
			rewardAdFailedToLoad(
				activity,
				onUserEarnedReward,
				showUserSkippedDialog,
				showRewardErrorDialog,
				networkName,
				null,
				testDeviceMessage,
				testDeviceMessage,
				zoneLabel
			)
			LibsLog.logThrowable(MonetizeException(testDeviceMessage))
			return
		}
		rewardedAd = null
		val adUnits: MutableList<AdUnit> = ArrayList()
		val isZsrStrategy = parseRatio(zoneRatioDelivery.getString(rwZsrConfig))
		val strategy = isZsrStrategy ?: 1
		when (AdStrategy.fromCount(strategy)) {
			AdStrategy.SINGLE -> {
				val skippableRatios = zoneRatioDelivery.notSkippableZones
				val adUnit =
					pickWeightedType(skippableRatios.first, skippableRatios.second)
				if (adUnit != null) {
					adUnits.add(adUnit)
				}
			}

			AdStrategy.WATER_FALL -> for (adUnit in zoneRatioDelivery.allZones) {
				if (adUnit.adType == AdType.Reward) {
					adUnits.add(adUnit)
					if (adUnits.size == strategy) {
						break
					}
				}
			}
		}
		// Ensures loadRewardAd starts with at least one unit, so its toast division below never
		// divides by zero on this path.
		if (adUnits.size == 0) {
			adUnits.add(zoneRatioDelivery.notSkippableZone)
			LibsLog.logThrowable(MonetizeException("adUnits size is 0. -> $adUnits"))
		}
		logInfo("loadReward() Reward steps: [$strategy] -> adUnits: $adUnits")
		// No latch is used. The load callback shows the ad itself through showLoadedRewardAd.
		loadRewardAd(
			activity,
			onUserEarnedReward,
			showUserSkippedDialog,
			showRewardErrorDialog,
			adUnits
		)
	}

	/**
	 * Works like the interstitial waterfall but shows on success instead of counting down a latch.
	 * It is called again after each failure until adUnits runs out.
	 */
	@Synchronized
	private fun loadRewardAd(
		activity: Activity,
		onUserEarnedReward: () -> Unit,
		showUserSkippedDialog: (String) -> Unit,
		showRewardErrorDialog: (String, String) -> Unit, adUnits: MutableList<AdUnit>,
	) {
		val startTime = System.nanoTime()
		rewardedAd = null
		if (adTag == "Prime") {
			// The divisor is the number of units still left, so the value rises on each retry.
			// With three units the toasts show 33, then 50, then 100.
			val counter = (1.0f / adUnits.size * 100).toInt()
			val loading = adsConfig.loadingString(activity)
			Toasts.showShort(activity, loading + counter)
		}
		val callback: RewardedAdLoadCallback =
			object : RewardedAdLoadCallback() {
				// Locks the callback object, not this instance, so it does not guard rewardedAd
				// against the outer synchronized methods.
				@Synchronized
				override fun onAdLoaded(loadedRewardedAd: RewardedAd) {
					rewardedAd = loadedRewardedAd
					val ad = rewardedAd
					val network = resolveNetworkName(
						ad?.responseInfo?.mediationAdapterClassName
					)
					val adUnit = getAdUnitNameOf(ad?.adUnitId)
					val now = System.nanoTime()
					val dur = (now - startTime) / 1000000
					logInfo("Reward onAdLoaded($network/$adUnit) dur: " + dur + "ms will show Reward Ads")
					recordShowTime(now)
					showLoadedRewardAd(activity, onUserEarnedReward, showUserSkippedDialog, showRewardErrorDialog)
				}

				@Synchronized
				override fun onAdFailedToLoad(adError: LoadAdError) {
					// 保持していたインスタンスを無効化
					rewardedAd = null
					logAdFailureDetails("Reward onAdFailedToLoad()", adError)
					// Retries the next unit with the same callbacks. Only after the last failure
					// is the error reported, as "Ads failed to load." plus the reason.
					if (adUnits.isNotEmpty()) {
						logInfo(" '-call loadReward() recursively[" + adUnits.size + "].")
						// 再帰的に取得
						loadRewardAd(
							activity,
							onUserEarnedReward,
							showUserSkippedDialog,
							showRewardErrorDialog,
							adUnits
						)
					} else {
						val reason = getLoadErrorReasonOf(adError)
						logInfo(" '-call onRewardLoadFailure() " + reason + " adUnits is empty")
						val message = "Ads failed to load. " + reason
						rewardAdFailedToLoad(
							activity,
							onUserEarnedReward,
							showUserSkippedDialog,
							showRewardErrorDialog,
							networkName,
							null,
							message,
							reason,
							zoneLabel
						)
					}
				}
			}
		if (adUnits.isNotEmpty()) {
			logInfo("Reward loading[" + adUnits.size + "]..." + " -> (" + adUnits[0] + ")")
			// Removing the head from the shared list moves the waterfall forward for the next
			// recursive call.
			val unit = adUnits.removeAt(0)
			try {
				RewardedAd.load(activity, unit.id, orCreateAdRequest, callback)
			} catch (exception: DeadObjectException) {
				logWarn("RewardedAd.load caught DeadObjectException to prevent crash")
				rewardAdFailedToLoad(
					activity,
					onUserEarnedReward,
					showUserSkippedDialog,
					showRewardErrorDialog,
					networkName,
					unit.name,
					"RewardedAd.load caught DeadObjectException to prevent crash",
					"EXCEPTION",
					zoneLabel
				)
				LibsLog.logThrowable(
					MonetizeException(
						"RewardedAd.load caught DeadObjectException to prevent crash",
						exception
					)
				)
			}
		} else {
			logInfo(" '-call onRewardLoadFailure() adUnits is empty. This is NOT supposed to be called!!")
			rewardAdFailedToLoad(
				activity,
				onUserEarnedReward,
				showUserSkippedDialog,
				showRewardErrorDialog,
				networkName,
				null,
				"adUnits is empty",
				"NOT_SUPPOSED",
				zoneLabel
			)
		}
	}

	/**
	 * Called from the load callback. The ad is shown only while the inherited resumed flag is
	 * true; otherwise the loaded ad is discarded and reported as "ACTIVITY_BACKGROUND".
	 */
	@Synchronized
	private fun showLoadedRewardAd(
		activity: Activity,
		onUserEarnedReward: () -> Unit,
		showUserSkippedDialog: (String) -> Unit,
		showRewardErrorDialog: (String, String) -> Unit
	) {
		val ad = rewardedAd
		if (ad != null) {
			val network = resolveNetworkName(
				ad.responseInfo.mediationAdapterClassName
			)
			val adUnit = getAdUnitNameOf(ad.adUnitId)
			if (resumed.get()) {
				val finalNetwork = network
				val finalAdUnit = adUnit
				logAssert("showReward($finalNetwork/$finalAdUnit)")
				// Set only by the reward listener passed to show. On dismissal it separates a
				// finished reward, which goes to onAdSeen, from a skipped one, which shows the
				// skip dialog.
				val rewardSet = AtomicBoolean(false)
				ad.fullScreenContentCallback =
					object : FullScreenContentCallback() {
						override fun onAdFailedToShowFullScreenContent(adError: AdError) {
							logAdFailureDetails(
								"Reward onAdFailedToShowFullScreenContent($finalNetwork/$finalAdUnit)",
								adError
							)
							val reason = getAdErrorReasonOf(adError)
							val message = reason + " (" + finalNetwork + "/" + finalAdUnit + ")"
							rewardAdFailedToLoadWithUnMute(
								activity, onUserEarnedReward, showUserSkippedDialog,
								showRewardErrorDialog, finalNetwork, finalAdUnit, message, reason, zoneLabel
							)
						}

						override fun onAdDismissedFullScreenContent() {
							// Set the ad reference to null so you don't show the ad a second time.

							rewardedAd = null
							logInfo("Reward onAdDismissedFullScreenContent($finalNetwork/$finalAdUnit)")
							if (rewardSet.get()) {
								// reset (restart scheduler)
								onAdSeen(finalNetwork, AdType.Reward)
							} else {
								// reward was skipped. do not restart scheduler
								showUserSkippedRewardAdDialog(
									showUserSkippedDialog,
									finalNetwork,
									finalAdUnit,
									zoneLabel
								)
							}
						}

						override fun onAdImpression() {
							logInfo("Reward onAdImpression($finalNetwork/$finalAdUnit)")
						}

						override fun onAdShowedFullScreenContent() {
							logInfo("Reward onAdShowedFullScreenContent($finalNetwork/$finalAdUnit)")
						}
					}
				ad.onPaidEventListener =
					OnPaidEventListener { adValue: AdValue ->
						logInfo("Reward onPaidEvent($finalNetwork/$finalAdUnit) " + adValue.valueMicros)
					}
				ad.setImmersiveMode(true)
				muteOnShowAds(network, AdType.Reward, adUnit, zoneLabel)
				// onUserEarnedReward runs inside the SDK reward callback, before dismissal, so
				// rewardSet is already true when onAdDismissedFullScreenContent checks it.
				ad.show(activity) { _ ->
					rewardSet.set(true)
					// 報酬を通知する
					onUserEarnedReward()
				}
			} else {
				// The activity is no longer resumed; give up showing.
				rewardedAd = null
				val message = "Ads failed to load. maybe user left the activity."
				logInfo(message)
				rewardAdFailedToLoad(
					activity,
					onUserEarnedReward,
					showUserSkippedDialog,
					showRewardErrorDialog,
					network,
					adUnit,
					message,
					"ACTIVITY_BACKGROUND",
					zoneLabel
				)
			}
		} else {
			val message = "rewardedAd instance is null."
			logInfo(message)
			rewardAdFailedToLoad(
				activity,
				onUserEarnedReward,
				showUserSkippedDialog,
				showRewardErrorDialog,
				networkName,
				null,
				message,
				"INSTANCE_IS_NULL",
				zoneLabel
			)
		}
	}

	/**
	 * Never loads an ad. Without a cached instance it reports "SHOW_FAILURE" straight away, and
	 * the cache's age is not checked here.
	 */
	@Synchronized
	override fun onRewardedInterstitialPlay(
		activity: Activity, onUserEarnedReward: () -> Unit,
		showUserSkippedDialog: (String) -> Unit, showRewardErrorDialog: (String, String) -> Unit
	) {
		// Read once, so the code below works on a local reference even though the field is cleared
		// after show.
		val rewardedInterstitialAd =
			if (preLoadedRewardedInterstitial != null) preLoadedRewardedInterstitial!!.rewardedInterstitialAd else null
		if (rewardedInterstitialAd == null) {
			rewardedInterstitialAdFailedToPlay(
				activity,
				onUserEarnedReward,
				showUserSkippedDialog,
				showRewardErrorDialog,
				networkName,
				null,
				"instance is Null",
				"SHOW_FAILURE",
				zoneLabel
			)
			return
		}
		val network = resolveNetworkName(rewardedInterstitialAd.responseInfo.mediationAdapterClassName)
		val adUnit = getAdUnitNameOf(rewardedInterstitialAd.adUnitId)
		logAssert("showRewardedInterstitial($network/$adUnit)")
		val rewardSet = AtomicBoolean(false)
		// A show failure clears the cache and schedules the same 10-second delayed report used for
		// cached interstitials.
		rewardedInterstitialAd.fullScreenContentCallback = object : FullScreenContentCallback() {
			override fun onAdFailedToShowFullScreenContent(adError: AdError) {
				preLoadedRewardedInterstitial = null

				logAdFailureDetails(
					"RewardedInterstitial onAdFailedToShowFullScreenContent($network/$adUnit)",
					adError
				)
				val reason = getAdErrorReasonOf(adError)
				rewardedInterstitialAdFailedToPlayWithUnMute(
					activity,
					onUserEarnedReward,
					showUserSkippedDialog,
					showRewardErrorDialog,
					network,
					adUnit,
					"onAdFailedToShowFullScreenContent $reason",
					reason,
					zoneLabel
				)
				CoroutineScope(Dispatchers.Main).launch {
					delay(10000L)
					LibsLog.logThrowable(
						StateException(
							"mPreLoadedRewardedInterstitialAd was called onAdFailedToShowFullScreenContent -> fall back"
						)
					)
				}
			}

			override fun onAdDismissedFullScreenContent() {
				// Set the ad reference to null so you don't show the ad a second time.
				preLoadedRewardedInterstitial = null
				logInfo("RewardedInterstitial onAdDismissedFullScreenContent($network/$adUnit)")
				if (rewardSet.get()) {
					// reset (restart scheduler)
					onAdSeen(network, AdType.RewardedInterstitial)
				} else {
					// reward was skipped. do not restart scheduler
					userSkippedRewardedInterstitialAd(
						showUserSkippedDialog,
						network,
						adUnit,
						zoneLabel
					)
				}
			}

			override fun onAdImpression() {
				logInfo("RewardedInterstitial onAdImpression($network/$adUnit)")
			}

			override fun onAdShowedFullScreenContent() {
				logInfo("RewardedInterstitial onAdShowedFullScreenContent($network/$adUnit)")
			}
		}
		rewardedInterstitialAd.setImmersiveMode(true)
		muteOnShowAds(network, AdType.RewardedInterstitial, adUnit, zoneLabel)
		// The reward listener sets rewardSet before onUserEarnedReward runs, which the dismissal
		// callback relies on.
		rewardedInterstitialAd.show(activity) { _ ->
			rewardSet.set(true)
			// Notify user rewarded.
			onUserEarnedReward()
		}
		// Cleared right after show so the same cached ad is never shown twice;
		// preLoadRewardedInterstitial must run again before the next play.
		preLoadedRewardedInterstitial = null

	}

	/**
	 * These four helpers tag every message with controllerName and differ only in log priority.
	 */
	protected fun logInfo(message: String) {
		LibsLog.log(LogPriority.INFO, controllerName, message)
	}

	protected fun logWarn(message: String) {
		LibsLog.log(LogPriority.WARN, controllerName, message)
	}

	protected fun logDebug(message: String) {
		LibsLog.log(LogPriority.DEBUG, controllerName, message)
	}

	protected fun logAssert(message: String) {
		LibsLog.log(LogPriority.ASSERT, controllerName, message)
	}

	/**
	 * Pairs a preloaded interstitial with its wall-clock load time for the 55-minute check.
	 */
	private class CachedInterstitial(
		val loadedAtMillis: Long,
		val interstitialAd: InterstitialAd
	)

	/**
	 * Plays the same role for rewarded interstitials, and is used by
	 * isPreLoadRewardedInterstitialValid.
	 */
	private class CachedRewardedInterstitial(
		val loadedAtMillis: Long,
		val rewardedInterstitialAd: RewardedInterstitialAd
	)

	companion object {
		/**
		 * The default of 360 also sets the lower bound in preLoadIntervalMillis, so a delivered
		 * value can only make the interval longer.
		 */
		private val cexConfig = ConfigKey(
			"CEX",
			360L // 6hours
		)
		/**
		 * The strings are read through parseRatio. Its result, or 1 when it returns null, selects
		 * the strategy and the waterfall cap.
		 */
		private val isZsrConfig = ConfigKey(
			"IS_ZSR",
			"1:1,"
		)
		private val rwZsrConfig = ConfigKey(
			"RW_ZSR",
			"1:1,"
		)
		/**
		 * With a default of 0.0 for both ratios, rewarded-interstitial and interstitial preloading
		 * stay unarmed unless a positive ratio is delivered.
		 */
		private val risRatioConfig = ConfigKey(
			"RIS_RATIO",
			0.0f
		)
		private val preLoadRatioConfig = ConfigKey(
			"PLI_RATIO",
			0.0f
		)
	}
}
