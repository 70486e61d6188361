/*
 * Downloads a vendor's device storage disclosures from the given URL and reports the outcome as a
 * pair. The first value is true when the response arrived, even if it could not be parsed. The
 * second value is the filtered list of disclosures, or null.
 */
package app.vendors

import com.liveramp.mobilesdk.model.Disclosure
import consent.ConsentMapper
import consent.logDebug
import consent.logError
import consent.logInfo
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerializationException
import network.RetrofitClient
import ui.normalizeUrlToHttps

/**
 * Fetches vendor disclosures from the Cloud.
 */
class DisclosureFetcher {
    @ExperimentalSerializationApi
    suspend fun fetchDisclosures(retrofitClient: RetrofitClient, url: String): Pair<Boolean, List<Disclosure>?> {
        logInfo("Fetching vendor disclosure data...")
        try {
            val safeUrl = url.normalizeUrlToHttps()
            val deviceStorageResponse = retrofitClient.apiService().getDeviceStorageDisclosures(safeUrl)

            logDebug("Got vendor disclosure data: $deviceStorageResponse")
            return if (deviceStorageResponse.isSuccessful) {
                // A successful response with no body passes null to
                // ConsentMapper.filterDisclosures rather than failing.
                Pair(true, ConsentMapper.filterDisclosures(deviceStorageResponse.body()?.disclosures))
            } else {
                logError("Fetching vendor disclosure data failed with error.")
                Pair(false, null)
            }
        } catch (ex: SerializationException) {
            logError("Parsing vendor disclosure data failed with error. ${ex.message}")
            // A parse failure returns true with a null list, so callers can tell it apart from a
            // failed request, which returns false.
            return Pair(true, null)
        } catch (e: Exception) {
            logError("Fetching vendor disclosure data failed with error. ${e.message}")
        }

        // Reached only after a non-serialization exception, since every other path returns inside
        // the try.
        return Pair(false, null)
    }
}
