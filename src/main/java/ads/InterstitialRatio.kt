package ads

/**
 * Weights and checks for the entries of the interstitial ad log.
 */
class InterstitialRatio {

    companion object {
        /**
         * Weights encode two facts: an even weight means an interstitial kind, and a positive
         * weight means completed or a reward.
         */
        fun countFor(adType: AdType, isAdCompleted: Boolean): Int =
            when(adType){
            AdType.Reward -> 1
            AdType.Interstitial,
            AdType.RewardedInterstitial -> if (isAdCompleted) 2 else -2
        }
        fun isEven(value: Int):Boolean = value % 2 == 0
        fun isPositive(value: Int): Boolean = value > 0
    }
}
