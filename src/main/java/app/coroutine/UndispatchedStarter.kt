// Uses internal kotlinx.coroutines and stdlib members.
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package app.coroutine

import kotlinx.coroutines.COMPLETING_WAITING_CHILDREN
import kotlinx.coroutines.CompletedExceptionally
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.internal.ScopeCoroutine
import kotlinx.coroutines.internal.recoverStackTrace
import kotlinx.coroutines.internal.restoreThreadContext
import kotlinx.coroutines.internal.updateThreadContext
import kotlinx.coroutines.unboxState
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.probeCoroutineCreated

/**
 * Runs the block at once in the calling thread, with no dispatch; its value or exception always
 * ends up in completion.
 */
fun <R, T> (suspend R.() -> T).startCoroutineUndispatched(
    receiver: R,
    completion: Continuation<T>
) {
    // Debug probes may wrap completion here, so the returned continuation is the one used from
    // this point on.
    val actualCompletion = probeCoroutineCreated(completion)
    val result = try {
        val ctx = completion.context
        // The thread-context elements of completion's context are set for the synchronous part of
        // the block. The finally restores them even when the block throws.
        val oldValue = updateThreadContext(ctx, null)
        try {
            (this as Function2<R, Continuation<T>, Any?>).invoke(receiver, actualCompletion)
        } finally {
            restoreThreadContext(ctx, oldValue)
        }
    } catch (e: Throwable) {
        actualCompletion.resumeWith(Result.failure(e))
        return
    }
    // COROUTINE_SUSPENDED means the block will resume the continuation itself later, so it is
    // resumed here only when a value came back directly.
    if (result !== COROUTINE_SUSPENDED)
        actualCompletion.resumeWith(Result.success(result as T))
}

/**
 * Runs the block inside this scope coroutine without dispatching. It returns COROUTINE_SUSPENDED
 * or the final value, and a throw from the block is first turned into CompletedExceptionally.
 */
internal fun <T, R> ScopeCoroutine<T>.startUndispatchedIgnoringOwnTimeout(
    receiver: R,
    block: suspend R.() -> T
): Any? {
    val result = try {
        (block as Function2<R, Continuation<T>, Any?>).invoke(receiver, this)
    } catch (e: Throwable) {
        CompletedExceptionally(e)
    }
    if (result === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
    // If children are still running, completion has to wait for them, so the caller sees a
    // suspension.
    val state = makeCompletingOnce(result)
    if (state === COMPLETING_WAITING_CHILDREN) return COROUTINE_SUSPENDED
    if (state is CompletedExceptionally) {
        val cause = state.cause
        // A timeout raised for this coroutine itself is not rethrown; the block's own failure is, if any.
        if (!(cause is TimeoutCancellationException && cause.coroutine === this))
            throw recoverStackTrace(cause, uCont)
        // The state failed only by this coroutine's own timeout, so the block's own failure wins
        // if there is one. If not, the block's plain value is returned: for example, the block
        // returns 5 and the state holds the timeout, so 5 comes back.
        if (result is CompletedExceptionally)
            throw recoverStackTrace(result.cause, uCont)
        return result
    }
    // unboxState unwraps a value that was boxed while stored as the job state.
    return state.unboxState()
}
