package app.analytics

import app.deviceinfo.DeviceUtils
import app.log.LogPriority

/**
 * Reports operations that took longer than 5000 milliseconds.
 */
object SlowCallLogger {

  /**
   * Reports an operation that took longer than 5000 milliseconds.
   *
   * @param clazz The class that ran the operation.
   * @param estimate The time in milliseconds the operation took.
   * @param message A text describing the operation.
   */
  fun reportSlowCall(clazz: Class<*>, estimate: Long, message: String) {
    // This is strictly greater, so exactly 5000 ms is not reported.
    if (estimate > 5000) {
      val place = try {
        clazz.simpleName
      } catch (e: Exception) {
        // If simpleName throws, the class's toString() names it instead.
        clazz.toString()
      }
      val m = "$place $message (${estimate}ms > 5000ms) ${DeviceUtils.debugInfo()}"
      // In debug builds only log a warning
      if (Logging.getBuildType() == Logging.BuildType.DEBUG) {
        LogPriority.WARN.log("[SuppressedAnrLog]", m)
      } else {
        // Outside debug builds it is reported as a throwable, e.g. "Foo load (6200ms > 5000ms)
        // ...".
        Logging.logThrowable(SlowCallError(m))
      }
    }
  }

  /**
   * A [Throwable] used to report a slow operation.
   *
   * @param message A text to describe the operation
   */
  private class SlowCallError(message: String) : Throwable(message)
}
