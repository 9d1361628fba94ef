/*
 * Initialises analytics from the given context with an API key from the dependency container, a
 * fixed string literal, the debug flag and a token fetched for that context.
 */
package app.bootstrap

import android.content.Context
import app.analytics3.Analytics
import app.core.App
import com.talderix.firebase.FirebaseIdService

class AppBootstrap {
    companion object {
        fun start(context: Context, debug: Boolean) {
            Analytics.init(
                context,
                App.getInstance().diContainer.flurryInitializerApiKey,
                "5.0.2056",
                debug,
                FirebaseIdService.getToken(context)
            )
        }
    }
}
