package ev.mana.wordeck.android.i18n

import java.util.Locale

/**
 * Holds the current UI language that [WordeckStrings] uses to pick its texts.
 */
object WordeckI18n {
    /** Language code, seeded from the device locale. */
    @Volatile
    var lang: String = Locale.getDefault().language
}
