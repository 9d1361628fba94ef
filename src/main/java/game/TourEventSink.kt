package game

/**
 * Interface for event sinks
 */
interface TourEventSink {
    /**
     * @param mode an [GameEffect.EffectMode]
     */
    fun onEvent(mode: GameEffect.EffectMode)
}
