/*
 * Limits rewards within a one-hour window and keeps the count and last reward time in memory,
 * persisting them to AdsRewardPrefs; both values are loaded once, when the singleton is built.
 */
package ads

import android.content.Context
import app.log.LogPriority
import logging.LibsLog

class RewardCounter private constructor(context: Context) {
    private var rewardCount: Int = 0
    private var lastRewardTime: Long = 0

    init {
        this.rewardCount = AdsRewardPrefs.getInstance(context).getInt(AdsRewardPrefs.RewardKey.Count.name, 0)
        this.lastRewardTime = AdsRewardPrefs.getInstance(context).getLong(AdsRewardPrefs.RewardKey.Time.name, 0)
    }

    private fun logReward(message: String) {
        LibsLog.log(LogPriority.INFO, "AdsReward", message)
    }

    /**
     * Each call counts one reward. If more than 3,600,000 ms have passed since the previous call,
     * the count restarts at 0; it is then incremented and checked against 10, so calls one to nine
     * return true and the tenth returns false. The in-memory time moves with every call, but the
     * stored time is written only on a restart or when the limit is hit.
     */
    fun tryConsumeReward(context: Context): Boolean {
        val now = System.currentTimeMillis()
        if (now - lastRewardTime > 60 * 60 * 1000) {
            rewardCount = 0
            AdsRewardPrefs.getInstance(context).setLong(AdsRewardPrefs.RewardKey.Time.name, now)
        }
        rewardCount++
        lastRewardTime = now
        val available = isRewardAvailable()

        AdsRewardPrefs.getInstance(context).setInt(AdsRewardPrefs.RewardKey.Count.name, rewardCount)
        if (!available) {
            AdsRewardPrefs.getInstance(context).setLong(AdsRewardPrefs.RewardKey.Time.name, lastRewardTime)
        }
        logReward("Reward count: $rewardCount")
        return available
    }

    /**
     * Goes negative once more than an hour has passed since the last call.
     */
    fun getCooldownRemaining(): Long {
        return 3_600_000L - (System.currentTimeMillis() - lastRewardTime)
    }

    fun isRewardAvailable(): Boolean {
        return rewardCount < 10
    }

    fun resetRewardCount(context: Context) {
        rewardCount = 0
        AdsRewardPrefs.getInstance(context).setInt(AdsRewardPrefs.RewardKey.Count.name, rewardCount)
    }

    companion object {
        @Volatile private var sharedInstance: RewardCounter? = null
        fun getInstance(context: Context): RewardCounter {
            return sharedInstance ?: synchronized(this) {
                sharedInstance ?: RewardCounter(context).also { sharedInstance = it }
            }
        }
    }
}
