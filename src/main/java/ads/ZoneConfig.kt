/*
 * Wraps a default array of ad units as a read-only property.
 */
package ads

class ZoneConfig(
    val defaultZones: Array<AdUnit>
)
