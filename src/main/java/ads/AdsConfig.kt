/*
 * Holds the fixed settings the ads code reads: remote config URL, file prefix, country and raw
 * file-selection data, credentials, reward limit, network list and per-network unit settings, plus
 * two functions that produce text from an Activity or Context.
 */
package ads

import android.app.Activity
import android.content.Context

class AdsConfig(
    val testMode: Boolean,
    val enabled: Boolean,
    val appConfigUrl: String,
    val appFilePrefix: String,
    val myCountry: String,
    val configDataRaw: String,
    val user: String,
    val pass: String,

    val loadingString: (Activity) -> String,
    val getTokenCache: (Context) -> String,
    val maxRewardCount: Int,
    val adnList: Array<String>,
    val adMobMediationPrime: DefaultAdUnits,
    val adMobMediationAlt: DefaultAdUnits,
    val adMob: DefaultAdUnits,
    val appLovin: ZoneConfig,
    val chartboost: AppIdentity,
    val maio: MediaConfig,
    val unityAds: DefaultGameConfig,
    val tapjoy: PlacementConfig) {
    // Callers read the two flags in the is-form as well (isTestMode, isEnabled).
    val isTestMode: Boolean get() = testMode
    val isEnabled: Boolean get() = enabled
}
