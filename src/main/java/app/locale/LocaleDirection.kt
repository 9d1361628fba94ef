package app.locale

import android.text.TextUtils
import android.view.View
import java.util.Locale

/**
 * Writing direction of the device's current locale.
 */
object LocaleDirection {
    /**
     * True when the default locale is written right to left (Arabic, Hebrew, ...). Read on every
     * call, so a locale change is seen at once.
     */
    fun isRtl(): Boolean =
        TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL
}
