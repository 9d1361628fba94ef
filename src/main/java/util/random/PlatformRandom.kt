/*
 * Declares an abstract int source whose companion Default forwards both calls to one instance
 * built once by ThrowableUtils().createReporter().
 */
package util.random

import java.io.Serializable
import app.util.ThrowableUtils

abstract class PlatformRandom {

    abstract fun nextInt(): Int

    abstract fun nextIntBounded(bound: Int): Int

    companion object Default : PlatformRandom(), Serializable {

        private val impl: PlatformRandom = ThrowableUtils().createReporter()

        override fun nextInt(): Int = impl.nextInt()

        override fun nextIntBounded(bound: Int): Int = impl.nextIntBounded(bound)
    }
}
