/*
 * Maps each analytics event to its tracked name and sends it through AnalyticsBridge:
 * sendWithParams tracks the plain name, send is meant only for ADVERTS_, and getTimeRangeLabel
 * turns a millisecond duration into a bucket label.
 */
package ads

import app.analytics2.AnalyticsBridge
import com.talderix.MonetizeException
import logging.LibsLog

enum class AdsEvent(val eventName: String) {
    ADS_Impression("ADS_Impression"), ADS_ImpressionEnd("ADS_ImpressionEnd"),
    ADS_InterstitialAwait("ADS_InterstitialAwait"), ADS_InterstitialTimeUp("ADS_InterstitialTimeUp"),
    ADS_RewardedInterstitial("ADS_RewardedInterstitial"), ADS_Setting("ADS_Setting"),
    ADS_Setting_MaioPlayable("ADS_Setting_MaioPlayable"), ADVERTS_("ADVERTS_") {
        // ADVERTS_ tracks "ADVERTS_" followed by the network string, so each network becomes a
        // separate event name.
        override fun send(network: String, extra: Map<String, String>) {
            AnalyticsBridge.track("$eventName$network", extra)
        }
    };

    open fun send(network: String, extra: Map<String, String>) {
        // The default still tracks the event under its plain name, then logs a MonetizeException
        // so any call on another constant shows up.
        sendWithParams(extra)
        LibsLog.logThrowable(
            MonetizeException("This should NOT be called. $eventName $network $extra"))
    }

    fun sendWithParams(extra: Map<String, String>) {
        AnalyticsBridge.track(eventName, extra)
    }

    companion object {
        fun getTimeRangeLabel(ms: Long): String {
            // Branches are checked in order and each upper bound is inclusive: 0 gives "0", 1000
            // gives "0 ~ 1,000", 1500 gives "1,000 ~ 2,000", and anything above 30000 gives
            // "30,000 ~".
            return when {
                ms == 0L -> "0"
                ms in 0L..1000L -> "0 ~ 1,000"
                ms in 0L..2000L -> "1,000 ~ 2,000"
                ms in 0L..3000L -> "2,000 ~ 3,000"
                ms in 0L..4000L -> "3,000 ~ 4,000"
                ms in 0L..5000L -> "4,000 ~ 5,000"
                ms in 0L..6000L -> "5,000 ~ 6,000"
                ms in 0L..7000L -> "6,000 ~ 7,000"
                ms in 0L..8000L -> "7,000 ~ 8,000"
                ms in 0L..9000L -> "8,000 ~ 9,000"
                ms in 0L..10000L -> "9,000 ~ 10,000"
                ms in 0L..15000L -> "10,000 ~ 15,000"
                ms in 0L..20000L -> "15,000 ~ 20,000"
                ms in 0L..30000L -> "20,000 ~ 30,000"
                else -> "30,000 ~"
            }
        }
    }
}
