/*
 * Plain AdMob network on AbstractAdMob that uses the shared AdMobSdkWrapper instance. It skips
 * mediation setup and builds requests without any third-party network extras.
 */
package ads2

import android.app.Activity
import android.content.Context
import android.os.Bundle
import com.google.ads.consent.ConsentStatus
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdRequest
import ads.AdsConfig
import ads.RewardAdHandler
import ads.RewardCallbacks

class AdMobNetwork(
    context: Context,
    adsCfg: AdsConfig,
    adsMuteController: RewardCallbacks,
    adsControllerCallable: RewardAdHandler,
) : AbstractAdMob(adsCfg, adsMuteController, adsControllerCallable, AdMobSdkWrapper.obtain(context, adsCfg), "admob", "AdMob") {
    companion object {}

    override fun initMediation(activity: Activity, isSubjectToGdpr: Boolean, consentStatus: ConsentStatus) {
        // Plain AdMob has no mediation SDKs to set up
    }

    /**
     * Adds the "npa"="1" extra for the AdMob adapter, which asks AdMob to serve non-personalized
     * ads.
     */
    override fun buildRequestWithNpa(): AdRequest {
        val npaBundle = Bundle()
        npaBundle.putString("npa", "1")
        return AdRequest.Builder()
            .addNetworkExtrasBundle(AdMobAdapter::class.java, npaBundle)
            .build()
    }

    /**
     * Personalized case: a bare request with no extras at all.
     */
    override fun buildRequest(): AdRequest {
        return AdRequest.Builder().build()
    }
}
