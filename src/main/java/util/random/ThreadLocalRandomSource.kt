/*
 * Supplies RandomSource's random by reading this instance's ThreadLocalStorage on every access.
 */
package util.random

import java.util.Random

class ThreadLocalRandomSource : RandomSource() {
    private val randomStorage = ThreadLocalStorage()

    override val random: Random
        get() = (randomStorage.get())
}
