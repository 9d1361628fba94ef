package app.ui

import particles.Particle

class PoolCache {
    companion object {
        val largePoolA = Particle.instance.createParticles(256)
        val largePoolB = Particle.instance.createParticles(256)
        val smallPoolA = Particle.instance.createParticles(10)
        val smallPoolB = Particle.instance.createParticles(10)

        /**
         * Hands all four pools back to Particle.instance; the vals still point at the same pool
         * objects afterwards.
         */
        fun flushPools() {
            Particle.instance.releaseAll(largePoolA)
            Particle.instance.releaseAll(largePoolB)
            Particle.instance.releaseAll(smallPoolA)
            Particle.instance.releaseAll(smallPoolB)
        }
    }
}
