/*
 * Sets analytics user properties the same way AnalyticsEvent sends events. track sends the entry's
 * stored property name with a value. The companion's send writes it to both back ends, or in
 * tester builds only logs it at DEBUG level.
 */
package app.core

import app.analytics.AnalyticsState
import app.analytics.Logging
import app.analytics3.Analytics
import app.log.LogPriority
import com.talderix.easysudokuclassic.BuildConfig

/**
 * [UserProperty] Analyticsユーザープロパティ設定。
 * [track] でユーザープロパティ保存。
 */
@Suppress("PropertyName")
enum class UserProperty(
    private val propertyName: String
) {
    TutorialComplete("tutorial_complete"),
    TourGuideComplete("tour_guide_complete");

    /**
     * The argument is the property's value; the key is the entry's own string, such as
     * tutorial_complete, not the enum's name.
     */
    fun track(property: String) {
        Companion.send(propertyName, property = property)
    }

    companion object {
        @Suppress("MemberVisibilityCanBePrivate")
        fun send(group: String, property: String) {
            if (!BuildConfig.testerMode) {
                AnalyticsState.setUserProperty(group, property)
                Analytics.setProperty(group, property)
            } else {
                Logging.logMessage(LogPriority.DEBUG, "AnalyticsUserProperty", "<<TesterMode>> $group : $property")
            }
        }
    }
}
