/*
 * Sets the contract for a rewarded ad source. Loading reports a failure message or success. Both
 * show methods take callbacks for reward, skip and a two-string error, plus an optional message.
 */
package ads

import android.app.Activity

interface RewardAdHandler {
    fun loadAd(activity: Activity, onLoadFailed: (String) -> Unit, onLoadSuccess: () -> Unit)

    fun showAd(
        activity: Activity,
        onUserEarnedReward: () -> Unit,
        onUserSkipped: (String) -> Unit,
        onRewardError: (String, String) -> Unit,
        message: String?
    )

    fun showAdWithFallback(
        activity: Activity,
        onUserEarnedReward: () -> Unit,
        onUserSkipped: (String) -> Unit,
        onRewardError: (String, String) -> Unit,
        message: String?
    )

    fun setErrorListener(onError: (String) -> Unit)
}
