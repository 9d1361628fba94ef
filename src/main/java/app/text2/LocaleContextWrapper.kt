/*
 * Builds a context whose resources use a chosen locale, using the configuration API available on
 * the running Android version.
 */
package app.text2

import android.content.Context
import android.content.ContextWrapper
import android.os.Build
import android.os.LocaleList
import java.util.Locale

class LocaleContextWrapper (base: Context) : ContextWrapper(base) {
    companion object {
        fun wrap(context: Context, newLocale: Locale): LocaleContextWrapper {
            var context = context
            val res = context.resources
            val configuration = res.configuration
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                configuration.setLocale(newLocale)
                val localeList = LocaleList(newLocale)
                // On N and later, the process-wide default locale list is also replaced, so the
                // change reaches code beyond the returned context.
                LocaleList.setDefault(localeList)
                configuration.setLocales(localeList)
                // createConfigurationContext returns a new context, and the wrapper is built
                // around that context instead of the one passed in.
                context = context.createConfigurationContext(configuration)
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                configuration.setLocale(newLocale)
                context = context.createConfigurationContext(configuration)
            } else {
                // Before JELLY_BEAN_MR1 there is no createConfigurationContext, so the existing
                // resources are updated in place and the original context is wrapped.
                @Suppress("DEPRECATION")
                configuration.locale = newLocale
                res.updateConfiguration(configuration, res.displayMetrics)
            }
            return LocaleContextWrapper(context)
        }
    }
}
