/*
 * Stores and reads whether the user has reviewed the app, and when a review was last requested, in
 * the preferences held by ReviewStore. Each status persists as its own short string under key
 * RevA. The request time is a Long under RevB that reads 0 when never set. Reads go through
 * getFrom, so an unknown stored string falls back to NOT_YET after being logged.
 */
package app.core

import android.content.Context
import com.talderix.FirebaseLog
import com.talderix.MyException
import app.analytics.Logging

/**
 * [ReviewStatus] 評価の状態を示す列挙型。
 * * 評価を完了していない場合 [NOT_YET]
 * * 評価を完了した場合 [ACCEPT]
 * * 評価を拒否した場合 [DECLINE]
 */
enum class ReviewStatus(private val value: String) {

    NOT_YET("notYet"),

    ACCEPT("accept"),

    DECLINE("decline");

    /**
     * Equivalent to an identity check, since every entry's string differs.
     */
    fun matches(review: ReviewStatus): Boolean {
        return value == review.value
    }

    override fun toString(): String {
        return value
    }

    companion object {
        /**
         * Null gives NOT_YET silently; a non-null string that matches no entry also gives NOT_YET,
         * but is first logged as an exception.
         */
        private fun getFrom(rawValue: String?): ReviewStatus {
            if (rawValue != null) {
                for (review in values()) {
                    if (review.value == rawValue) return review
                }
                Logging.logThrowable(MyException("Review getFrom CANT find. $rawValue"))
            }

            return NOT_YET
        }

        fun getLastRequestTime(context: Context): Long =
           ReviewStore.obtain(context).getLong("RevB", 0L)

        fun getStatus(context: Context): ReviewStatus {
            val str =
                ReviewStore.obtain(context).getString("RevA", NOT_YET.value)

            return getFrom(str)
        }

        fun setLastRequestTime(context: Context, stamp: Long) {
            ReviewStore.obtain(context).setLong("RevB", stamp)
        }

        fun saveStatus(context: Context, review: ReviewStatus) {
            ReviewStore.obtain(context).setString("RevA", review.value)
            Logging.logThrowable(FirebaseLog("Review Prefs saved: ${review.value}"))
        }

        /**
         * Writes the string unchecked and without the log that saveStatus makes; a string no entry
         * matches reads back as NOT_YET.
         */
        fun saveRawStatus(context: Context, raw: String?) {
            ReviewStore.obtain(context).setString("RevA", raw)
        }
    }

}
