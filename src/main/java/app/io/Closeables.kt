/*
 * Closes a resource, attaching any close failure to an earlier exception as suppressed instead of
 * letting it replace that exception.
 */
package app.io

import java.io.Closeable

fun closeFinally(closeable: Closeable?, cause: Throwable?) {
    when {
        closeable == null -> {}
        cause == null -> closeable.close()
        else -> try {
            closeable.close()
        } catch (t: Throwable) {
            cause.addSuppressed(t)
        }
    }
}
