/*
 * Builds a per-language map of vendor lists by reading bundled fallback lists for each supported
 * locale while fetching the selected language over the network at the same time. The fetched list
 * is then stored under the selected language key, after the fallback writes have finished. Both
 * paths skip English. The companion looks up a language's localization or topics by reading a
 * field named after the language code, falling back to the English field when that lookup throws.
 */
package localization

import callbacks.VendorListSource
import com.liveramp.mobilesdk.model.VendorList
import com.liveramp.mobilesdk.model.configuration.Configuration
import com.liveramp.mobilesdk.model.configuration.LangLocalization
import com.liveramp.mobilesdk.model.configuration.LangTopic
import consent.Logger
import java.util.Locale
import network.RetrofitClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext

class LocalizationRepository(
    val client: RetrofitClient,
    private val vendorListSource: VendorListSource?
) : BaseRepository() {

    /**
     * Insertion-ordered; a failed fallback read stores null under its code rather than leaving the
     * key absent.
     */
    var vendorLists: MutableMap<String, VendorList?> = LinkedHashMap()
        private set

    private suspend fun fetchTranslation(selectedLanguage: String): VendorList? {

        // No request for English; loadTranslations then succeeds without storing anything.
        if (selectedLanguage == "en") {
            return null
        }

        Logger.info(this, "Fetching selected language translations...")

        return try {
            // Only the first two characters are requested, e.g. "de-AT" fetches "de".
            val languageCode = if (selectedLanguage.length > 2) selectedLanguage.substring(0, 2) else selectedLanguage

            val response = client.apiService().fetchVendorList(languageCode)

            Logger.debug(this, "Localization: $response")

            if (response.isSuccessful) {
                // A successful response with an empty body yields null, which loadTranslations
                // reports as failure.
                response.body()?.also {
                    it.parseVendorList()
                }
            } else {
                Logger.error(this, "Fetching selected language error. ${response.message()}")
                null
            }
        } catch (e: Exception) {
            Logger.error(this, "Fetching selected language error. $e")
            null
        }
    }

    private suspend fun loadFallbackTranslations(configuration: Configuration?) {

        Logger.debug(this, "Loading fallback translations...")

        configuration?.supportedLocales?.forEach { locale ->

            val language = if (locale.length > 2) locale.substring(0, 2) else locale
            // e.g. locale "FR-ca" becomes key "fr".
            val languageCode = language.lowercase(Locale.getDefault())

            if (languageCode != "en") {
                // A missing source or an unreadable file gives null, which overwrites any earlier
                // entry for that code.
                val vendorList = vendorListSource?.readVendorList(
                    String.format("purposes-%s.json", languageCode)
                )
                    ?.also { vl -> vl.parseVendorList() }

                vendorLists[languageCode] = vendorList
            }
        }

        Logger.debug(this, "Loading fallback translations finished.")
    }

    suspend fun loadTranslations(configuration: Configuration?, selectedLanguage: String): Boolean {
        return withContext(Dispatchers.IO) {
            try {
                // Both tasks run concurrently on the IO dispatcher; the fallback one is awaited
                // first, so a fetched list replaces a bundled one with the same key.
                val fallbackTask = async { loadFallbackTranslations(configuration) }
                val vendorListTask = async { fetchTranslation(selectedLanguage) }

                fallbackTask.await()
                val vendorList = vendorListTask.await()

                if (selectedLanguage != "en") {
                    // Fallback entries already written stay in the map even when this returns
                    // false.
                    if (vendorList == null) return@withContext false

                    // The key is the untruncated selectedLanguage, so "de-AT" is stored beside the
                    // fallback "de" entry.
                    vendorLists[selectedLanguage] = vendorList
                }
                true

            } catch (e: Exception) {
                Logger.error(this, "Error occurred while getting translations. $e")
                false
            }
        }
    }

    companion object {

        fun findLocalization(selectedLanguage: String, configuration: Configuration?): LangLocalization? {
            if (configuration == null) {
                Logger.warn(this, "Localization not available.")
                return null
            }

            return try {
                if (configuration.localization != null) {
                    // The localization object holds one field per language code
                    configuration.localization!!::class.java.getDeclaredField(selectedLanguage).apply {
                        // Lets a non-public field be read.
                        isAccessible = true
                    }[configuration.localization!!] as LangLocalization?
                } else {
                    // With no localization object there is no English fallback either.
                    null
                }
            } catch (e: Exception) {
                Logger.warn(this, "Localization not available. ${e.localizedMessage}")
                configuration.localization?.en
            }
        }

        fun findTopics(selectedLanguage: String, configuration: Configuration?): List<LangTopic>? {
            if (configuration == null) {
                Logger.warn(this, "Topics not available.")
                return null
            }

            return try {
                // Same lookup as findLocalization, but the field value is cast to a list of
                // topics.
                if (configuration.topics != null) {
                    // The topics object holds one field per language code
                    configuration.topics!!::class.java
                            .getDeclaredField(selectedLanguage).apply {
                                isAccessible = true
                            }[configuration.topics!!] as List<LangTopic>?
                } else {
                    // With no topics object there is no English fallback either.
                    null
                }
            } catch (e: Exception) {
                Logger.warn(this, "Topics not available. ${e.localizedMessage}")
                // Any lookup failure, including an unknown language code, falls back to the
                // English topics.
                configuration.topics?.en
            }
        }
    }
}
