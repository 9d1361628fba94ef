/*
 * Gives each ad type a one-letter sign; fromSign returns null for an unknown sign.
 */
package ads

enum class AdType(val sign: String) {
    Interstitial("o"),
    Reward("x"),
    RewardedInterstitial("r");

    companion object {
        fun fromSign(sign: String): AdType? = enumValues<AdType>().firstOrNull { it.sign == sign }
    }
}
