/*
 * Routes app log messages and throwables to Crashlytics, and keeps them in an in-memory cache
 * until crash reporting is marked prepared. setup stores build details and points library log and
 * analytics callbacks at this object. setLoggingAble runs on a private single-thread dispatcher,
 * toggles Crashlytics and then calls markPrepared, which flushes the cache. Until then,
 * logWithPriority and reportUnderUnprepared write to the cache and keep the newest throwable for
 * the flush. reportOnStopWithSource picks an onStop category from install referrer data, and the
 * shared isOnStopHandled flag links it to earlier exception reports.
 */
package app.analytics

import android.content.Context
import app.analytics2.AnalyticsBridge
import app.analytics2.AnalyticsListener
import app.deviceinfo.DeviceUtils
import app.deviceinfo.LruMap
import app.installreferrer.InstallReferrer
import app.log.LogPriority
import com.google.firebase.messaging.FirebaseMessaging
import app.reportfilter.CrashFilter
import app.reportfilter.ErrorFilter
import app.reportfilter.WarningFilter
import com.talderix.FirebaseLog
import com.talderix.FirebaseToken
import com.talderix.firebase.FirebaseIdService
import com.google.firebase.crashlytics.FirebaseCrashlytics
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import logging.LogListener
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong

class Logging {

  enum class BuildType { RELEASE, BETA, ALPHA, DEBUG }

  companion object {
    private var sink: MessageSink? = null
    private var buildType = BuildType.RELEASE
    private var appVersion = -100
    /**
     * Starts true, so reportOnStop reports every onStop until setLoggingOnStop(false) is called.
     */
    private var isLoggingOnStop = true

    /**
     * Written only by markPrepared; logWithPriority and reportUnderUnprepared read it to choose
     * between the cache and direct Crashlytics calls.
     */
    private var isPrepared = false

    // Messages logged before crash reporting is prepared; flushed once it is
    private val cache: MutableMap<Int, String> = LruMap<Int, String>(500)
    /**
     * Incremented before each cache write, so the first key is 1; reset to 0 when the cache is
     * flushed.
     */
    private var cacheIndex = 0

    /**
     * Set true by reportException and reportCrashWithToken and reset false by every reportOnStop,
     * so one exception forces only the next onStop report through.
     */
    private var isOnStopHandled = false
    /**
     * Starts at 0, so the first logDeviceInfo call always passes its time check.
     */
    private var lastDeviceInfoTime = AtomicLong()
    /**
     * Holds only the most recent throwable seen before preparation; earlier ones survive just as
     * cached text.
     */
    private var latestCachedThrowable: Throwable? = null
    private var infoProvider: FirebaseIdProvider? = null

    /**
     * Tokyo time, matching the ".TYO" suffix written next to each formatted time.
     */
    private val timeFormat: SimpleDateFormat =
      SimpleDateFormat("HH:mm:ss", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("Asia/Tokyo")
      }

    /**
     * One thread runs every setLoggingAble job, so toggles apply in the order they were requested.
     */
    private val dispatcher = Executors.newSingleThreadExecutor().asCoroutineDispatcher()

    fun setup(
      buildType: BuildType,
      appVersion: Int,
      infoProvider: FirebaseIdProvider? = null,
      logListener: LogListener? = null,
      analyticsListener: AnalyticsListener? = null
    ) {
      this.buildType = buildType
      this.appVersion = appVersion
      this.infoProvider = infoProvider

      // Without a caller listener, library logs take the logMessage path and library throwables
      // take reportException, which also sets isOnStopHandled.
      val effectiveListener = logListener ?: object : LogListener {
        override fun onLog(logPriority: LogPriority, tag: String, message: String) {
          logMessage(logPriority, tag, message)
        }

        override fun onThrowable(throwable: Throwable) {
          reportException(throwable)
        }
      }
      logging.LibsLog.setListener(effectiveListener)

      val effectiveAnalyticsListener = analyticsListener ?: object : AnalyticsListener {
        override fun onEvent(libsEvent: String, params: Map<String, String>) =
          AnalyticsState.logEvent(libsEvent, params)
      }
      AnalyticsBridge.register(effectiveAnalyticsListener)
    }

    fun getBuildType(): BuildType = buildType

    fun getAppVersion(): Int = appVersion

    fun getInfoProvider(): FirebaseIdProvider? = infoProvider

    fun isLoggingOnStop(): Boolean = isLoggingOnStop

    fun getSink(): MessageSink? = sink

    fun logVerbose(tag: String, message: String) =
      logWithPriority(LogPriority.VERBOSE, tag, message)

    fun logMessage(logPriority: LogPriority, tag: String, message: String) {
      logWithPriority(logPriority, tag, message)
      // The sink receives only the message text, without tag or priority.
      getSink()?.onMessage(message)
    }

    // Reports an onStop event classified by the install referrer's medium
    fun reportOnStopWithSource(context: Context, log: String) {
      val referrer = InstallReferrer.getOrCreate(context)
      val report = "$log ${referrer.describe()}"
      // A gclid takes precedence over any utm medium.
      if (referrer.gclid != null) return reportOnStopGclid(report)

      // Exact strings are tried first, then the regexes in order. "cpm" goes to display before the
      // paid regex can see it. "mobile-video" reaches the video case before the push case. A null
      // medium falls through to generic, because Regex.contains returns false for null.
      when (referrer.utmMedium) {
        "organic" -> reportOnStopOrganicSearch(report)
        "(not set)", "(not%20set)", "(none)" -> reportOnStopDirect(report)
        "banner", "expandable", "interstitial", "cpm", "display" ->
          reportOnStopMediumDisplay(report)
        "social", "social-network", "social network", "social-media", "social media", "sm" ->
          reportOnStopMediumOrganicSocial(report)
        "email", "e-mail", "e_mail", "e mail" -> reportOnStopMediumEmail(report)
        in Regex("^(.*cp.*|ppc|paid.*)$") -> reportOnStopMediumPaid(report)
        in Regex("^(.*video.*)$") -> reportOnStopMediumOrganicVideo(report)
        in Regex("^(.*mobile.*|.*notification.*)$") -> reportOnStopMediumPush(report)
        else -> reportOnStopGeneric(report)
      }
    }

    fun reportException(throwable: Throwable) {
      reportIfNotIgnored(throwable)
      isOnStopHandled = true
    }

    /**
     * Same filtered path as reportException, but leaves isOnStopHandled untouched.
     */
    fun logThrowable(throwable: Throwable) = reportIfNotIgnored(throwable)

    fun reportCrashWithToken(firebaseToken: FirebaseToken, throwable: Throwable) {
      // Goes to the cache or to Crashlytics, depending on isPrepared.
      logWithPriority(LogPriority.INFO, "ReportCrash", firebaseToken.token)
      reportIfNotIgnored(throwable)
      isOnStopHandled = true
    }

    fun setLoggingAble(context: Context, able: Boolean) {
      // Each step has its own try, so one failing SDK call does not skip the rest. A Crashlytics
      // failure marks the object unprepared, so messages keep going to the cache.
      CoroutineScope(dispatcher).launch {
        var start = System.nanoTime()
        try {
          FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(able)
          markPrepared(able)
        } catch (e: Exception) {
          LogPriority.ERROR.log(
            "[Log]",
            "setLoggingAble() crashlytics:${stackTraceToString(e)}"
          )
          markPrepared(false)
        }

        try {
          FirebaseMessaging.getInstance().isAutoInitEnabled = able
        } catch (e: Exception) {
          reportException(e)
        }

        try {
          FirebaseIdService.getToken(context)?.let {
            FirebaseCrashlytics.getInstance().setUserId(it)
          }
        } catch (e: Exception) {
          reportException(e)
        }

        try {
          AnalyticsState.init2(able)
        } catch (e: Exception) {
          reportException(e)
        }

        var end = System.nanoTime()
        // The nanosecond difference is divided by 1,000,000: 250,000,000 ns prints as 250ms.
        // Because this runs after markPrepared, the message goes straight to Crashlytics when
        // preparation succeeded.
        logMessage(
          LogPriority.DEBUG,
          "Logging",
          "setLoggingAble($isPrepared) END:${(end - start) / 1000000}ms " +
            DeviceUtils.debugInfo()
        )

        logMessage(
          LogPriority.DEBUG,
          "Logging",
          "Status BuildType:${Logging.getBuildType()} AppVer:${Logging.getAppVersion()} " +
            "Interface(InfoAppend):${Logging.getInfoProvider()}"
        )
      }
    }

    fun setLoggingOnStop(able: Boolean) {
      isLoggingOnStop = able
      logMessage(LogPriority.DEBUG, "Logging", "loggingOnStop.set($able)")
    }

    fun reportCrashlytics(throwable: Throwable) {
      // The stack text is built on the caller's thread. The recording itself runs on IO, skips the
      // ignore filters, and on failure is logged only locally.
      val stack = stackTraceToString(throwable)
      CoroutineScope(Dispatchers.IO).launch {
        try {
          logDeviceInfo()
          FirebaseCrashlytics.getInstance().recordException(throwable)
          LogPriority.WARN.log("[Log]", stack)
        } catch (e: Exception) {
          LogPriority.ERROR.log(
            "[Log]",
            "crashlyticsReportMain() $stack\n${stackTraceToString(e)}"
          )
        }
      }
    }

    /**
     * Runs inside markPrepared's lock. It writes the cached lines in map order, clears the cache,
     * and then reports the kept throwable unless any filter's cached check matches it.
     */
    private fun pushCachedLog2() {
      try {
        if (cache.isNotEmpty()) {
          logToCrashlytics("--- Cached message START ---")
          LogPriority.DEBUG.log("[Log]", "--- Cached message START ---")

          for (entry in cache) {
            logToCrashlytics(entry.value)
          }

          cacheIndex = 0
          cache.clear()

          logToCrashlytics("--- Cached message END ---")
          LogPriority.DEBUG.log("[Log]", "--- Cached message END ---")

          latestCachedThrowable?.let {
            LogPriority.DEBUG.log("[Log]", "||| post latestCachedReportThrowable |||")
            if (!CrashFilter.matchesCached(it)
              && !ErrorFilter.matchesCached(it)
              && !WarningFilter.matchesCached(it)
            ) {
              reportCrashlytics(it)
            }
            latestCachedThrowable = null
          }
        }
      } catch (ex: Exception) {
        LogPriority.ERROR.log(
          "[Log]",
          "pushCachedLog() ${stackTraceToString(ex)}"
        )
      }
    }

    private fun reportIfNotIgnored(t: Throwable) {
      // A match in any of the three filters drops the throwable entirely.
      if (CrashFilter.matches(t)
        || ErrorFilter.matches(t)
        || WarningFilter.matches(t)
      ) return
      reportUnderUnprepared(t)
    }

    /**
     * Shares the companion's monitor with logCached, so a flush and a cache write cannot
     * interleave.
     */
    @Synchronized
    private fun markPrepared(prepared: Boolean) {
      isPrepared = prepared
      if (isPrepared) pushCachedLog2()
    }

    /**
     * Lets the when branches use "in Regex(...)". Matching uses containsMatchIn, and the patterns
     * are anchored with ^ and $.
     */
    private operator fun Regex.contains(string: String?): Boolean {
      return if (string != null) containsMatchIn(string) else false
    }

    /**
     * Crashlytics errors are swallowed and written to the local log instead.
     */
    private fun logToCrashlytics(x: String) =
      try { FirebaseCrashlytics.getInstance().log(x) } catch (ex: Exception) {
        LogPriority.ERROR.log(
          "[Log]",
          "crashlyticsLogMain() $x |${stackTraceToString(ex)}"
        )
      }

    // Logs device info at most once every two seconds
    private fun logDeviceInfo() {
      val now = System.currentTimeMillis()
      // getAndSet stores now even when the check fails. The gap is therefore measured from the
      // previous call, not the previous output: calls one second apart never log again.
      if (now - lastDeviceInfoTime.getAndSet(now) > 2000) {
        getInfoProvider()?.let { logInfo("InfoAppend", it.getFirebaseId()) }
        logInfo("DeviceInfo", "[${formatTime(now)}.TYO] ${FirebaseLog.describe()}")
        logInfo("FiredPoint", "Firebase ${FirebaseToken.currentTokenMessage()}")
      }
    }

    /**
     * Writes to Crashlytics directly, whatever the value of isPrepared.
     */
    private fun logInfo(tag: String, message: String) {
      val prefixTag = prefixTag(tag)
      logToCrashlytics("$prefixTag$message")
      LogPriority.INFO.log(prefixTag, message)
    }

    /**
     * Public entry point that skips the ignore filters; reportIfNotIgnored calls it after they
     * pass.
     */
    fun reportUnderUnprepared(throwable: Throwable) {
      if (isPrepared) reportCrashlytics(throwable)
      else try {
        val stack = stackTraceToString(throwable)
        logCached("==ReportedUnderUnprepared==", "$throwable || StackTrace: $stack")
        latestCachedThrowable = throwable
        LogPriority.WARN.log("[Log]", stack)
      } catch (ignore: Exception) {}
    }

    @Synchronized
    private fun logCached(tag: String, message: String): String {
      return try {
        val now = System.currentTimeMillis()
        cacheIndex++
        val prefixTag = prefixTag("($cacheIndex)$tag")
        cache[cacheIndex] = "[${formatTime(now)}.TYO] $prefixTag$message"
        prefixTag
      } catch (e: Exception) {
        LogPriority.ERROR.log("[Log]", "logCache() ${stackTraceToString(e)}")
        // On failure nothing is cached, and the returned tag carries the exception text.
        prefixTag("$tag $e")
      }
    }

    private fun stackTraceToString(e: Throwable): String {
      return try {
        val out = StringWriter()
        val writer = PrintWriter(out)
        e.printStackTrace(writer)
        writer.flush()
        out.toString()
      } catch (ignore: Exception) {
        "$e\n$ignore"
      }
    }

    /**
     * For example, "onStop" becomes "[onStopLog] ", with a trailing space.
     */
    private fun prefixTag(x: String) = "[${x}Log] "

    private fun formatTime(ms: Long) = timeFormat.format(Date(ms))

    private fun logWithPriority(priority: LogPriority, tag: String, message: String) {
      // Once prepared, the line goes straight to Crashlytics; before that it goes to the cache,
      // whose numbered tag is then used for the local log.
      val prefixTag = if (isPrepared) {
        prefixTag(tag).also { logToCrashlytics("$it$message") }
      } else logCached(tag, message)
      priority.log(prefixTag, message)
    }

    /**
     * Each onStop variant wraps the report in a FirebaseLog whose text starts with its own prefix
     * tag. The category name is passed on for the debug log used when reporting is off.
     */
    private fun reportOnStopGeneric(report: String) =
      reportOnStop(FirebaseLog(prefixTag("onStop") + " " + report), "onStop", report)

    private fun reportOnStopDirect(report: String) =
      reportOnStop(FirebaseLog(prefixTag("onStopDirect") + " " + report), "onStopDirect", report)

    private fun reportOnStopGclid(report: String) =
      reportOnStop(FirebaseLog(prefixTag("onStopGclid") + " " + report), "onStopGclid", report)

    private fun reportOnStopOrganicSearch(report: String) =
      reportOnStop(FirebaseLog(prefixTag("onStopOrganicSearch") + " " + report), "onStopOrganicSearch", report)

    private fun reportOnStopMediumEmail(report: String) =
      reportOnStop(FirebaseLog(prefixTag("onStopMediumEmail") + " " + report), "onStopMediumEmail", report)

    private fun reportOnStopMediumPaid(report: String) =
      reportOnStop(FirebaseLog(prefixTag("onStopMediumPaid") + " " + report), "onStopMediumPaid", report)

    private fun reportOnStopMediumOrganicVideo(report: String) =
      reportOnStop(
        FirebaseLog(prefixTag("onStopMediumOrganicVideo") + " " + report),
        "onStopMediumOrganicVideo",
        report
      )

    private fun reportOnStopMediumOrganicSocial(report: String) =
      reportOnStop(
        FirebaseLog(prefixTag("onStopMediumOrganicSocial") + " " + report),
        "onStopMediumOrganicSocial",
        report
      )

    private fun reportOnStopMediumPush(report: String) =
      reportOnStop(
        FirebaseLog(prefixTag("onStopMediumMobilePushNotifications") + " " + report),
        "onStopMediumMobilePushNotifications",
        report
      )

    private fun reportOnStopMediumDisplay(report: String) =
      reportOnStop(
        FirebaseLog(prefixTag("onStopMediumDisplay") + " " + report),
        "onStopMediumDisplay",
        report
      )

    private fun reportOnStop(
      throwable: Throwable,
      tag: String,
      report: String
    ) {
      // Reports when logging on stop is enabled or an exception was just reported; otherwise it
      // only writes a debug line. The flag is cleared either way.
      if (isOnStopHandled || isLoggingOnStop()) reportIfNotIgnored(throwable)
      else logWithPriority(
        LogPriority.DEBUG,
        tag,
        "reportOnStop|loggingOnStop false / $report"
      )
      isOnStopHandled = false
    }
  }
}
