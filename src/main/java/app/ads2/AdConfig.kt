/*
 * Assembles the AdsConfig that the ad controller runs from, using build flags, values from the
 * device locale, the remote config base address, a localized loading text and a reader for the
 * stored token. It also supplies a list of network names and, per network, tables of unit ids
 * keyed by ad type and short tag. AdMob is given three tables, tagged Prime, Alt and plain,
 * matching the two AdMob objects built with mediation and the single one built without.
 */
package app.ads2

import android.content.Context
import ads.AdType
import ads.AdUnit
import ads.AdsConfig
import ads.AppIdentity
import ads.DefaultAdUnits
import ads.DefaultGameConfig
import ads.MediaConfig
import ads.PlacementConfig
import ads.ZoneConfig
import app.analytics.TokenPrefs
import com.talderix.easysudokuclassic.BuildConfig
import com.talderix.easysudokuclassic.R
import java.util.Locale

/**
 * Builds the ads settings. The unit ids and keys are plain test values; the remote ratio files
 * are read from the same server as the other remote configs, whose origin the
 * "studio.config.origin" system property can replace.
 */
object AdConfig {

    /**
     * A new config is built on every call, and the locale is read at that moment, so a locale
     * change shows only in configs built afterwards.
     */
    fun createConfig(context: Context) = AdsConfig(
        BuildConfig.DEBUG,
        // Maio is always playable under a Japanese locale.
        Locale.getDefault().country == Locale.JAPAN.country,
        System.getProperty("studio.config.origin", "https://www.studio-config.example") + "/apps/config/easysudokuclassic/",
        "esc1",
        Locale.getDefault().country,
        // No country has its own network file: every country reads esc1_adn.txt.
        "",
        "test-user",
        "test-pass",
        { activity -> activity.getString(R.string.adsLoading) },
        { ctx -> TokenPrefs.obtain(ctx).getString(TokenPrefs.PrefKey.Token.name, null) ?: "" },
        3,
        arrayOf("admob", "applovin", "maio", "tapjoy", "unityads"),
        DefaultAdUnits(arrayOf(
            AdUnit("test-admob-prime-interstitial", AdType.Interstitial, "PrimeIS"),
            AdUnit("test-admob-prime-reward", AdType.Reward, "PrimeRW"))),
        DefaultAdUnits(arrayOf(
            AdUnit("test-admob-alt-interstitial", AdType.Interstitial, "AltIS"),
            AdUnit("test-admob-alt-reward", AdType.Reward, "AltRW"))),
        DefaultAdUnits(arrayOf(
            AdUnit("test-admob-interstitial", AdType.Interstitial, "IS"),
            AdUnit("test-admob-reward", AdType.Reward, "RW"))),
        ZoneConfig(arrayOf(
            AdUnit("test-applovin-interstitial", AdType.Interstitial, "IS"),
            AdUnit("test-applovin-reward", AdType.Reward, "RW"))),
        AppIdentity("test-chartboost-app", "test-chartboost-signature"),
        MediaConfig("test-maio-media", arrayOf(
            AdUnit("test-maio-interstitial", AdType.Interstitial, "IS"),
            AdUnit("test-maio-reward", AdType.Reward, "RW"))),
        DefaultGameConfig("test-unity-game", arrayOf(
            AdUnit("test-unity-interstitial", AdType.Interstitial, "IS"),
            AdUnit("test-unity-reward", AdType.Reward, "RW"))),
        PlacementConfig("test-tapjoy-sdk-key", "test-tapjoy-interstitial", "test-tapjoy-reward")
    )
}
