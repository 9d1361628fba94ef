package app.reportfilter

/**
 * Warnings that are normal flow, not faults: a coroutine or task that was cancelled.
 */
object WarningFilter : ReportFilter(
    setOf(
        "java.util.concurrent.CancellationException",
        "kotlinx.coroutines.JobCancellationException",
    )
)
