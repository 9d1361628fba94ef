/*
 * Drives the Unity Ads SDK for interstitial and rewarded ads on top of AdNetworkBase. It
 * initializes the SDK once on an IO coroutine and commits GDPR consent through SDK metadata.
 * Before each load it builds a zone list from the ZoneRatioDelivery provider: either one weighted
 * pick or a waterfall of zones of the matching ad type, capped by a count read from config. The
 * load methods take zones from the head of that list. On failure each load listener calls back
 * into the same method with the shortened list, so zones are tried in order until one loads or the
 * list runs out. Interstitials count down the caller's latch and store their placement for a later
 * show call, while rewarded ads are shown as soon as their load succeeds.
 */
package ads2

import android.app.Activity
import android.content.Context
import com.talderix.MonetizeException
import com.google.ads.consent.ConsentStatus
import com.unity3d.ads.IUnityAdsInitializationListener
import com.unity3d.ads.IUnityAdsLoadListener
import com.unity3d.ads.IUnityAdsShowListener
import com.unity3d.ads.UnityAds
import com.unity3d.ads.metadata.MetaData
import appconfig.ConfigKey
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.toast.Toasts
import app.deviceinfo.DeviceUtils as DeviceInfo
import logging.LibsLog as AdsLogger
import app.log.LogPriority
import ads.AdStrategy
import ads.AdType
import ads.AdUnit
import ads.ZoneRatioDelivery
import ads.AdsConfig
import ads.RewardAdHandler
import ads.RewardCallbacks

class UnityAdsNetwork(
	activity: Activity,
	adsCfg: AdsConfig,
	adsMuteController: RewardCallbacks,
	adsControllerCallable: RewardAdHandler,
) : AdNetworkBase("unityads", adsMuteController, adsControllerCallable, adsCfg.isTestMode) {
	/**
	 * Config keys for the interstitial and rewarded zone counts; the second argument is the
	 * default string handed to ConfigKey.
	 */
	companion object {
		private val isZsrKey = ConfigKey("IS_ZSR", "3:1,")
		private val rwZsrKey = ConfigKey("RW_ZSR", "3:1,")
	}

	private val config: AdsConfig = adsCfg
	/**
	 * Source of the zone lists and of the count strings read in onLoadAd and onShowRewardAd;
	 * onContextReady asks it to fetch.
	 */
	private val zoneProvider: ZoneRatioDelivery = UnityAdsNetwork2.obtain(activity, adsCfg)

	/**
	 * Initialization runs on an IO coroutine so the SDK call does not block the constructing
	 * thread; when the SDK reports it is already initialized, this only logs a warning and
	 * returns.
	 */
	init {
		CoroutineScope(Dispatchers.IO).launch {
			val isAlreadyInit = UnityAds.isInitialized()
			if (isAlreadyInit) {
				logWarn("class init, but already isInitialized: $isAlreadyInit")
				return@launch
			}
			val start = System.nanoTime()
			val initListener = InitListener()
			UnityAds.setDebugMode(debug)
			UnityAds.initialize(activity.applicationContext, config.unityAds.gameId, debug, initListener)
			// Nanoseconds are turned into milliseconds by integer division: 6_200_000_000 ns gives
			// 6200 ms, which is over the 5000 ms limit and is reported as a throwable, while
			// 4_999_999_999 ns gives 4999 and is only logged.
			val diff = System.nanoTime() - start
			val init = diff / 1000000
			logInfo("init ${init}ms setDebugMode: ${debug} ${DeviceInfo.debugInfo()}")
			if (init > 5000) {
				AdsLogger.logThrowable(Exception("UnityAds may cause ANR. init:${init}ms"))
			}
		}
	}

	override fun onLoadAd(
		activity: Activity,
		countDownLatch: CountDownLatch,
		onInterstitialAdLoadFailure: (errorMessage: String) -> Unit,
	) {
		val zones = mutableListOf<AdUnit>()
		// Number of zones to try, falling back to 1 when parseRatio returns null;
		// AdStrategy.fromCount decides whether that number means a single weighted pick or a
		// waterfall.
		val zsr = parseRatio(zoneProvider.getString(isZsrKey)) ?: 1
		when (AdStrategy.fromCount(zsr)) {
			// 単一ratio型
			AdStrategy.SINGLE -> {
				// 単話広告を取得、Interstitial/Rewardで違う広告idを割り当てる
				val ratios = zoneProvider.skippableZones
				// pickWeightedType gets both halves of the pair and may return null, in which case
				// no zone is added and the empty-list fallback below applies.
				val placement = pickWeightedType(ratios.first, ratios.second)
				placement?.let { zones.add(it) }
			}

			// 優先順位型
			AdStrategy.WATER_FALL -> {
				// フォールバック広告配信
				for (zone in zoneProvider.allZones) {
					// Only interstitial zones are kept, in the provider's order, and the loop
					// stops once zsr of them are collected; with zsr 3 and five interstitial zones
					// the first three are tried, and with only two zones both are taken.
					if (zone.adType == AdType.Interstitial) {
						zones.add(zone)
						if (zones.size == zsr) {
							break
						}
					}
				}
			}

			else -> {}
		}
		// An empty list can come from a null pick, from finding no matching zones or from any
		// other strategy. It is replaced by the provider's single skippable zone and reported, so
		// the load chain always starts with at least one entry.
		if (zones.size == 0) {
			zones.add(zoneProvider.skippableZone)
			AdsLogger.logThrowable(MonetizeException("zones size is 0. -> $zones"))
		}

		logInfo("loadInterstitialInUi() Interstitial steps: $zsr -> zones: $zones")
		// The list stays mutable because loadInterstitialAd removes an entry from it for each zone
		// tried.
		loadInterstitialAd(activity, countDownLatch, onInterstitialAdLoadFailure, zones)
	}

	override fun onConsentUpdated(activity: Activity, isSubjectToGdpr: Boolean, consentStatus: ConsentStatus) {
		// Only PERSONALIZED counts as consent; every other status sends false.
		val consented = when (consentStatus) {
			ConsentStatus.PERSONALIZED -> true
			else -> false
		}
		val metaData = MetaData(activity)
		metaData.set("gdpr.consent", consented)
		// The commit runs on an IO coroutine, off the caller's thread.
		CoroutineScope(Dispatchers.IO).launch {
			metaData.commit()
		}
	}

	override fun onContextReady(context: Context) {
		// Debug builds pass 0 to fetch; otherwise 12 * 60 * 60 = 43200 is passed.
		val mills = if (debug) 0L else 12 * 60 * 60L
		zoneProvider.fetch(context, mills)
	}

	override fun onShowInterstitialAd(
		activity: Activity,
		onInterstitialAdLoadFailure: (String) -> Unit,
		onInterstitialAdPlayFailure: () -> Unit,
	) {
		// Shows whichever placement the last interstitial load chain stored; if that chain failed
		// or never ran, the value is null and showInterstitialAd reports NOT_PREPARED.
		showInterstitialAd(activity, onInterstitialAdLoadFailure, onInterstitialAdPlayFailure, loadedPlacementId)
	}

	override fun onShowRewardAd(
		activity: Activity,
		onUserEarnedReward: () -> Unit,
		showUserSkippedDialog: (String) -> Unit,
		showRewardErrorDialog: (String, String) -> Unit,
	) {
		val rewards = mutableListOf<AdUnit>()
		// Uses the same selection as onLoadAd, but with the rewarded count key, non-skippable
		// zones and Reward-type zones, and with the single non-skippable zone as the fallback.
		val zsr = parseRatio(zoneProvider.getString(rwZsrKey)) ?: 1
		when (AdStrategy.fromCount(zsr)) {
			// 単一ratio型
			AdStrategy.SINGLE -> {
				// 単話広告を取得、Interstitial/Rewardで違う広告idを割り当てる
				val ratios = zoneProvider.notSkippableZones
				val placement = pickWeightedType(ratios.first, ratios.second)
				placement?.let { rewards.add(it) }
			}

			// 優先順位型
			AdStrategy.WATER_FALL -> {
				// フォールバック広告配信
				for (zone in zoneProvider.allZones) {
					if (zone.adType == AdType.Reward) {
						rewards.add(zone)
						if (rewards.size == zsr) {
							break
						}
					}
				}
			}

			else -> {}
		}

		if (rewards.size == 0) {
			rewards.add(zoneProvider.notSkippableZone)
			AdsLogger.logThrowable(MonetizeException("placement size is 0. -> $rewards"))
		}

		logInfo("loadReward() Reward steps: $zsr -> placement: $rewards")
		// The callbacks are passed by position, so onUserEarnedReward becomes onLoaded,
		// showUserSkippedDialog becomes onFailure and showRewardErrorDialog becomes onSkipped in
		// loadRewardAd and its listeners.
		loadRewardAd(activity, onUserEarnedReward, showUserSkippedDialog, showRewardErrorDialog, rewards)
	}

	// Placement id of the last successfully loaded interstitial
	private var loadedPlacementId: String? = null

	// --------- InitializationListener
	private inner class InitListener : IUnityAdsInitializationListener {
		/**
		 * Both outcomes are only logged; nothing else in this class waits on them.
		 */
		override fun onInitializationComplete() {
			logInfo("onInitializationComplete ver:${UnityAds.getVersion()}")
		}

		override fun onInitializationFailed(
			unityAdsInitializationError: UnityAds.UnityAdsInitializationError?,
			s: String?,
		) {
			logInfo("onInitializationFailed $unityAdsInitializationError, $s")
		}
	}

	// --------- Reward

	@Synchronized
	private fun loadRewardAd(
		activity: Activity,
		onLoaded: (() -> Unit),
		onFailure: ((String) -> Unit),
		onSkipped: ((String, String) -> Unit),
		list: MutableList<AdUnit>,
	) {
		// For the "Prime" tag a toast shows the loading string followed by 100 divided by the
		// remaining zone count, truncated. Three zones give 33, then 50 and 100 as failed attempts
		// shrink the list.
		if (adTag == "Prime") {
			val percentage = (1.toFloat() / list.size.toFloat() * 100).toInt()
			Toasts.showShort(activity, "${config.loadingString(activity)}$percentage")
		}
		if (list.isNotEmpty()) {
			val log = "Reward loading[${list.size}]..."
			// Removing the head changes the list that the listener also holds, so a failed load
			// resumes with the next zone.
			val zoneData = list.removeAt(0)
			logInfo("$log -> ($zoneData)")
			val placement = zoneData.id

			val start = System.nanoTime()
			val loadListener = RewardLoadListener(
				start,
				this,
				placement,
				activity,
				onLoaded,
				onFailure,
				onSkipped,
				list
			)
			UnityAds.load(placement, loadListener)
		} else {
			// Reached only when called with an empty list. Both callers pass a non-empty one, so
			// this path reports a failure with a null placement instead of loading.
			logInfo("call onRewardLoadFailure() (placement size is ${list.size}) This is NOT supposed to be called!!")
			rewardAdFailedToLoad(
				activity,
				onLoaded,
				onFailure,
				onSkipped,
				placementName,
				null,
				"placement is empty",
				"NOT_SUPPOSED"
			)
		}
	}

	/**
	 * Carries everything needed to either show the loaded ad or retry with the next zone, because
	 * the SDK hands the listener only the placement, error and message.
	 */
	private inner class RewardLoadListener(
		private val start: Long,
		private val unityAdsNetwork: UnityAdsNetwork,
		private val placement: String,
		private val activity: Activity,
		private val onLoaded: (() -> Unit),
		private val onFailure: ((String) -> Unit),
		private val onSkipped: ((String, String) -> Unit),
		private val list: MutableList<AdUnit>,
	) : IUnityAdsLoadListener {
		/**
		 * On success the rewarded ad is shown at once, after the end timestamp is passed to
		 * recordShowTime.
		 */
		override fun onUnityAdsAdLoaded(placementId: String) {
			val diff = System.nanoTime()
			val load = ((diff - start) / 1000000)
			logInfo("reward onUnityAdsAdLoaded dur: ${load}ms play [$placement]")
			unityAdsNetwork.recordShowTime(diff)
			unityAdsNetwork.showRewardAdInternal(activity, onLoaded, onFailure, onSkipped, placement)
		}

		/**
		 * While zones remain, this retries by re-entering loadRewardAd with the same shortened
		 * list. Only after the last zone fails does it report that placement, the message and the
		 * error.
		 */
		override fun onUnityAdsFailedToLoad(
			placementId: String,
			error: UnityAds.UnityAdsLoadError,
			message: String,
		) {
			val diff = System.nanoTime() - start
			val load = (diff / 1000000)
			if (list.isNotEmpty()) {
				logInfo(" '-onUnityAdsFailedToLoad:${load}ms [$error] $message -> call showReward() recursively[${list.size}].")
				unityAdsNetwork.loadRewardAd(
					activity,
					onLoaded,
					onFailure,
					onSkipped,
					list
				)
			} else {
				logInfo(" '-onUnityAdsFailedToLoad:${load}ms [$error] $message -> call onRewardLoadFailure() placement is empty")
				rewardAdFailedToLoad(
					activity,
					onLoaded,
					onFailure,
					onSkipped,
					placementName,
					placement,
					message,
					error.toString()
				)
			}
		}
	}

	/**
	 * Calls muteOnShowAds before showing. The failure paths below use the WithUnMute variant,
	 * while the completed and skipped paths do not.
	 */
	@Synchronized
	private fun showRewardAdInternal(
		activity: Activity,
		onLoaded: (() -> Unit),
		onFailure: ((String) -> Unit),
		onSkipped: ((String, String) -> Unit),
		placementId: String,
	) {
		logInfo("reward showRewarded [$placementId]")
		muteOnShowAds(placementName, AdType.Reward, placementId)
		UnityAds.show(
			activity,
			placementId,
			object : IUnityAdsShowListener {
				override fun onUnityAdsShowFailure(
					shownPlacementId: String?,
					error: UnityAds.UnityAdsShowError?,
					message: String?,
				) {
					logInfo("reward onUnityAdsShowFailure at [$placementId => $shownPlacementId] with error: $error , $message")
					rewardAdFailedToLoadWithUnMute(
						activity,
						onLoaded,
						onFailure,
						onSkipped,
						placementName,
						shownPlacementId,
						"$error $message",
						error?.name ?: "SHOW_FAILURE"
					)
				}

				override fun onUnityAdsShowStart(shownPlacementId: String?) {
					logInfo("reward onUnityAdsShowStart [$placementId => $shownPlacementId]")
				}

				override fun onUnityAdsShowClick(shownPlacementId: String?) {
					logInfo("reward onUnityAdsShowClick [$placementId => $shownPlacementId]")
				}

				override fun onUnityAdsShowComplete(
					shownPlacementId: String?,
					state: UnityAds.UnityAdsShowCompletionState?,
				) {
					logInfo("reward onUnityAdsFinish at [$placementId => $shownPlacementId] state: $state")
					// COMPLETED grants the reward through onLoaded and records the view. SKIPPED
					// goes to the skip dialog with onFailure. A null or any other state is
					// reported as a NOT_SUPPOSED failure.
					when (state) {
						UnityAds.UnityAdsShowCompletionState.COMPLETED -> {
							onLoaded.invoke()
							onAdSeen(placementName, AdType.Reward)
						}

						UnityAds.UnityAdsShowCompletionState.SKIPPED -> {
							showUserSkippedRewardAdDialog(onFailure, placementName, shownPlacementId)
						}

						else -> {
							rewardAdFailedToLoadWithUnMute(
								activity,
								onLoaded,
								onFailure,
								onSkipped,
								placementName,
								shownPlacementId,
								"NOT_SUPPOSED",
								"NOT_SUPPOSED"
							)
						}
					}
				}
			})
	}

	// --------- Interstitial

	@Synchronized
	private fun loadInterstitialAd(
		activity: Activity,
		latch: CountDownLatch,
		onFailure: (String) -> Unit,
		list: MutableList<AdUnit>,
	) {
		// Clearing first means that if every zone in the chain fails, no placement is left, so a
		// later show cannot reuse an old one.
		this.loadedPlacementId = null
		if (list.isNotEmpty()) {
			val log = "Interstitial loading[${list.size}]..."
			val zoneData = list.removeAt(0)
			logInfo("$log -> ($zoneData)")
			val placement = zoneData.id

			val start = System.nanoTime()
			val adListener = InterstitialLoadListener(
				start,
				this,
				placement,
				latch,
				list,
				activity,
				onFailure
			)
			UnityAds.load(placement, adListener)
		} else {
			logInfo("call interstitialAdFailedToLoad() (placement size is ${list.size}) This is NOT supposed to be called!!")
			interstitialAdFailedToLoad(
				onFailure,
				placementName,
				null,
				"NOT_SUPPOSED"
			)
		}
	}

	private inner class InterstitialLoadListener(
		private val start: Long,
		private val unityAdsNetwork: UnityAdsNetwork,
		private val placement: String,
		private val latch: CountDownLatch,
		private val list: MutableList<AdUnit>,
		private val activity: Activity,
		private val onFailure: (String) -> Unit,
	) : IUnityAdsLoadListener {
		/**
		 * Stores the placement this listener was built for, not the SDK's placementId argument,
		 * then counts down the latch so a waiting caller can go on.
		 */
		override fun onUnityAdsAdLoaded(placementId: String) {
			val diff = System.nanoTime()
			val load = (diff - start) / 1000000
			unityAdsNetwork.loadedPlacementId = placement
			logInfo("interstitial onUnityAdsAdLoaded dur: ${load}ms countDown [${unityAdsNetwork.loadedPlacementId}]")
			unityAdsNetwork.recordLoadTime(diff)
			latch.countDown()
		}

		/**
		 * Moves on to the next zone with the same latch. When the list is used up, this listener
		 * does not count the latch down and passes the failure to interstitialAdFailedToLoad.
		 */
		override fun onUnityAdsFailedToLoad(
			placementId: String,
			error: UnityAds.UnityAdsLoadError,
			message: String,
		) {
			val diff = System.nanoTime() - start
			val load = (diff / 1000000)
			if (list.isNotEmpty()) {
				logInfo(" '-onUnityAdsFailedToLoad:${load}ms [$error] $message -> call loadInterstitial() recursively[${list.size}].")
				unityAdsNetwork.loadInterstitialAd(
					activity,
					latch,
					onFailure,
					list
				)
			} else {
				logInfo(" '-onUnityAdsFailedToLoad:${load}ms [$error] $message -> call interstitialAdFailedToLoad() (pre canPrepare() was called)")
				interstitialAdFailedToLoad(
					onFailure,
					placementName,
					placement,
					error.toString()
				)
			}
		}
	}

	/**
	 * Synchronized like the load methods, so calls to it and to them are serialized on this
	 * instance.
	 */
	@Synchronized
	private fun showInterstitialAd(
		activity: Activity,
		onFailure: (String) -> Unit,
		onPlayFailure: () -> Unit,
		placementId: String?,
	) {
		if (placementId != null) {
			logInfo("interstitial showInterstitial [$placementId]")
			muteOnShowAds(placementName, AdType.Interstitial, placementId)
			UnityAds.show(
				activity,
				placementId,
				object : IUnityAdsShowListener {
					override fun onUnityAdsShowFailure(
						shownPlacementId: String?,
						error: UnityAds.UnityAdsShowError?,
						message: String?,
					) {
						logError("interstitial onUnityAdsShowFailure at [$placementId => $shownPlacementId] with error: $error , $message")
						interstitialAdFailedToPlayWithUnMute(
							activity,
							onFailure,
							onPlayFailure,
							placementName,
							placementId,
							error?.name ?: "SHOW_FAILURE"
						)
					}

					override fun onUnityAdsShowStart(shownPlacementId: String?) {
						logInfo("interstitial onUnityAdsStart [$placementId => $shownPlacementId]")
					}

					override fun onUnityAdsShowClick(shownPlacementId: String?) {
						logInfo("interstitial onUnityAdsShowClick [$placementId => $shownPlacementId]")
					}

					// Records the view for any completion state, whether the ad was completed or
					// skipped.
					override fun onUnityAdsShowComplete(
						shownPlacementId: String?,
						state: UnityAds.UnityAdsShowCompletionState?,
					) {
						logInfo("interstitial onUnityAdsFinish at [$placementId => $shownPlacementId] state: $state")
						onAdSeen(placementName, AdType.Interstitial)
					}
				}
			)
		} else {
			// With a null placement the SDK is never called and NOT_PREPARED is reported through
			// the variant without unmute, since muteOnShowAds was not called on this path.
			logInfo("interstitial play failure [$placementId]")
			interstitialAdFailedToPlay(
				activity,
				onFailure,
				onPlayFailure,
				placementName,
				placementId,
				"NOT_PREPARED"
			)
		}
	}

	/**
	 * The three logging helpers share the "UnityAds" tag and differ only in priority.
	 */
	private fun logInfo(message: String) {
		AdsLogger.log(LogPriority.INFO, "UnityAds", message)
	}

	private fun logError(message: String) {
		AdsLogger.log(LogPriority.ERROR, "UnityAds", message)
	}

	private fun logWarn(message: String) {
		AdsLogger.log(LogPriority.WARN, "UnityAds", message)
	}

}
