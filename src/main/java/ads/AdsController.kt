/*
 * Picks one ad network for each interstitial or rewarded request by weighted remote ratios, and
 * moves on to untried networks as they fail. It limits interstitials by a minimum interval and
 * limits rewarded-interstitial offers by counters kept in preferences. A request object records
 * the networks tried so far. A network's fallback call is recognised because it passes back the
 * very lambda the request handed out, compared by identity. Networks exist only after onCreate, so
 * earlier lifecycle calls reach none of them; onCreate then replays the stored consent and the
 * resumed activity.
 */
package ads

import android.app.Activity
import android.content.Context
import ads2.AdMobAltMediation
import ads2.AdMobNetwork
import ads2.AdMobPrimeMediation
import ads2.AdNetworkBase
import ads2.AppLovinAdNetwork
import ads2.MaioAdNetwork
import ads2.TapjoyAdNetwork
import ads2.UnityAdsNetwork
import app.deviceinfo.AppUtils
import app.deviceinfo.DeviceUtils
import app.log.LogPriority
import com.google.ads.consent.ConsentStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import logging.LibsLog
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Runs the ad networks that the ad config lists. The activity creates it, forwards its lifecycle
 * (onCreate builds the networks on the UI thread) and sets the consent status once known.
 *
 * A request picks its network by the remote ratios: IS1 for an interstitial, RW1 for a rewarded
 * ad. When that network fails it calls back here with the callbacks it was given, and the next
 * network is picked among the untried ones by IS2 or RW2. The networks mute the game while an ad
 * shows ([onRewardFailed]) and unmute it when it ends ([onRewardGranted]); the state is kept in
 * the Mute preference.
 */
class AdsController(context: Context, private val adsCfg: AdsConfig) : RewardAdHandler, RewardCallbacks {

    /**
     * Only the application context is kept, so the controller holds no activity; each call that
     * needs one receives it as an argument.
     */
    private val context: Context = context.applicationContext
    /**
     * Supplies the IS1/IS2/RW1/RW2 ratio strings, the ITV interval, the mediation flag and the
     * Ris* limits read below.
     */
    private val appConfig = AdsControllerAppConfig.getInstance(this.context, adsCfg)
    /**
     * Holds Mute and the Ris* counters and timestamps, so they outlive the controller and the
     * process.
     */
    private val prefs = AdsControllerPrefs.getInstance(this.context)

    /** The network used for a first pick, by name. */
    private val primeNetworks = LinkedHashMap<String, AdNetworkBase>()
    /** The network used when a first pick failed; only AdMob differs, when mediation is armed. */
    private val altNetworks = LinkedHashMap<String, AdNetworkBase>()

    /**
     * The last consent given to setConsentStatus, replayed in onCreate so networks built after it
     * was set still receive it.
     */
    private var consent: Pair<Boolean, ConsentStatus>? = null
    /**
     * A non-null value is the polling loop's signal that the current network's interstitial failed
     * to load; it is cleared before each load so a failure left by the previous network is not
     * taken for the new one.
     */
    private var errorListener: ((String) -> Unit)? = null
    /**
     * The interstitial request in flight; loadAd reuses it only for a call that passes back its
     * own finished lambda.
     */
    private var interstitialRequest: InterstitialRequest? = null
    /** The interstitial request whose ad is being shown, until it closes or fails. */
    private var showingInterstitial: InterstitialRequest? = null
    /**
     * The rewarded request in flight, matched in rewardRequestFor by its earned lambda and cleared
     * when it is skipped or errors.
     */
    private var rewardRequest: RewardRequest? = null
    /** The activity between onResume and onPause, so networks built meanwhile catch up. */
    private var resumedActivity: Activity? = null
    /** When the last interstitial was shown: the next one waits ITV minutes. */
    private var interstitialShownAt = 0L

    /**
     * Shows the rewarded-interstitial offer (the countdown dialog) and answers true when the player
     * takes it or lets the countdown run out. Without it an offer counts as taken.
     */
    var rewardedCountDown: ((Int) -> Deferred<Boolean>)? = null

    /** Ads are on when the config enables them and the config lists a network. */
    val isEnabled: Boolean
        get() = adsCfg.adnList.isNotEmpty()

    /**
     * False when the key was never written.
     */
    fun isMuted(): Boolean = prefs.getBoolean(AdsControllerPrefs.ControllerKey.Mute.name, false)

    /** Mutes the game while an ad shows. */
    override fun onRewardFailed() {
        prefs.setBoolean(AdsControllerPrefs.ControllerKey.Mute.name, true)
        logInfo("mute (ad shows)")
    }

    /**
     * Unmutes the game when the ad has ended or failed to show. A network that failed calls back
     * for the next network right after this; when it did not, the interstitial has closed.
     */
    override fun onRewardGranted() {
        // The flag is written before the interstitial check, so the game is unmuted after rewarded
        // ads as well.
        prefs.setBoolean(AdsControllerPrefs.ControllerKey.Mute.name, false)
        logInfo("unmute")
        // Rewarded shows clear showingInterstitial first, so only an interstitial can be finished
        // from here.
        val request = showingInterstitial ?: return
        // The size is captured now and compared after the post. Example: one network tried when
        // this runs; the failing network then calls loadAd, which tries a second, so the size is 2
        // and the request is left running.
        val tried = request.tried.size
        // Posting lets a fallback call made before the posted block runs change the request first.
        AppUtils.getMainHandler().post {
            // A request that already failed or finished, or was replaced, is not finished twice.
            if (showingInterstitial === request && !request.done && request.tried.size == tried) {
                logInfo("interstitial closed")
                request.finished()
            }
        }
    }

    // LIFECYCLE ------------

    fun onCreate(activity: Activity) {
        // Test mode passes 0 as the interval, so the config is fetched anew on each create; the
        // callback only logs, and later reads take whatever values the config holds by then.
        appConfig.fetch(context, if (adsCfg.testMode) 0L else appConfig.cexIntervalSeconds) { did, fetched ->
            logInfo("ad config fetched did:$did success:$fetched IS1:${appConfig.is1Ratios} RW1:${appConfig.rw1Ratios}")
        }
        // Both Maio states are refreshed before buildNetworks, whose Maio check reads them.
        MaioCrashPrevent.getOrCreate(context, adsCfg).refresh(context)
        MaioPlayableController.getInstance(context, adsCfg).refresh(context)
        // Networks are built only once per controller. A later onCreate reuses them, so the
        // mediation flag read at that first build fixes the set.
        if (primeNetworks.isEmpty()) buildNetworks(activity)
        // Networks that sit in both maps are the same object, so the set calls each network's
        // create hooks only once.
        primeNetworks.values.toSet().plus(altNetworks.values).forEach {
            it.onCreate(activity)
            it.onActivityCreated(activity)
        }
        consent?.let { (subject, status) -> setConsentStatus(activity, subject, status) }
        // Non-null only when onResume ran before this onCreate built the networks; they are then
        // started, resumed and preloaded to catch up.
        resumedActivity?.let { resumed ->
            allNetworks().forEach {
                it.onStart(resumed)
                it.onResume(resumed)
            }
            preLoad(resumed)
        }
    }

    /**
     * Before onCreate both maps are empty, so this and the other lifecycle forwards do nothing.
     */
    fun onStart(activity: Activity) = allNetworks().forEach { it.onStart(activity) }

    fun onResume(activity: Activity) {
        // Set before the forwards, so an onCreate that runs later while resumed finds the
        // activity.
        resumedActivity = activity
        allNetworks().forEach { it.onResume(activity) }
        preLoad(activity)
    }

    fun onPause(activity: Activity) {
        // Cleared so a later onCreate does not start or resume networks on a paused activity.
        resumedActivity = null
        allNetworks().forEach { it.onPause(activity) }
    }

    fun onStop(activity: Activity) = allNetworks().forEach { it.onStop(activity) }

    fun onDestroy(activity: Activity) {
        allNetworks().forEach {
            it.onDestroy(activity)
            it.onActivityDestroyed(activity)
        }
    }

    /**
     * Prime networks come first, then alt-only ones; shared objects appear once.
     */
    private fun allNetworks(): Set<AdNetworkBase> = primeNetworks.values.toSet() + altNetworks.values

    /**
     * Builds each listed network once. Maio is left out on a device the remote kill switch names
     * and while maio is not playable here; Unity Ads runs through AdMob when mediation is armed.
     */
    private fun buildNetworks(activity: Activity) {
        // Read once here; the same value decides both the AdMob pair and whether Unity Ads is
        // built.
        val mediationArmed = appConfig.isMediationArmed
        // Names are trimmed, lower-cased and de-duplicated, so " AdMob" and "admob" build one
        // network.
        for (name in adsCfg.adnList.map { it.trim().lowercase(Locale.ROOT) }.distinct()) {
            try {
                when (name) {
                    "admob" -> if (mediationArmed) {
                        // Two distinct objects: the tried set holds the prime one after it fails,
                        // so the alt one can still be picked as a fallback.
                        primeNetworks[name] = AdMobPrimeMediation(context, adsCfg, this, this)
                        altNetworks[name] = AdMobAltMediation(context, adsCfg, this, this)
                    } else {
                        // One object in both maps, so once AdMob failed it is in tried and is
                        // never picked again for that request.
                        AdMobNetwork(context, adsCfg, this, this).let { primeNetworks[name] = it; altNetworks[name] = it }
                    }
                    "applovin" -> AppLovinAdNetwork(context, adsCfg, this, this).let { primeNetworks[name] = it; altNetworks[name] = it }
                    "tapjoy" -> TapjoyAdNetwork(context, adsCfg, this, this).let { primeNetworks[name] = it; altNetworks[name] = it }
                    "unityads" -> if (!mediationArmed) {
                        UnityAdsNetwork(activity, adsCfg, this, this).let { primeNetworks[name] = it; altNetworks[name] = it }
                    }
                    "maio" -> if (isMaioAllowed()) {
                        MaioAdNetwork(activity, adsCfg, this, this).let { primeNetworks[name] = it; altNetworks[name] = it }
                    }
                    else -> logInfo("unknown network in adnList: $name")
                }
            } catch (e: Exception) {
                // A network whose constructor throws is logged and the loop goes on with the next
                // name.
                LibsLog.logThrowable(e)
            }
        }
        logInfo("networks: ${primeNetworks.keys} mediation:$mediationArmed")
        // Reports the names actually built, after the Unity Ads and Maio exclusions.
        AdsEvent.ADS_Setting.sendWithParams(mapOf(
            "Networks" to primeNetworks.keys.joinToString(","),
            "Mediation" to mediationArmed.toString()))
    }

    private fun isMaioAllowed(): Boolean {
        if (MaioCrashPrevent.getOrCreate(context, adsCfg).matchesToken(context, adsCfg.getTokenCache)) {
            logInfo("maio left out: this device is on the crash list")
            return false
        }
        return MaioPlayableController.getInstance(context, adsCfg).isPlayable
    }

    fun setConsentStatus(activity: Activity, isSubjectToGdpr: Boolean, status: ConsentStatus) {
        // Stored first, so networks built later receive it in onCreate.
        consent = Pair(isSubjectToGdpr, status)
        allNetworks().forEach {
            // Each network is called in its own try, so one that throws does not stop the others.
            try {
                it.onConsentUpdated(activity, isSubjectToGdpr, status)
            } catch (e: Exception) {
                LibsLog.logThrowable(e)
            }
        }
    }

    private fun preLoad(activity: Activity) {
        val now = System.currentTimeMillis()
        // Only first-pick objects are preloaded: a separate alt AdMob object gets no preload here.
        primeNetworks.values.toSet().forEach {
            if (it.isPreLoadInterstitialArmed() && !it.isPreLoadInterstitialValid(now, false)) it.preLoadInterstitial(activity)
            if (it.isRewardedInterstitialArmed() && !it.isPreLoadRewardedInterstitialValid(now, false)) it.preLoadRewardedInterstitial(activity)
        }
    }

    // NETWORK CHOICE ------------

    /**
     * "admob:3,applovin:1," gives admob three times in four. Networks that are not running, that
     * were tried already, or that have no weight are left out.
     */
    private fun pick(ratios: String, networks: Map<String, AdNetworkBase>, tried: Set<AdNetworkBase>): Pair<String, AdNetworkBase>? {
        // The names and weights lists stay index-aligned.
        val names = ArrayList<String>()
        val weights = ArrayList<Int>()
        // One leading and one trailing comma are dropped. An empty string yields one empty entry,
        // which is skipped, so pick answers null.
        for (entry in ratios.trim().removePrefix(",").removeSuffix(",").split(",")) {
            val parts = entry.trim().split(":")
            val name = parts[0].trim().lowercase(Locale.ROOT)
            // A missing or non-numeric weight counts as 1, so "maio" and "maio:x" both weigh 1;
            // "admob:0" is left out.
            val weight = if (parts.size > 1) parts[1].trim().toIntOrNull() ?: 1 else 1
            val network = networks[name]
            // A name listed twice stays in twice, so "admob:1,admob:2" weighs 3 in total.
            if (name.isEmpty() || weight <= 0 || network == null || network in tried) continue
            names.add(name)
            weights.add(weight)
        }
        val total = weights.sum()
        if (total <= 0) return null
        // Example: "admob:3,applovin:1" gives total 4. A draw of 0–2 picks admob; a draw of 3 is
        // above admob's 3, drops to 0 and picks applovin.
        var rand = AppUtils.random.nextInt(total)
        for (i in names.indices) {
            // The name was found in networks above, so getValue finds it.
            if (rand < weights[i]) return Pair(names[i], networks.getValue(names[i]))
            rand -= weights[i]
        }
        // Not reached, because the draw is always below the weights' sum.
        return null
    }

    // INTERSTITIAL ------------

    private inner class InterstitialRequest(
        val onLoadFailed: (String) -> Unit,
        val onFinished: () -> Unit
    ) {
        /**
         * The networks tried in order; an empty set selects IS1 and the prime map, and
         * onRewardGranted watches its size.
         */
        val tried = LinkedHashSet<AdNetworkBase>()
        /**
         * Once true, a late fallback call no longer matches this request, and loadAd starts a new
         * one.
         */
        var done = false
        /**
         * finish runs before the caller's callback, so a callback that calls loadAd again starts a
         * new request.
         */
        val failed: (String) -> Unit = { reason -> finish(); onLoadFailed(reason) }
        /**
         * Built once per request, so the identity test in loadAd can recognise it when a network
         * passes it back.
         */
        val finished: () -> Unit = { finish(); onFinished() }

        fun finish() {
            done = true
            // Each field is cleared only while it still points here, so finishing a stale request
            // never clears a newer one.
            if (interstitialRequest === this) interstitialRequest = null
            if (showingInterstitial === this) showingInterstitial = null
        }
    }

    /**
     * Loads an interstitial and shows it. onLoadFailed runs when no network could load one, and
     * onLoadSuccess once the shown ad has closed (or the last network failed to play it), so the
     * game goes on after either. A network whose ad failed to play calls this again with the
     * callbacks it was given: the next untried network is then picked by IS2. Within ITV minutes
     * of the last interstitial shown, none is shown (onLoadFailed).
     */
    override fun loadAd(activity: Activity, onLoadFailed: (String) -> Unit, onLoadSuccess: () -> Unit) {
        val current = interstitialRequest
        // Any other call starts a new request and replaces the field; the old request's callbacks
        // still work.
        val request = if (current != null && !current.done && onLoadSuccess === current.finished) {
            current
        } else {
            // Only new requests are checked, so fallbacks are never blocked by ITV. Example: ITV 3
            // gives 180,000 ms, and a request 120,000 ms after the last show fails with "ITV". The
            // time is held in memory, so a new controller starts at 0 and allows the first one.
            if (System.currentTimeMillis() - interstitialShownAt < appConfig.itvMinutesTime * 60 * 1000L) {
                logInfo("interstitial: within ITV ${appConfig.itvMinutesTime} min of the last one")
                onLoadFailed("ITV")
                return
            }
            InterstitialRequest(onLoadFailed, onLoadSuccess).also { interstitialRequest = it }
        }
        loadInterstitial(activity, request)
    }

    private fun loadInterstitial(activity: Activity, request: InterstitialRequest) {
        val first = request.tried.isEmpty()
        // Fallbacks draw from the alt map by IS2.
        val networks = if (first) primeNetworks else altNetworks
        val picked = pick(if (first) appConfig.is1Ratios else appConfig.is2Ratios, networks, request.tried)
        if (picked == null) {
            logInfo("interstitial: no network left (tried ${request.tried.map { it.placementName }})")
            // Finishes the request, then reports failure to the caller.
            request.failed("NO_NETWORK")
            return
        }
        val (name, network) = picked
        // Added before loading, so the recursive call below cannot pick it again.
        request.tried.add(network)
        network.adTag = if (first) "Prime" else "Alt"
        logInfo("interstitial -> $name (${network.adTag})")
        // The network is handed this latch; the loop below treats its count reaching zero as
        // loaded.
        val latch = CountDownLatch(1)
        errorListener = null
        val start = System.currentTimeMillis()
        network.loadAd(activity, latch, request.failed)
        // Polls on the main thread every POLL_MS; awaiting for zero milliseconds never blocks it.
        CoroutineScope(Dispatchers.Main).launch {
            while (true) {
                val waited = System.currentTimeMillis() - start
                // The latch is checked before the error signal, so a load that succeeds in the
                // same poll as an error is shown.
                if (latch.await(0, TimeUnit.MILLISECONDS)) {
                    AdsEvent.ADS_InterstitialAwait.sendWithParams(mapOf(
                        "Network" to name, "Await" to AdsEvent.getTimeRangeLabel(waited)))
                    showingInterstitial = request
                    // ITV is measured from the moment of showing, not from the request.
                    interstitialShownAt = System.currentTimeMillis()
                    network.showInterstitialAd(activity, request.failed, request.finished)
                    return@launch
                }
                val failedListener = errorListener
                // Each network gets up to INTERSTITIAL_TIMEOUT_MS. A load that completes after its
                // time-up is not shown by this loop.
                if (failedListener != null || waited > INTERSTITIAL_TIMEOUT_MS) {
                    errorListener = null
                    if (failedListener == null) {
                        AdsEvent.ADS_InterstitialTimeUp.sendWithParams(mapOf("Network" to name))
                    }
                    logInfo("interstitial $name failed to load (${if (failedListener == null) "time up" else "error"}) -> next")
                    // Recurses with one more network tried, until pick runs out and the request
                    // fails with NO_NETWORK.
                    loadInterstitial(activity, request)
                    return@launch
                }
                delay(POLL_MS)
            }
        }
    }

    /** A network whose interstitial failed to load hands over the request's failure callback. */
    override fun setErrorListener(onError: (String) -> Unit) {
        errorListener = onError
    }

    // REWARDED ------------

    private inner class RewardRequest(
        val onEarned: () -> Unit,
        val onSkipped: (String) -> Unit,
        val onError: (String, String) -> Unit
    ) {
        val tried = LinkedHashSet<AdNetworkBase>()
        /**
         * A separate wrapper so its identity marks this request. Earning does not finish the
         * request; only skipped and error clear it.
         */
        val earned: () -> Unit = { onEarned() }
        val skipped: (String) -> Unit = { network -> finish(); onSkipped(network) }
        val error: (String, String) -> Unit = { network, message -> finish(); onError(network, message) }

        fun finish() {
            if (rewardRequest === this) rewardRequest = null
        }
    }

    /**
     * The second value is true for a network's fallback call, which passes back the request's own
     * earned lambda.
     */
    private fun rewardRequestFor(onEarned: () -> Unit, onSkipped: (String) -> Unit, onError: (String, String) -> Unit): Pair<RewardRequest, Boolean> {
        val current = rewardRequest
        if (current != null && onEarned === current.earned) return Pair(current, true)
        return Pair(RewardRequest(onEarned, onSkipped, onError).also { rewardRequest = it }, false)
    }

    /**
     * Loads a rewarded ad and shows it. onUserEarnedReward runs when the ad was watched to the end
     * (grant the reward there), onUserSkipped(network) when the player closed it early, and
     * onRewardError(network, message) when no network could show one; the caller passes null as
     * message. A network that failed calls this again with the callbacks it was given (and its
     * message): the next untried network is then picked by RW2.
     */
    override fun showAd(
        activity: Activity,
        onUserEarnedReward: () -> Unit,
        onUserSkipped: (String) -> Unit,
        onRewardError: (String, String) -> Unit,
        message: String?
    ) {
        val (request, fallback) = rewardRequestFor(onUserEarnedReward, onUserSkipped, onRewardError)
        // The message is kept only for fallbacks and becomes the error text if no network is left.
        showReward(activity, request, if (fallback) message else null)
    }

    private fun showReward(activity: Activity, request: RewardRequest, lastMessage: String?) {
        val first = request.tried.isEmpty()
        val networks = if (first) primeNetworks else altNetworks
        val picked = pick(if (first) appConfig.rw1Ratios else appConfig.rw2Ratios, networks, request.tried)
        if (picked == null) {
            logInfo("reward: no network left (tried ${request.tried.map { it.placementName }})")
            // Example: after A and B failed with "no fill", the caller gets B's placementName and
            // "no fill"; with none tried, "ads" and the default text.
            request.error(request.tried.lastOrNull()?.placementName ?: "ads", lastMessage ?: "Ads failed to load.")
            return
        }
        val (name, network) = picked
        request.tried.add(network)
        network.adTag = if (first) "Prime" else "Alt"
        logInfo("reward -> $name (${network.adTag})")
        // Cleared so the unmute when this ad ends is not taken for an interstitial closing.
        showingInterstitial = null
        // No timeout or polling here: the network itself reports earned, skipped or error.
        network.showRewardAd(activity, request.earned, request.skipped, request.error)
    }

    /**
     * Offers a rewarded interstitial when one is preloaded and its timing allows; the countdown
     * dialog lets the player decline it. Otherwise, or when it fails, a rewarded ad is shown instead.
     */
    override fun showAdWithFallback(
        activity: Activity,
        onUserEarnedReward: () -> Unit,
        onUserSkipped: (String) -> Unit,
        onRewardError: (String, String) -> Unit,
        message: String?
    ) {
        val (request, fallback) = rewardRequestFor(onUserEarnedReward, onUserSkipped, onRewardError)
        if (fallback) {
            logInfo("rewarded interstitial failed ($message) -> rewarded ad")
            // The fallback restarts from RW1 and the prime map, so any network may be picked,
            // including the one that failed.
            request.tried.clear()
            showReward(activity, request, message)
            return
        }
        val now = System.currentTimeMillis()
        // LinkedHashMap and toSet keep insertion order, so the first eligible network in the
        // listed order wins.
        val network = primeNetworks.values.toSet().firstOrNull {
            it.isRewardedInterstitialArmed() && it.isPreLoadRewardedInterstitialValid(now, true)
        }
        // The due check runs only when a network is eligible; it may reset the period counters as
        // a side effect.
        if (network == null || !isRewardedInterstitialDue(now)) {
            showReward(activity, request, null)
            return
        }
        // Stored before the dialog, so the next gap counts from the offer whether it is accepted
        // or declined.
        prefs.setLong(AdsControllerPrefs.ControllerKey.RisLatestOfferedTimeMillis.name, now)
        CoroutineScope(Dispatchers.Main).launch {
            val accepted = rewardedCountDown?.invoke(COUNT_DOWN_STEPS)?.await() ?: true
            val key = if (accepted) AdsControllerPrefs.ControllerKey.RisAcceptedCount else AdsControllerPrefs.ControllerKey.RisDeclinedCount
            // The accepted count caps offers per period; any decline switches the gap to
            // RisEventItvDay days.
            prefs.setInt(key.name, prefs.getInt(key.name, 0) + 1)
            AdsEvent.ADS_RewardedInterstitial.sendWithParams(mapOf(
                "Network" to network.placementName, "Offer" to if (accepted) "Accepted" else "Declined"))
            if (accepted) {
                network.adTag = "Prime"
                showingInterstitial = null
                network.showRewardedInterstitialAd(activity, request.earned, request.skipped, request.error)
            } else {
                // A decline ends the request as skipped, with no reward and no fallback to a
                // rewarded ad.
                request.skipped(network.placementName)
            }
        }
    }

    /**
     * Offered from RisDayAftIns days after install, at most RisMaxRwd accepted offers in each
     * period of RisAlwaysItvDay days, RisNextItvMin minutes apart, or RisEventItvDay days apart
     * once the player declined one in the period.
     */
    private fun isRewardedInterstitialDue(now: Long): Boolean {
        // 86,400,000 ms.
        val day = 24 * 60 * 60 * 1000L
        val installed = DeviceUtils.getFirstInstallTime(context)
        // Example: with RisDayAftIns 3, a device installed 2 days ago is never offered.
        if (now - installed < appConfig.risDayAfterInstall * day) return false
        val periodStart = prefs.getLong(AdsControllerPrefs.ControllerKey.RisAlwaysEnabledWasCalledTimeMillis.name, 0L)
        // A start of 0 (never set) or a start in the future (the clock moved back) opens a new
        // period now, with both counts zero.
        if (now - periodStart >= appConfig.risAlwaysItvDays * day || periodStart > now) {
            prefs.setLong(AdsControllerPrefs.ControllerKey.RisAlwaysEnabledWasCalledTimeMillis.name, now)
            prefs.setInt(AdsControllerPrefs.ControllerKey.RisAcceptedCount.name, 0)
            prefs.setInt(AdsControllerPrefs.ControllerKey.RisDeclinedCount.name, 0)
        }
        if (prefs.getInt(AdsControllerPrefs.ControllerKey.RisAcceptedCount.name, 0) >= appConfig.risRewardLimitCount) return false
        val lastOffered = prefs.getLong(AdsControllerPrefs.ControllerKey.RisLatestOfferedTimeMillis.name, 0L)
        // Example: RisNextItvMin 30 gives a gap of 1,800,000 ms; after a decline the gap is
        // RisEventItvDay days instead.
        val gap = if (prefs.getInt(AdsControllerPrefs.ControllerKey.RisDeclinedCount.name, 0) > 0) {
            appConfig.risEventItvDays * day
        } else {
            appConfig.risNextItvMinutesTime * 60 * 1000L
        }
        // A last offer of 0 or one in the future always lets the offer through.
        return now - lastOffered >= gap || lastOffered > now
    }

    private fun logInfo(message: String) {
        LibsLog.log(LogPriority.INFO, "AdsController", message)
    }

    companion object {
        /**
         * With three networks failing by time-up, a request can wait about 30 s before NO_NETWORK.
         */
        private const val INTERSTITIAL_TIMEOUT_MS = 10_000L
        private const val POLL_MS = 100L
        /** The rewarded-interstitial offer counts down five seconds. */
        private const val COUNT_DOWN_STEPS = 5
    }
}
