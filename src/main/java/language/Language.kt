/*
 * Lists the app languages, each pairing a line breaker with a title string resource. The companion
 * works out the current language in a fixed order. A code saved in SettingsStore wins, then the
 * code from the app_locale string resource, then en. Every lookup walks values() in declaration
 * order and returns the first constant whose settings.matchesCode accepts the tag, so declaration
 * order decides between overlapping matches.
 */
package language

import android.content.Context
import androidx.annotation.StringRes
import com.talderix.easysudokuclassic.R
import app.core.SettingsStore
import app.text2.CjkLineBreaker
import app.text2.LineBreakerBase
import app.text2.SpaceLineBreaker
import com.talderix.MyException
import logging.LibsLog
import java.util.Locale

//Application languages
enum class Language(
    val settings: LineBreakerBase,
    @StringRes val titleRes: Int
) {
    /**
     * The only constant that passes true as the SpaceLineBreaker's second argument.
     */
    ar(SpaceLineBreaker("ar", true), R.string.title_ar), //Arabic
    de(SpaceLineBreaker("de", false), R.string.title_de), //German
    en(SpaceLineBreaker("en", false), R.string.title_en), //English
    es(SpaceLineBreaker("es", false), R.string.title_es), //Spanish
    fr(SpaceLineBreaker("fr", false), R.string.title_fr), //French
    hi(SpaceLineBreaker("hi", false), R.string.title_hi), //Hindi
    hu(SpaceLineBreaker("hu", false), R.string.title_hu), //Hungarian
    /**
     * Backticks are needed because in is a Kotlin keyword.
     */
    `in`(SpaceLineBreaker("in", false), R.string.title_in), //Indonesian
    it(SpaceLineBreaker("it", false), R.string.title_it), //Italian
    /**
     * ja, zh_CN and zh_TW are the only constants built with CjkLineBreaker; every other one uses
     * SpaceLineBreaker.
     */
    ja(CjkLineBreaker("ja", false), R.string.title_ja), //Japanese
    ko(SpaceLineBreaker("ko", false), R.string.title_ko), //Korean
    ms(SpaceLineBreaker("ms", false), R.string.title_ms), //Malay
    nl(SpaceLineBreaker("nl", false), R.string.title_nl), //Dutch
    pt(SpaceLineBreaker("pt", false), R.string.title_pt), //Portuguese
    ru(SpaceLineBreaker("ru", false), R.string.title_ru), //Russian
    tr(SpaceLineBreaker("tr", false), R.string.title_tr), //Turkish
    zh_CN(CjkLineBreaker("zh_CN", false), R.string.title_zh_cn), //Simplified Chinese
    zh_TW(CjkLineBreaker("zh_TW", false), R.string.title_zh_tw); //Traditional Chinese


    companion object {

        //Default app language
        val default = en

        //Find the first [Language] that matches a language code
        private fun findByTag(tag: String?): Language? {
            // A null tag skips the loop and returns null, so callers fall through to their next
            // choice.
            tag?.let {
                for (language in values()) {
                    if (language.settings.matchesCode(tag)) {
                        return language
                    }
                }
            }
            return null
        }

        //Get the app locale language code
        private fun getLocaleTag(context: Context): String {
            // If reading the resource throws, the error is logged and the device locale's language
            // code is used instead.
            return try {
                context.getString(R.string.app_locale)
            } catch (e: Exception) {
                LibsLog.logThrowable(MyException("Caught Exception [$e]"))
                Locale.getDefault().language
            }
        }

        /**
         * Unlike getCurrentLanguage, this ignores any saved choice.
         */
        fun getLanguage2(context: Context): Language {
            return findByTag(getLocaleTag(context)) ?: default
        }

        fun getCurrentLanguage(context: Context): Language {
            return getSavedLanguage(context) ?: findByTag(getLocaleTag(context)) ?: default
        }

        fun getLocale(context: Context): Locale {
            return getCurrentLanguage(context).settings.locale
        }

        //Get the saved [Language] (if one is set)
        fun getSavedLanguage(context: Context): Language? {
            // With no stored value the default null comes back, findByTag(null) returns null, and
            // callers fall back.
            val tag = SettingsStore.obtain(context).getString("PrK1_A", null)
            return findByTag(tag)
        }

        //Save the selected [Language]
        fun saveLanguage(context: Context, lang: Language) {
            // Stores settings.code; getSavedLanguage reads it back through matchesCode, so the
            // stored code must still match its own constant.
            SettingsStore.obtain(context).setString("PrK1_A", lang.settings.code)
        }

    }

}
