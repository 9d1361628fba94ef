/*
 * Plugs the alternate AdMob mediation into BaseAdMobMediation with the process-wide
 * AdMobAltSdkWrapper delivery object and its own names. Because initMediation is overridden with a
 * no-op, the base consent and mediation SDK startup never runs for it.
 */
package ads2

import android.app.Activity
import android.content.Context
import com.google.ads.consent.ConsentStatus
import ads.AdsConfig
import ads.RewardAdHandler
import ads.RewardCallbacks

class AdMobAltMediation (
    context: Context,
    adsCfg: AdsConfig,
    adsMuteController: RewardCallbacks,
    adsControllerCallable: RewardAdHandler,
) : BaseAdMobMediation(adsCfg, adsMuteController, adsControllerCallable, AdMobAltSdkWrapper.obtain(context, adsCfg), "admobmediationalt", "AdMobMediationAlt") {
    companion object {}

    override val zoneLabel: String = "OpenBiddingAdMob_Alt"

    override fun initMediation(activity: Activity, isSubjectToGdpr: Boolean, consentStatus: ConsentStatus) {
        // Mediation SDKs are not initialized for this network
    }
}
