/*
 * Wraps an array of AdUnit values that serve as default ad units.
 */
package ads

class DefaultAdUnits(
    val defaultAdUnits: Array<out AdUnit>
)
