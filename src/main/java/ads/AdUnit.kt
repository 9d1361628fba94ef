package ads

/**
 * Input ad units consist of [id], [adType] and [name].
 * @param id is the zone id of the ad unit.
 * @param adType can "x"(reward), "o" (interstitial) or "r" (reward + interstitial).
 * @param name is an optional label for the ad unit.
 */
open class AdUnit(
    val id: String,
    val adType: AdType,
    val name: String?
) {
    /**
     * Shows the type sign under the label skippable, e.g. "skippable:o zone:123 name:null".
     */
    override fun toString(): String {
        return "skippable:${adType.sign} zone:$id name:$name"
    }
}
