/*
 * Builds, once per instance, network priority strings made of name:weight pairs, each pair ending
 * with a comma. The instance is a lazily created singleton. releaseInstance drops it, so the next
 * getInstance runs the init block again, while the companion counter survives each release.
 */
package ads

/** Singleton class. */
class NetworkPriorityConfig private constructor(releaseVersion: Boolean) {

    val disabled: Boolean
    val priorityA: String
    val priorityJ: String
    val priorityK: String
    val priorityL: String

    private val priorityCount: Int
    private val priorityTapjoy: String
    private val priorityUnityAds: String
    private val priorityApplovin: String
    var priorityB = false
        private set
    private var priorityC = false
    var priorityD = false
        private set

    init {
        disabled = false
        priorityCount = 2
        priorityTapjoy = "tapjoy"
        priorityUnityAds = "unityads"
        priorityApplovin = "applovin"
        // priorityC holds false, as set in its declaration above, so the else branch runs here.
        if (priorityC) {
            // In this branch, counter modulo 6 picks which of the five networks gets weight 987,
            // with index 0 picking admob; counter is then moved on, so the next instance picks the
            // next network.
            val index = counter % 6
            val priority = when(index) {
                0 -> "admob:987,$priorityApplovin:1,maio:1,$priorityTapjoy:1,$priorityUnityAds:1,"
                1 -> "admob:123,$priorityApplovin:987,maio:1,$priorityTapjoy:1,$priorityUnityAds:1,"
                2 -> "admob:123,$priorityApplovin:1,maio:1,$priorityTapjoy:1,$priorityUnityAds:1,"
                3 -> "admob:123,$priorityApplovin:1,maio:987,$priorityTapjoy:1,$priorityUnityAds:1,"
                4 -> "admob:123,$priorityApplovin:1,maio:1,$priorityTapjoy:987,$priorityUnityAds:1,"
                5 -> "admob:123,$priorityApplovin:1,maio:1,$priorityTapjoy:1,$priorityUnityAds:987,"
                else -> "admob:1,$priorityApplovin:1,maio:1,$priorityTapjoy:1,$priorityUnityAds:1,"
            }
            priorityA = priority
            priorityK = priority
            priorityJ = ""
            priorityL = ""
            counter += 1
        }else {
            // With priorityCount 2, tapjoy's weight is 2*2 = 4, which gives
            // "applovin:1,unityads:2,tapjoy:4," for all four public strings.
            priorityA = "$priorityApplovin:1,$priorityUnityAds:2,$priorityTapjoy:${priorityCount * priorityCount},"
            priorityJ = priorityA
            priorityK = priorityA
            priorityL = priorityA
        }
    }

    companion object {
        /**
         * releaseInstance does not reset this value, so it keeps counting across instances.
         */
        private var counter = 0
        @Volatile
        private var instance: NetworkPriorityConfig? = null

        fun currentCounter(): Int = counter

        fun getInstance(releaseVersion: Boolean) =
            instance ?: synchronized(this) {
                instance ?: NetworkPriorityConfig(releaseVersion).also { instance = it }
            }

        fun releaseInstance() {
            instance = null
        }
    }
}
