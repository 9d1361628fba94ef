package app.core

/**
 * The three ads a dialog can ask for: an interstitial, and a rewarded ad for a life or for jewels.
 */
interface ScreenActions {
    fun showAdsInterstitial()
    fun showRewardedAdForLife()
    fun showRewardedAdForJewel()
}
