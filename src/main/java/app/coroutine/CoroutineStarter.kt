/*
 * Starts coroutines through the interceptor of their context, so a cancelled coroutine can be
 * dropped before its body runs. If starting throws, the shared private helper passes the exception
 * to the completion and rethrows it.
 */
@file:OptIn(InternalCoroutinesApi::class)

package app.coroutine

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.createCoroutineUnintercepted
import kotlin.coroutines.intrinsics.intercepted
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.internal.resumeCancellableWith

fun Continuation<Unit>.startCoroutineCancellable(completion: Continuation<*>) =
    try {
        this.intercepted().resumeCancellableWith(Result.success(Unit), null)
    } catch (e: Throwable) {
        resumeWithFailureAndRethrow(completion, e)
    }

public fun <R, T> (suspend R.() -> T).startCoroutineCancellableWithReceiver(
    receiver: R,
    completion: Continuation<T>,
    onCancellation: ((cause: Throwable) -> Unit)?
) =
    try {
        // The coroutine is built without an interceptor and then wrapped by the one in its
        // context. It is resumed with Unit, and onCancellation is handed on for the case where it
        // is cancelled instead of run.
        this.createCoroutineUnintercepted(receiver, completion).intercepted().resumeCancellableWith(Result.success(Unit), onCancellation)
    } catch (e: Throwable) {
        resumeWithFailureAndRethrow(completion, e)
    }

/** Hands the failure to [completion] and then throws it on. */
private fun resumeWithFailureAndRethrow(completion: Continuation<*>, e: Throwable) {
    completion.resumeWith(Result.failure(e))
    throw e
}
