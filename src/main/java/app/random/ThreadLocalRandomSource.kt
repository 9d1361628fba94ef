/*
 * Overrides d to return the calling thread's ThreadLocalRandom, so threads never share one
 * generator.
 */
package app.random

import util.random.a_2
import java.util.Random
import java.util.concurrent.ThreadLocalRandom

class ThreadLocalRandomSource : a_2() {
    public override fun d(): Random {
        return ThreadLocalRandom.current()
    }
}
