package app.reportfilter

/**
 * Errors that only say a window was already gone when something was shown on it (for example a
 * toast shown as the app leaves, on Android 7.1).
 */
object ErrorFilter : ReportFilter(
    setOf(
        "android.view.WindowManager\$BadTokenException",
    )
)
