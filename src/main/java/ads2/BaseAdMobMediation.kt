/*
 * Shared base for the AdMob mediation variants. initMediation pushes the user's GDPR consent to
 * the AdColony, AppLovin, Tapjoy and Unity adapters and then starts MobileAds, but skips this when
 * the consent status is the same as on the last call. That work runs in a background coroutine, so
 * the caller returns before initialization finishes. The request builders add AdColony extras,
 * plus the AdMob "npa" flag for non-personalized requests.
 */
package ads2

import android.app.Activity
import android.os.Bundle
import com.adcolony.sdk.AdColonyAppOptions
import com.applovin.sdk.AppLovinPrivacySettings
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkSettings
import com.google.ads.consent.ConsentStatus
import com.google.ads.mediation.adcolony.AdColonyMediationAdapter
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.MobileAds
import com.jirbo.adcolony.AdColonyAdapter
import com.tapjoy.Tapjoy
import com.unity3d.ads.metadata.MetaData
import ads.AdsConfig
import ads.RewardAdHandler
import ads.RewardCallbacks
import ads.ZoneRatioDelivery
import app.deviceinfo.DeviceUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import com.jirbo.adcolony.AdColonyBundleBuilder as AdColonyExtras

abstract class BaseAdMobMediation(
    adsCfg: AdsConfig,
    adsMuteController: RewardCallbacks,
    adsControllerCallable: RewardAdHandler,
    zoneRatioDelivery: ZoneRatioDelivery,
    name: String, 
    controllerName: String,
) : AbstractAdMob(adsCfg, adsMuteController, adsControllerCallable, zoneRatioDelivery, name, controllerName) {
    /**
     * Consent status last passed to initMediation; it is null until the first call, so the first
     * call always initializes.
     */
    private var lastConsentStatus: ConsentStatus? = null

    override fun initMediation(activity: Activity, isSubjectToGdpr: Boolean, consentStatus: ConsentStatus) {
        // Durations below divide a nanoTime difference by 1000 twice, giving whole milliseconds;
        // for example, 2,750,000 ns is logged as 2ms.
        val lastApprovedAdsStartNanoTime = System.nanoTime()
        try {
            val ims = MobileAds.getInitializationStatus()
            val exti = arrayListOf<String>()
            if (ims != null) {
                // adapterStatusMap may be null here, and orEmpty turns that into no entries.
                for (each in ims.adapterStatusMap?.entries.orEmpty()) {
                    exti.add("${each.key}:${each.value.initializationState}/${each.value.description}/${each.value.latency}ms")
                }
            }
            // Only an unchanged status returns early; a change such as UNKNOWN to PERSONALIZED
            // runs initialization again.
            if (consentStatus == lastConsentStatus) {
                logAssert("Not call MobileAds.initialize <= {consentStatus:$lastConsentStatus} $exti")
                return // 二重呼び出し抑止
            }
            logAssert("    call MobileAds.initialize <= {consentStatus is NOT same $lastConsentStatus -> $consentStatus}")
        } catch (e: Exception) {
            // An exception thrown before the comparison skips the duplicate check, so
            // initialization still goes ahead.
            logAssert("    call MobileAds.initialize <= {${e.message}}")
        }
        // The status is recorded before the coroutine starts, so a repeat call with the same
        // status returns even while the first initialization is still running.
        lastConsentStatus = consentStatus
        CoroutineScope(Dispatchers.Default).launch {
            applyConsent(activity, isSubjectToGdpr, consentStatus) // adapter にコンセントを設定
            val lastApprovedAdsEndNanoTime2 = System.nanoTime()
            logInfo("approvedAds(consentStatus:${consentStatus.toString()}) -> call MobileAds.initialize() ${DeviceUtils.debugInfo()}")
            // This runs after applyConsent, so the adapters already hold the consent settings when
            // MobileAds starts them.
            MobileAds.initialize(activity) {
                val exti = arrayListOf<String>()
                for (eachAdapter in it.adapterStatusMap.entries) {
                    exti.add("${eachAdapter.key}:${eachAdapter.value.initializationState}/${eachAdapter.value.description}/${eachAdapter.value.latency}ms")
                }
                logAssert("MobileAds.initialize END: ${(System.nanoTime() - lastApprovedAdsEndNanoTime2) / 1000 / 1000}ms $exti ${DeviceUtils.debugInfo()}")
            }
        }
        // Measures only the synchronous part, since the coroutine above may still be running.
        logInfo("approvedAds(initialize mediation sdk) END:${(System.nanoTime() - lastApprovedAdsStartNanoTime) / 1000 / 1000 }ms")
    }

    private fun applyConsent(activity: Activity, isSubjectToGdpr: Boolean, consentStatus: ConsentStatus) {
        // UNKNOWN is handled like NON_PERSONALIZED and gives "0" and false; only PERSONALIZED
        // gives "1" and true.
        val suf = when (consentStatus) {
            ConsentStatus.PERSONALIZED -> "1"
            ConsentStatus.NON_PERSONALIZED, ConsentStatus.UNKNOWN -> "0"
        }
        val personalized = when (consentStatus) {
            ConsentStatus.PERSONALIZED -> true
            ConsentStatus.NON_PERSONALIZED, ConsentStatus.UNKNOWN -> false
        }
        val adColonyAppOptions = AdColonyMediationAdapter.getAppOptions()
        adColonyAppOptions.setPrivacyFrameworkRequired(AdColonyAppOptions.GDPR, isSubjectToGdpr)
        adColonyAppOptions.setPrivacyConsentString(AdColonyAppOptions.GDPR, suf)
        adColonyAppOptions.setKeepScreenOn(true)
        AppLovinPrivacySettings.setHasUserConsent(personalized, activity.applicationContext)
        // The AppLovin SDK key is read from the manifest meta-data entry applovin.sdk.key.
        AppLovinSdk.getInstance(DeviceUtils.getManifestMetaData(activity, "applovin.sdk.key"), AppLovinSdkSettings(activity), activity).let { appLovinSdk -> appLovinSdk.initializeSdk() }
        Tapjoy.getPrivacyPolicy().let {
            it.setSubjectToGDPR(isSubjectToGdpr)
            it.setUserConsent(suf)
            it.setBelowConsentAge(false)
        }
        val metaData = MetaData(activity)
        metaData.set("gdpr.consent", personalized)
        // The Unity metadata is committed in its own coroutine, so it can complete after
        // MobileAds.initialize has already been called.
        CoroutineScope(Dispatchers.Default).launch {
            metaData.commit()
        }
    }

    override fun buildRequestWithNpa(): AdRequest {
        // The popup flags are set on the shared AdColony builder before every build, so each
        // request carries them.
        AdColonyExtras.setShowPrePopup(false)
        AdColonyExtras.setShowPostPopup(false)

        val npaBundle = Bundle()
        npaBundle.putString("npa", "1")
        return AdRequest.Builder()
            .addNetworkExtrasBundle(AdMobAdapter::class.java, npaBundle)
            .addNetworkExtrasBundle(AdColonyAdapter::class.java, AdColonyExtras.build())
            .build()
    }

    /**
     * Personalized request: it carries the AdColony extras only, without the npa bundle.
     */
    override fun buildRequest(): AdRequest {
        AdColonyExtras.setShowPrePopup(false)
        AdColonyExtras.setShowPostPopup(false)

        return AdRequest.Builder()
            .addNetworkExtrasBundle(AdColonyAdapter::class.java, AdColonyExtras.build())
            .build()
    }
}
