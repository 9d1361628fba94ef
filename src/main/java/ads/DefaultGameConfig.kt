package ads

/**
 * @param gameId String, i.e. app Id.
 * @param defaultPlacements Array<out AdUnit> Array of placements.
 */
class DefaultGameConfig(
    val gameId: String,
    val defaultPlacements: Array<out AdUnit>
)
