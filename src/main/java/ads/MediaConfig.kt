/*
 * Pairs a media id string with its default array of ad units.
 */
package ads

class MediaConfig(
    val MEDIA_ID: String,
    val defaultZones: Array<AdUnit>
)
