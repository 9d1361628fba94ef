package app.reportfilter

/**
 * Crashes that come from the system rather than the app: the system process or the remote side
 * of a binder call died.
 */
object CrashFilter : ReportFilter(
    setOf(
        "android.os.DeadObjectException",
        "android.os.DeadSystemException",
    )
)
