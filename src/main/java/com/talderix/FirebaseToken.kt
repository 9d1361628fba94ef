package com.talderix

import app.analytics.Logging
import com.talderix.firebase.FirebaseIdService

open class FirebaseToken : FirebaseLog {
    internal constructor(state: String, tokenExplain: String, i: Int) : this(
        state,
        TokenInfo.formatToken(tokenExplain, i),
        ""
    ) {
    }

    /**
     * token keeps the formatted token text, and the state turns into m alone when trimming leaves it
     * empty.
     */
    private constructor(s: String, m: String, message: String) : super(
        if (s.trim().toString().length == 0) m else "$s | $m",
        message
    ) {
        token = m
    }

    /**
     * With no arguments the state is "" and the token line uses "Current" and Logging.getAppVersion().
     */
    constructor(state: String = "", message: String = "") : this(state, TokenInfo.currentTokenMessage(), message) {}

    val token: String

    companion object TokenInfo {
        fun currentTokenMessage(): String {
            val dbVer: String = "Current"
            val buildType: Int = Logging.getAppVersion()
            return formatToken(dbVer, buildType)
        }

        private fun formatToken(s: String, i: Int): String {
            val context = Logging.getInfoProvider()?.getContext()
            // With no sink or context, m is null and prints as "Current Token=[null] ver.7".
            val m: String? = context?.let { FirebaseIdService.getToken(it) }
            return "$s Token=[$m] ver.$i"
        }
    }
}
