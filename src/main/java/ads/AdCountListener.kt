package ads

/**
 * Notified with the ad network's name each time one of its rewarded or interstitial ads is seen.
 */
interface AdCountListener {
    fun countUpRewardSeenCount(key: String)
    fun countUpInterstitialSeenCount(key: String)
}
