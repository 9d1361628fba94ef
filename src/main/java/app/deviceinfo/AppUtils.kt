/*
 * Static helpers used across the app: reading and writing files and PNG bitmaps under a base
 * directory, formatting dates, clocks and durations, blending colors, and changing an Activity's
 * keyboard and system bars. Every file helper sends its relative path through resolveFile. The two
 * write helpers create any missing parent folders first. The date helpers reuse shared
 * SimpleDateFormat objects held in the companion object. Several of them set the formatter's zone
 * on each call, and that zone stays in place for the next caller of the same formatter.
 * daysBetween depends on this, because it formats with one zone and then parses with the same
 * object.
 */
package app.deviceinfo

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.inputmethod.InputMethodManager
import app.log.LogPriority
import logging.LibsLog
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.io.PrintWriter
import java.io.StringWriter
import java.text.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.Random
import java.util.TimeZone
import kotlin.math.abs

internal class AppUtils {
  companion object {

    /**
     * Falls back to "\n" when the system property is absent. stackTraceToString uses it to join
     * its fallback text.
     */
    val lineSeparator = (System.getProperty("line.separator") ?: "\n")
    // Callers read it as AppUtils.mainHandler as well as through getMainHandler().
    @get:JvmName("mainHandlerValue")
    val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Seeded from the clock when the companion object loads, so two loads in the same millisecond
     * produce the same sequence.
     */
    val random = Random(System.currentTimeMillis())

    /**
     * Locale.US keeps the digits ASCII whatever the device language is.
     */
    private val slashDateFormat = SimpleDateFormat("yyyy/MM/dd", Locale.US)
    private val dateFormat = SimpleDateFormat("yyyyMMdd", Locale.US)
    /**
     * The UTC and Tokyo formatters get their zone once in init and are never reassigned. The plain
     * ones take a zone on each call.
     */
    private val dateUtcFormat = SimpleDateFormat("yyyyMMdd", Locale.US)
    private val dateTimeFormat = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US)
    private val dateTimeUtcFormat = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US)
    private val monthDayTimeFormat = SimpleDateFormat("MMdd_HHmm", Locale.US)
    private val timeFormat = SimpleDateFormat("HHmmss", Locale.US)
    private val clockFormat = SimpleDateFormat("HH:mm:ss", Locale.US)
    private val clockUtcFormat = SimpleDateFormat("HH:mm:ss", Locale.US)
    private val clockTokyoFormat = SimpleDateFormat("HH:mm:ss", Locale.US)

    /**
     * Runs after the property initializers above, in the order they appear in the source, so every
     * formatter already exists here.
     */
    init {
      dateUtcFormat.timeZone = TimeZone.getTimeZone("UTC")
      dateTimeUtcFormat.timeZone = TimeZone.getTimeZone("UTC")
      clockUtcFormat.timeZone = TimeZone.getTimeZone("UTC")
      clockTokyoFormat.timeZone = TimeZone.getTimeZone("Asia/Tokyo")
    }

    /**
     * Turns both slash styles into the platform separator, so "img\a/b.png" resolves to
     * baseDir/img/a/b.png.
     */
    private fun resolveFile(baseDir: File, path: String): File {
      val separator = File.separator
      return File(
        baseDir,
        path.replace("/", separator).replace("\\", separator)
      )
    }

    private fun logWarning(message: String) {
      LibsLog.log(LogPriority.WARN, "Util", message)
    }

    @Throws(FileNotFoundException::class)
    fun saveBitmap(baseDir: File, path: String, bitmap: Bitmap) {
      val file = resolveFile(baseDir, path)
      // Parent folders are created only when the file is missing, and the result of mkdirs is
      // ignored. If creation fails, FileOutputStream throws FileNotFoundException instead.
      if (!file.exists()) {
        val parent = file.parent
        if (parent != null) {
          File(parent).mkdirs()
        }
      }
      // PNG is lossless, so the quality value of 100 has no effect.
      FileOutputStream(file).use { stream ->
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
      }
    }

    @Throws(IOException::class)
    fun writeFile(baseDir: File, path: String, text: String, append: Boolean) {
      val file = resolveFile(baseDir, path)
      if (!file.exists()) {
        val parent = file.parent
        if (parent != null) {
          File(parent).mkdirs()
        }
      }
      // Kotlin's appendText and writeText encode the text as UTF-8.
      if (append) {
        file.appendText(text)
      } else if (!append) {
        file.writeText(text)
      }
    }

    /**
     * Adds 1 when there is a fractional part, then truncates. For example, 2.3 becomes 3.3, which
     * truncates to 3, while 4.0 stays 4.
     */
    fun ceilToLong(x: Double): Long {
      return (x + (if (x - x.toLong().toDouble() == 0.0) 0.0 else 1.0)).toLong()
    }

    /**
     * Draws blendColor over baseColor using only blendColor's alpha. The base alpha is ignored and
     * the result is opaque. For example, white under black with alpha 128 gives 255 × 127/255 =
     * 127 per channel.
     */
    fun blendColors(baseColor: Int, blendColor: Int): Int {
      val r1 = Color.red(baseColor).toDouble()
      val g1 = Color.green(baseColor).toDouble()
      val b1 = Color.blue(baseColor).toDouble()
      val a2 = Color.alpha(blendColor).toDouble() / 255
      val r2 = Color.red(blendColor).toDouble()
      val g2 = Color.green(blendColor).toDouble()
      val b2 = Color.blue(blendColor).toDouble()
      val a1 = 1 - a2
      val r = ((r1 * a1 + r2 * a2)).toInt()
      val g = ((g1 * a1 + g2 * a2)).toInt()
      val b = ((b1 * a1 + b2 * a2)).toInt()
      return Color.rgb(r, g, b)
    }

    /**
     * Each instant is formatted to yyyy/MM/dd in the default zone and parsed back, which cuts it
     * to local midnight and drops the time of day.
     */
    @Throws(ParseException::class)
    fun daysBetween(startTimeMilli: Long, endTimeMilli: Long): Long {
      val currentTimeZone = TimeZone.getDefault()
      val d1 = slashDateFormat.parse(formatDate(currentTimeZone, startTimeMilli))
      val d2 = slashDateFormat.parse(formatDate(currentTimeZone, endTimeMilli))
      if (d1 == null || d2 == null) throw ParseException("Date is null", 0)
      // Adding 12 hours before the integer division rounds to the nearest whole day, so 23-hour or
      // 25-hour spans across DST still count as one day. For example, Mar 1 23:00 to Mar 3 01:00
      // becomes midnights 48 hours apart, and (48 + 12) / 24 = 2.
      return (abs(d2.time - d1.time) + 1000L * 60 * 60 * 12) / (1000L * 60 * 60 * 24)
    }

    /**
     * Sets the shared formatter's zone. daysBetween then parses with that same zone.
     */
    fun formatDate(timeZone: TimeZone, startTimeMilli: Long): String {
      slashDateFormat.timeZone = timeZone
      return slashDateFormat.format(Date(startTimeMilli))
    }

    fun currentDateTime(timeZone: TimeZone): String {
      dateTimeFormat.timeZone = timeZone
      return dateTimeFormat.format(Date(System.currentTimeMillis()))
    }

    fun formatDateTime(timeZone: TimeZone, startTimeMilli: Long): String {
      dateTimeFormat.timeZone = timeZone
      return dateTimeFormat.format(Date(startTimeMilli))
    }

    fun formatDateTimeUtc(startTimeMilli: Long): String {
      return dateTimeUtcFormat.format(Date(startTimeMilli))
    }

    /**
     * Uses the device locale's short style, so the output changes from one locale to another.
     */
    fun formatDateTimeLocal(startTimeMilli: Long): String {
      return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.getDefault()).format(Date(startTimeMilli))
    }

    @Suppress("unused")
    fun stackTraceToString(throwable: Throwable?): String {
      return when (throwable) {
        null -> "throwable is null"
        else -> try {
          val stringWriter = StringWriter()
          val printWriter = PrintWriter(stringWriter)
          throwable.printStackTrace(printWriter)
          printWriter.flush()
          val stackTraceString = stringWriter.toString()
          stackTraceString
        } catch (e: Exception) {
          LibsLog.logThrowable(e)
          throwable.toString() + lineSeparator + e.toString()
        }
      }
    }

    fun formatClockUtc(startTimeMilli: Long): String {
      return clockUtcFormat.format(Date(startTimeMilli))
    }

    fun currentTime(timeZone: TimeZone): String {
      timeFormat.timeZone = timeZone
      return timeFormat.format(Date(System.currentTimeMillis()))
    }

    /**
     * The Java heap in use, allocated and allowed, in MB, for log lines, e.g.
     * "[Memory used:12MB total:32MB max:256MB]".
     */
    fun memoryInfo(): String {
      // Integer division truncates, so 12.9MB is shown as 12MB.
      val runtime = Runtime.getRuntime()
      val mb = 1024L * 1024L
      val total = runtime.totalMemory()
      return "[Memory used:${(total - runtime.freeMemory()) / mb}MB total:${total / mb}MB max:${runtime.maxMemory() / mb}MB]"
    }

    /**
     * Returns the same Handler as the property. The JvmName on the property's getter keeps it from
     * clashing with this method's JVM signature.
     */
    fun getMainHandler(): Handler {
      return mainHandler
    }

    /**
     * The keyboard can only be hidden through the focused view's window token. With no focused
     * view, the method only logs a warning. Errors are logged and not rethrown.
     */
    fun hideKeyboard(activity: Activity) {
      try {
        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        val focus = activity.currentFocus
        if (focus != null) {
          val token = focus.windowToken
          imm.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS)
        } else {
          logWarning("hideSoftKey activity.getCurrentFocus() is null.")
        }
      } catch (e: java.lang.Exception) {
        LibsLog.logThrowable(e)
      } catch (e: Error) {
        LibsLog.logThrowable(e)
      }
    }

    @Suppress("DEPRECATION")
    fun setFullScreen(activity: Activity) {
      try {
        val api = Build.VERSION.SDK_INT
        if (api >= 30) {
          activity.window.setDecorFitsSystemWindows(false)
          activity.window.insetsController?.apply {
            hide(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
            systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
          }
        } else if (api >= 19) {
          activity.window.decorView.systemUiVisibility =
            (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
              or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
              or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
              or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
              or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
              or View.SYSTEM_UI_FLAG_FULLSCREEN)
        } else {
          activity.window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LOW_PROFILE
        }
      } catch (e: java.lang.Exception) {
        LibsLog.logThrowable(e)
      } catch (e: java.lang.Error) {
        LibsLog.logThrowable(e)
      }
    }

    fun formatDuration(durationMilli: Long): String {
      return formatDurationWithLocale(Locale.US, durationMilli)
    }

    /**
     * For example, 90061000 ms is 90061 s, which gives 1 day, 3661 s becomes 01 hour, 61 s becomes
     * 01 minute, and 01 second, so the result is "1day-01:01:01".
     */
    fun formatDurationWithLocale(locale: Locale, durationMilli: Long): String {
      val seconds = (durationMilli / 1000).rem(60).toInt()
      val minutes = (durationMilli / 1000).rem(60 * 60).div(60).toInt()
      val hours = (durationMilli / 1000).rem(24 * 60 * 60).div(60 * 60).toInt()
      val days = (durationMilli / 1000).div(24 * 60 * 60).toInt()
      return String.format(locale, "%dday-%02d:%02d:%02d", days, hours, minutes, seconds)
    }

    fun formatMinutesSeconds(durationMilli: Long): String {
      return formatMinutesSecondsWithLocale(Locale.US, durationMilli)
    }

    fun formatMinutesSecondsWithLocale(locale: Locale, durationMilli: Long): String {
      val seconds = (durationMilli / 1000).rem(60).toInt()
      // Minutes are not wrapped at 60, so 3725000 ms becomes "62:05".
      val minutes = (durationMilli / 1000).div(60).toInt()
      return String.format(locale, "%02d:%02d", minutes, seconds)
    }

    /**
     * Repeated multiplication. A power of 0 or less returns 1, and results beyond Int's range wrap
     * around silently. For example, power(2, 3) = 8.
     */
    fun power(f: Int, power: Int): Int {
      var x = 1
      for (i in 0 until power) {
        x *= f
      }
      return x
    }

    /**
     * Throws FileNotFoundException when the file is missing, and IOException when BitmapFactory
     * returns null because the data is not a decodable image.
     */
    fun loadBitmap(baseDir: File, path: String): Bitmap {
      val file = resolveFile(baseDir, path)
      if (!file.exists()) {
        throw FileNotFoundException("file not found: $file")
      }
      return FileInputStream(file).use { BitmapFactory.decodeStream(it) }
        ?: throw IOException("The image data could not be decoded. $file")
    }

    @Throws(IOException::class)
    fun readText(baseDir: File, path: String): String {
      val file = resolveFile(baseDir, path)
      if (!file.exists()) {
        throw FileNotFoundException("file not found: $file")
      }
      return FileInputStream(file).use { inputStream ->
        InputStreamReader(inputStream, Charsets.UTF_8).use { reader ->
          BufferedReader(reader, DEFAULT_BUFFER_SIZE).use { it.readText() }
        }
      }
    }

    /**
     * A negative maxLength is treated as its absolute value. The ellipsis counts toward the limit
     * and is added only when more than 3 characters are allowed. For example, ("abcdefgh", 6,
     * true) gives "abc...", while a limit of 3 simply cuts the text to "abc".
     */
    fun truncate(src: String, maxLength: Int, addEllipsis: Boolean): String {
      val length = abs(maxLength)
      return when {
        src.length <= length -> src
        addEllipsis && length > 3 -> src.substring(0, length - 3) + "..."
        else -> src.substring(0, length)
      }
    }
  }
}
