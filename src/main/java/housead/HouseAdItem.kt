package housead

/**
 * One of the maker's other apps offered in the more-games list. [appId] is the package name (the
 * store listing is opened for it); [appName] is the activity class to launch when the app is
 * installed, or null to always open the store. [imagePath] is the banner image, relative to the
 * app's files directory, [texW] by [texH] pixels; [explanation] is the text shown under it.
 */
class HouseAdItem(
    val appId: String,
    val appName: String?,
    val imagePath: String,
    val texW: Int,
    val texH: Int,
    val explanation: String,
)
