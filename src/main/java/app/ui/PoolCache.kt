/*
 * Holds four particle pools, two of 256 and two of 10, all created when the companion is first
 * used. flushPools passes each to Particle.releaseAll while the fields keep pointing at the same
 * objects.
 */
package app.ui

import particles.Particle

class PoolCache {
    companion object {
        val largePoolA = Particle.createParticles(256)
        val largePoolB = Particle.createParticles(256)
        val smallPoolA = Particle.createParticles(10)
        val smallPoolB = Particle.createParticles(10)

        fun flushPools() {
            Particle.releaseAll(largePoolA)
            Particle.releaseAll(largePoolB)
            Particle.releaseAll(smallPoolA)
            Particle.releaseAll(smallPoolB)
        }
    }
}
