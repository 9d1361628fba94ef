/*
 * Resolves Throwable's suppressed-exception methods reflectively, once, on first use of the
 * private holder object, and exposes attaching one exception to another plus a factory returning a
 * ThreadLocalRandomSource as a PlatformRandom; both methods are open for subclasses.
 */
package app.util

import java.lang.reflect.Method
import util.random.PlatformRandom
import util.random.ThreadLocalRandomSource

/**
 * Throwable utility methods, resolved reflectively.
 */
@Suppress("unused")
open class ThrowableUtils {

    private object SuppressedMethods {

        val addSuppressedMethod: Method? = Throwable::class.java.methods.firstOrNull {
            it.name == "addSuppressed" && it.parameterTypes.singleOrNull() == Throwable::class.java
        }

        @Suppress("unused")
        val getSuppressedMethod: Method? = Throwable::class.java.methods.firstOrNull {
            it.name == "getSuppressed"
        }
    }


    open fun addSuppressed(cause: Throwable, exception: Throwable) {
        // When no one-argument addSuppressed was found, the null lookup makes this a silent no-op.
        SuppressedMethods.addSuppressedMethod?.invoke(cause, exception)
    }

    open fun createReporter(): PlatformRandom {
        return ThreadLocalRandomSource()
    }
}
