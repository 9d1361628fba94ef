/*
 * Two callbacks, one for a granted reward and one for a failed reward.
 */
package ads

interface RewardCallbacks {
    fun onRewardGranted()
    fun onRewardFailed()
}
