/*
 * Names each analytics event the app reports and sends it with a string-to-string parameter map.
 * In normal builds the event goes to two analytics back ends; in tester builds it goes only to a
 * debug log. Each entry carries its reported name, and send on an entry passes that name to the
 * companion's send, so the testerMode branch lives in one place. Code with a custom event name can
 * call the companion's send directly.
 */
package app.core

import app.analytics.AnalyticsState
import app.analytics.Logging
import app.analytics3.Analytics
import app.log.LogPriority
import com.talderix.easysudokuclassic.BuildConfig

/**
 * [AnalyticsEvent] Analyticsへのイベント送信。
 * [send] でイベント送信。
 */
@Suppress("PropertyName")
internal enum class AnalyticsEvent(
    private val eventName: String
) {
    APP_Init("APP_Init"),
    APP_Retention("APP_Retention"),
    GAME_Result("GAME_Result"),
    GAME_Setting("GAME_Setting"),
    GAME_UseItem("GAME_UseItem"),
    GAMETUTORIAL_SkipInLevelScreen("GAMETUTORIAL_SkipInLevelScreen"),
    GAMETUTORIAL_Result("GAMETUTORIAL_Result"),
    GAMETOURGUIDE_Result("GAMETOURGUIDE_Result"),
    HOUSE_AD_Result("HOUSE_AD_Result"),
    IAB_Event("IAB_Event"),
    PLAYING_Statistics("PLAYING_Statistics"),
    REQUEST_Consent("REQUEST_Consent"),
    REQUEST_Review("REQUEST_Review"),
    REQUEST_Update("REQUEST_Update"),
    STORAGE_Statistics("STORAGE_Statistics"),
    USE_CURRENCY_ForItem("USE_CURRENCY_ForItem"),
    ZONING_AB_TEST_AdStartPoint("ZONING_AB_TEST_AdStartPoint");

    /**
     * Sends the constructor string, not the enum's name, so an entry can be renamed in code
     * without changing what the back ends receive.
     */
    fun send(params: Map<String, String>) {
        Companion.send(eventName, params = params)
    }

    companion object {
        @Suppress("MemberVisibilityCanBePrivate")
        fun send(event: String, params: Map<String, String>) {
            // Outside tester builds both back ends get the same name and map, AnalyticsState
            // first; in tester builds neither is called and only a DEBUG log line with the event
            // and map is written.
            if (!BuildConfig.testerMode) {
                AnalyticsState.logEvent(event, params)
                Analytics.logEvent(event, params)
            } else {
                Logging.logMessage(LogPriority.DEBUG, "AnalyticsEvent", "<<TesterMode>> $event $params")
            }
        }
    }
}
