package ads

/**
 * Groups one SDK key with its interstitial and reward placement names.
 */
class PlacementConfig(val sdkKey: String, val interstitialPlacementName: String, val rewardPlacementName: String)
