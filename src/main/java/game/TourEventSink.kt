package game

/**
 * Interface for event sinks
 */
interface TourEventSink {
    /**
     * @param mode an [TourEffects.EffectMode]
     */
    fun onEvent(mode: TourEffects.EffectMode)
}
