/*
 * Each thread gets its own unseeded Random, so threads never share one generator's state.
 */
package util.random

import java.util.Random

/**
 * Gives each thread its own Java generator, made on the thread's first read.
 */
class ThreadLocalStorage : ThreadLocal<Random>() {
    override fun initialValue(): Random = Random()
}
