/*
 * Turns a suspend lambda with a receiver into a continuation that starts the lambda when resumed,
 * with no dispatcher applied yet. It reaches into standard-library internals, hence the suppressed
 * visibility checks. Callers chain createUnintercepted, then intercepted, then resume with Unit.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package coroutines

import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.jvm.internal.BaseContinuationImpl
import kotlin.coroutines.jvm.internal.ContinuationImpl
import kotlin.coroutines.jvm.internal.RestrictedContinuationImpl
import kotlin.coroutines.jvm.internal.probeCoroutineCreated

fun <R, T> (suspend R.() -> T).createUnintercepted(receiver: R, completion: Continuation<T>): Continuation<Unit> {
    // The probed completion shadows the parameter, so both branches below pass the debug-probe
    // wrapper on to the new continuation.
    @Suppress("NAME_SHADOWING")
    val completion = probeCoroutineCreated(completion)
    // Compiled suspend lambdas are already state machines, and create builds a fresh instance
    // bound to this receiver and completion.
    return if (this is BaseContinuationImpl)
        create(receiver, completion)
    else {
        val context = completion.context
        // Without a context the lighter restricted continuation is enough
        if (context === EmptyCoroutineContext)
            object : RestrictedContinuationImpl(completion as Continuation<Any?>) {
                private var label = 0

                override fun invokeSuspend(result: Result<Any?>): Any? =
                    when (label) {
                        // The first resume rethrows a failed start result, then calls the lambda
                        // with this object as its continuation. If the lambda returns a suspension
                        // marker, the coroutine stays suspended.
                        0 -> {
                            label = 1
                            result.getOrThrow()
                            (this@createUnintercepted as Function2<R, Continuation<Any?>, Any?>).invoke(receiver, this)
                        }
                        // Reached only after the lambda suspended; its final result is returned,
                        // so the base class hands it to completion.
                        1 -> {
                            label = 2
                            result.getOrThrow()
                        }
                        else -> error("This coroutine had already completed")
                    }
            }
        else
            object : ContinuationImpl(completion as Continuation<Any?>, context) {
                private var label = 0

                override fun invokeSuspend(result: Result<Any?>): Any? =
                    when (label) {
                        0 -> {
                            label = 1
                            result.getOrThrow()
                            (this@createUnintercepted as Function2<R, Continuation<Any?>, Any?>).invoke(receiver, this)
                        }
                        1 -> {
                            label = 2
                            result.getOrThrow()
                        }
                        else -> error("This coroutine had already completed")
                    }
            }
    }
}

/**
 * Only a ContinuationImpl can look up an interceptor from its context; any other continuation
 * comes back unchanged.
 */
fun <T> Continuation<T>.intercepted(): Continuation<T> =
    (this as? ContinuationImpl)?.intercepted() ?: this
