package app.config

import com.liveramp.mobilesdk.model.VendorList
import com.liveramp.mobilesdk.model.configuration.Configuration
import com.liveramp.mobilesdk.model.configuration.LangLocalization
import com.liveramp.mobilesdk.model.configuration.UiConfig

/**
 * What the consent screens read, filled by ConsentManager as it loads it: the configuration, the
 * texts of the resolved language, the vendor list and its translations, and the choices made.
 */
internal object ConsentConfigHolder {

    var configuration: Configuration? = null

    val uiConfig: UiConfig?
        get() = configuration?.uiConfig

    /** The texts of the resolved language. */
    var localization: LangLocalization? = null

    var vendorList: VendorList? = null

    /** Translated vendor lists by language code, as LocalizationRepository loads them. */
    var translations: Map<String, VendorList?> = emptyMap()

    /** The translation for a language, by its full code or its two-letter code. */
    fun translation(language: String): VendorList? =
        translations[language] ?: translations[language.take(2).lowercase()]

    /**
     * The ids chosen on the consent screens, one set per category.
     */
    object Purposes {
        private val purposeSet96 = mutableSetOf<Int>()
        private val purposeSet100 = mutableSetOf<Int>()
        private val purposeSet101 = mutableSetOf<Int>()
        private val purposeSet102 = mutableSetOf<Int>()
        private val purposeSet103 = mutableSetOf<Int>()

        fun purposeSet96(): MutableSet<Int> = purposeSet96
        fun purposeSet100(): MutableSet<Int> = purposeSet100
        fun purposeSet101(): MutableSet<Int> = purposeSet101
        fun purposeSet102(): MutableSet<Int> = purposeSet102
        fun purposeSet103(): MutableSet<Int> = purposeSet103
    }
}
