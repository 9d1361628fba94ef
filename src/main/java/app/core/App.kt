/*
 * Boots the application process: onCreate installs a crash handler, sets up logging and analytics,
 * and then starts preference and remote-config work on IO coroutines. It also starts three
 * background loaders for property, play and puzzle data. The two coroutine jobs are exposed as
 * blocking await lambdas, and the three loaders as await methods that cache their results, so
 * later callers pay the wait only once. The loaders stay blocked until dbCountDownLatchCountDown
 * releases the shared latch, so that call must come before any data await or the await never
 * returns. Other code reaches the running instance through the companion's getInstance or
 * getInstanceIfInitialized.
 */
package app.core

import android.content.Context
import android.os.Build
import android.os.Looper
import android.util.Log
import app.analytics.FirebaseIdProvider
import app.analytics.Logging
import app.analytics.SlowCallLogger
import app.analytics.TokenPrefs
import app.analytics2.AnalyticsListener
import app.animation.AnimationSettingsHolder
import com.talderix.easysudokuclassic.BuildConfig
import com.talderix.easysudokuclassic.R.string as Strings
import app.config.AppConfig
import app.debug.PlayDataDbHelper
import app.deviceinfo.DeviceUtils
import app.installreferrer.InstallReferrer
import language.Language
import app.log.LogPriority
import app.property.PropertyData
import app.settings.GameConfig
import app.settings.LevelCatalog
import app.strictmode.StrictModePolicy
import game.sudoku.SudokuSettings
import app.tracking.Tracker
import ads.AdsConfig
import ads.AdsController
import ads.AdsControllerAppConfig
import ads.AdsControllerPrefs
import ads.AdsRewardPrefs
import ads.MaioCrashPrevent
import ads.MaioPlayableController
import ads.MaioPlayablePrefs
import ads.MaioRatioDelivery
import ads2.AdMobAltSdkWrapper
import ads2.AdMobPrimeSdkWrapper
import ads2.AdMobSdkWrapper
import ads2.AppLovinManager
import ads2.UnityAdsNetwork2
import game.PlayDataStore
import game.PuzzleData
import game.TourPrefs
import telsalia.GameServicesPrefs
import housead.MoreGamesConfig
import java.util.Locale
import java.util.concurrent.Callable
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.Future
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

abstract class App : m0.b_2() {

    /**
     * Falls back to Locale.ROOT if the default is null, so locale.country used for the init event
     * always has a value.
     */
    val locale: Locale = Locale.getDefault() ?: Locale.ROOT
    lateinit var diContainer: GameConfig
    lateinit var levelContainer: LevelCatalog
    lateinit var adsCfg: AdsConfig
    lateinit var adsController: AdsController
    /**
     * Nothing in this class reads or writes it.
     */
    var levelRange: Pair<Int, Int>? = null
    /**
     * Set in onCreate to five minutes before launch time, not to the launch time itself.
     */
    var sessionStartMillis: Long = 0

    /**
     * Both lambdas are assigned in onCreate, and calling either one earlier throws because it is
     * lateinit; each blocks the caller with runBlocking until its coroutine job finishes.
     */
    lateinit var preLaunchMainActivitySharedPrefAwait: () -> Unit
    lateinit var preLaunchMainActivityAppConfigAwait: () -> Unit

    // The data loaders wait until this latch is released
    private val initLatch = CountDownLatch(1)
    /**
     * Filled once in onCreate, and only the matching await method reads it.
     */
    private lateinit var _propertyDataFuture: Future<PropertyData>
    private lateinit var _playDataFuture: Future<PlayDataStore>
    private lateinit var _puzzleDataFuture: Future<PuzzleData>

    /**
     * These stay null until the matching await method runs; analyticsPlayingStatistics and the
     * Firebase id string read them without waiting, so they report missing data instead of
     * blocking.
     */
    private var cachedPropertyData: PropertyData? = null
    private var cachedPlayData: PlayDataStore? = null
    private var cachedPuzzleData: PuzzleData? = null

    /**
     * With no delay the latch opens at once; with a delay, a detached IO coroutine opens it after
     * waitMillis ms, and this call returns immediately. The latch starts at a count of one, so
     * calls after the first change nothing.
     */
    fun dbCountDownLatchCountDown(waitMillis: Long? = null) {
        if (waitMillis != null) {
            CoroutineScope(Dispatchers.IO).launch {
                delay(waitMillis)
                initLatch.countDown()
            }
        } else {
            initLatch.countDown()
        }
    }

    /**
     * Wraps the previous default handler so that the app's error report and crash toast happen
     * first, and the platform's normal crash handling still follows.
     */
    class UncaughtExceptionLogger(
        private val defaultHandler: Thread.UncaughtExceptionHandler?,
        private val app: App
    ) : Thread.UncaughtExceptionHandler {
        /**
         * Makes sure a second crash, on this or another thread, does not log or toast again; the
         * previous handler is still called every time.
         */
        @Volatile
        private var crashReported = false

        override fun uncaughtException(thread: Thread, ex: Throwable) {
            try {
                if (!crashReported) {
                    crashReported = true
                    Tracker.logError("Uncaught Exception", ex)
                    // The toast needs a Looper, so a thread of its own prepares one and then blocks
                    // in loop (a pooled worker would be lost to the pool for good).
                    Thread {
                        Looper.prepare()
                        ToastHelper.showResourceDirect(app.applicationContext, Strings.crashMessage)
                        Looper.loop()
                    }.start()
                }
            } finally {
                // This runs in finally, so the previous handler still receives the crash even if
                // logging or the toast thread throws.
                defaultHandler?.uncaughtException(thread, ex)
            }
        }
    }

    /**
     * Subclasses supply these three factories; the first two run on the main thread during
     * onCreate, and createAdsConfig runs inside the IO config job.
     */
    abstract fun createLevelContainer(): LevelCatalog
    abstract fun createDiContainer(context: Context): GameConfig
    abstract fun createAdsConfig(context: Context): AdsConfig

    /**
     * Takes whatever data has already been awaited and never waits itself; if both objects are
     * null, the log line names play data, because that check comes first.
     */
    fun analyticsPlayingStatistics() {
        CoroutineScope(Dispatchers.IO).launch {
            val playData = cachedPlayData
            val propertyData = cachedPropertyData
            if (playData != null && propertyData != null) {
                val details = mutableMapOf<String, String>()
                details["ClearedGames"] = playData.countClearedGamesWithTutorial().toString()
                details["ClearedGamesNet"] = playData.countClearedGamesWithoutTutorial().toString()
                details["Star"] = propertyData.stars.toString()
                details["IabPurchaser"] = propertyData.purchaseLevel.name
                details["RemoveAds"] = propertyData.adsRemoved.toString()
                details["InterstitialAdCount"] = propertyData.totalAdsShown.toString()
                details["RewardAdCount"] = propertyData.totalRewardAdsSeen.toString()
                AnalyticsEvent.PLAYING_Statistics.send(details)
            } else {
                logInfo("${AnalyticsEvent.PLAYING_Statistics} ${if (playData == null) "play" else "property"} data is null")
            }
        }
    }

    /**
     * The nanoTime stamps split boot time into stages for the final log line, and each gap is
     * divided by 1,000,000 to give ms.
     */
    override fun onCreate() {
        val nanoStart = System.nanoTime()
        // If this call returns true, onCreate ends before super.onCreate, so INSTANCE, the
        // lateinit fields and the await lambdas are never set, and getInstance would then throw.
        if (b5.b_2.a(this).a()) return
        val nanoSideLoad = System.nanoTime()
        super.onCreate()
        val nanoOnCreate = System.nanoTime()
        val defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler()
        // The handler is installed before anything else can fail, and the earlier default is kept
        // so the crash still reaches it.
        Thread.setDefaultUncaughtExceptionHandler(UncaughtExceptionLogger(defaultExceptionHandler, this))
        INSTANCE = this
        val buildType = when {
            BuildConfig.IS_ALPHA -> Logging.BuildType.ALPHA
            BuildConfig.IS_BETA -> Logging.BuildType.BETA
            else -> Logging.BuildType.RELEASE
        }
        Logging.setup(
            buildType,
            2056,
            object : FirebaseIdProvider {
                override fun getFirebaseId(): String {
                    // Builds one diagnostic string from whatever data is cached, with a "NotReady"
                    // placeholder for each part not yet loaded, so it can be called at any point
                    // during startup without blocking.
                    return "NumberOfClearedGames:${cachedPlayData?.countClearedGamesOrNull() ?: "PlayDataNotReady"}${cachedPropertyData?.describe() ?: "|PropertyData:NotReady"}|Info.InstallTimeUTC:${DeviceUtils.getFirstInstallDate(applicationContext)}${InstallReferrer.getOrCreate(applicationContext).describe()}"
                }

                override fun getContext(): Context = applicationContext
            },
            analyticsListener = object : AnalyticsListener {
                override fun onEvent(libsEvent: String, params: Map<String, String>) {
                    AnalyticsEvent.send(libsEvent, params)
                }
            },
        )
        val nanoAnalyticsInit = System.nanoTime()

        // 設定・業務ロジック初期化
        AnimationSettingsHolder.current = SudokuSettings()
        diContainer = createDiContainer(this)
        levelContainer = createLevelContainer()

        // Started without awaiting, so onCreate does not wait for disk reads; anything that needs
        // these stores must call preLaunchMainActivitySharedPrefAwait first.
        val preLaunchMainActivitySharedPrefDeferred = CoroutineScope(Dispatchers.IO).async {
            SettingsStore.obtain(this@App)
            // フレームワーク
            ReviewStore.obtain(this@App)
            TourPrefs.obtain(this@App)
            TokenPrefs.obtain(this@App)
            GameServicesPrefs.getInstance(this@App)
            AdsControllerPrefs.getInstance(this@App)
            AdsRewardPrefs.getInstance(this@App)
            MaioPlayablePrefs.getInstance(this@App)
        }
        preLaunchMainActivitySharedPrefAwait = {
            runBlocking { preLaunchMainActivitySharedPrefDeferred.await() }
        }

        val context = this
        // adsCfg is assigned only inside this job, so reading it before
        // preLaunchMainActivityAppConfigAwait returns can throw, because the property is lateinit.
        val preLaunchMainActivityAppConfigDeferred = CoroutineScope(Dispatchers.IO).async {
            // App Server リモート設定
            AppConfig.getInstance(context)
            // フレームワーク
            MoreGamesConfig.getInstance(context)
            context.adsCfg = context.createAdsConfig(context)
            AdsControllerAppConfig.getInstance(context, context.adsCfg)
            MaioCrashPrevent.getOrCreate(context, context.adsCfg)
            // The mediation flag decides which pair of ad SDK wrappers is created: the prime and
            // alt AdMob wrappers, or the plain AdMob wrapper together with the Unity network.
            if (AdsControllerAppConfig.getInstance(context, context.adsCfg).isMediationArmed) {
                AdMobPrimeSdkWrapper.obtain(context, context.adsCfg)
                AdMobAltSdkWrapper.obtain(context, context.adsCfg)
            } else {
                AdMobSdkWrapper.obtain(context, context.adsCfg)
                UnityAdsNetwork2.obtain(context, context.adsCfg)
            }
            AppLovinManager.getOrCreate(context, context.adsCfg)
            MaioPlayableController.getInstance(context, context.adsCfg)
            MaioRatioDelivery.getInstance(context, context.adsCfg)
        }
        preLaunchMainActivityAppConfigAwait = {
            runBlocking { preLaunchMainActivityAppConfigDeferred.await() }
        }

        // ポリシー
        if (BuildConfig.IS_ALPHA && Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            StrictModePolicy.applyPolicies()
        }
        if (BuildConfig.ENABLE_DB_HELPER) {
            PlayDataDbHelper(this)
        }

        // 1000 * 60 * 5 = 300,000 ms, so the session start is recorded as five minutes before the
        // current time.
        sessionStartMillis = System.currentTimeMillis() - 1000 * 60 * 5

        InstallReferrer.getOrCreate(this)

        // Each loader gets its own thread, so all three can run at once after the latch opens; the
        // play and puzzle loaders then sleep a further 1000 ms before building their data.
        val executors = Executors.newFixedThreadPool(3)
        _propertyDataFuture = executors.submit(Callable { loadPropertyData(this, context) })
        _playDataFuture = executors.submit(Callable { loadPlayData(this, 1000, context) })
        _puzzleDataFuture = executors.submit(Callable { loadPuzzleData(this, 1000, context) })

        val initialEventParams = mutableMapOf<String, String>()
        initialEventParams["API"] = DeviceUtils.getApiLabel()
        // The version label here is the same literal passed to Logging.setup above.
        initialEventParams["AppVer"] = "2056"
        initialEventParams["CountryCode"] = locale.country
        initialEventParams["LanguageCode"] = Language.getCurrentLanguage(this).settings.code
        AnalyticsEvent.APP_Init.send(initialEventParams)
        logWtf("--- $packageName buildType:$buildType $initialEventParams ---")

        val nanoEnd = System.nanoTime()
        // startNanoTime is taken when the companion is first initialized, so this total also
        // covers time spent before onCreate; for example, a 1,500,000,000 ns gap is reported as
        // 1500 ms.
        val onCreateTimeMillis = (nanoEnd - startNanoTime) / 1000000 // total
        val parts =
            " preOnCreate:${(nanoStart - startNanoTime) / 1000000}ms sideLoadCheck:${(nanoSideLoad - nanoStart) / 1000000}ms superOnCreate:${(nanoOnCreate - nanoSideLoad) / 1000000}ms initLogging:${(nanoAnalyticsInit - nanoOnCreate) / 1000000}ms create:${(nanoEnd - nanoAnalyticsInit) / 1000000}ms"
        val message = "onCreate END bootUp:${onCreateTimeMillis}ms$parts"
        logInfo(message)
        // The full boot duration and its breakdown are passed on here, so a slow startup can be
        // reported along with its stages.
        SlowCallLogger.reportSlowCall(javaClass, onCreateTimeMillis, message)
    }

    /**
     * The first call blocks on the future, which covers the latch wait plus the 1000 ms sleep, and
     * then caches the result; later calls return the cached object straight away. A failure in the
     * loader comes out of get as an ExecutionException.
     */
    fun awaitPlayData(): PlayDataStore {
        cachedPlayData?.let { return it }
        val nanoStart = System.nanoTime()
        val playData = _playDataFuture.get()
        cachedPlayData = playData
        logInfo("PlayData await:${(System.nanoTime() - nanoStart) / 1000000}ms ${DeviceUtils.getCurrentThreadName()}")
        return playData
    }

    fun awaitPropertyData(): PropertyData {
        cachedPropertyData?.let { return it }
        val nanoStart = System.nanoTime()
        val propertyData = _propertyDataFuture.get()
        cachedPropertyData = propertyData
        logInfo("PropertyData await:${(System.nanoTime() - nanoStart) / 1000000}ms ${DeviceUtils.getCurrentThreadName()}")
        return propertyData
    }

    fun awaitPuzzleData(): PuzzleData {
        cachedPuzzleData?.let { return it }
        val nanoStart = System.nanoTime()
        val puzzleData = _puzzleDataFuture.get()
        cachedPuzzleData = puzzleData
        logInfo("PuzzleData await:${(System.nanoTime() - nanoStart) / 1000000}ms ${DeviceUtils.getCurrentThreadName()}")
        return puzzleData
    }

    companion object {
        private val startTimeMillis = System.currentTimeMillis()
        private val startNanoTime = System.nanoTime()

        private lateinit var INSTANCE: App

        /**
         * Where INSTANCE is not yet set, this logs an exception tagged with the caller's label and
         * returns null, instead of throwing as getInstance does.
         */
        fun getInstanceIfInitialized(from: String): App? {
            return if (::INSTANCE.isInitialized) {
                INSTANCE
            } else {
                val exception = Exception("getInstanceIfInitialized from-$from app:null")
                Logging.logThrowable(exception)
                null
            }
        }

        /**
         * This is a wall-clock time from companion initialization, unlike the nanoTime values used
         * for measuring durations.
         */
        fun getStartTimeMillis(): Long {
            return startTimeMillis
        }

        fun getInstance(): App {
            return INSTANCE
        }

        private fun logInfo(message: String) {
            Logging.logMessage(LogPriority.INFO, "App", message)
        }

        /**
         * Returns Log.wtf's own result, but onCreate ignores it.
         */
        private fun logWtf(message: String): Int {
            return Log.wtf("[AppLog]", message)
        }

        private fun loadPropertyData(owner: App, context: Context): PropertyData {
            owner.initLatch.await()
            return PropertyData(context)
        }

        /**
         * The fixed waitMillis sleep comes after the latch opens, so the data is built at least
         * that long after dbCountDownLatchCountDown releases it.
         */
        private fun loadPlayData(owner: App, waitMillis: Long, context: Context): PlayDataStore {
            owner.initLatch.await()
            Thread.sleep(waitMillis)
            return PlayDataStore(context)
        }

        private fun loadPuzzleData(owner: App, waitMillis: Long, context: Context): PuzzleData {
            owner.initLatch.await()
            Thread.sleep(waitMillis)
            return PuzzleData(context)
        }
    }
}
