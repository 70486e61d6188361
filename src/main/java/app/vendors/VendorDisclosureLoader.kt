package app.vendors

import app.config.VendorRepository
import app.data.PrivacyRepository
import com.liveramp.mobilesdk.model.Disclosure
import com.liveramp.mobilesdk.model.Vendor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.serialization.ExperimentalSerializationApi
import network.RetrofitClient

internal class VendorDisclosureLoader(
    private val disclosureFetcher: DisclosureFetcher?,
    private val fallbackStore: PrivacyRepository?,
    private val vendorRepository: VendorRepository?,
) {
    private fun findVendor(vendorId: Int): Vendor? = vendorRepository?.getVendor(vendorId)

    /**
     * Loads the device storage disclosures for the vendor with the given [vendorId] from the Cloud.
     * When the request succeeds and returns disclosures, they are saved to the fallback store in the background.
     * When the request fails without a parsing error, the stored disclosures are read from the fallback store.
     * If the vendor has no disclosure URL, then `null` is returned.
     * @param vendorId ID of the vendor whose disclosures are to be loaded.
     * @return The disclosures for the vendor with the given [vendorId], or null if no disclosures could be found.
     */
    @ExperimentalSerializationApi
    suspend fun loadDisclosures(vendorId: Int): List<Disclosure>? {
        // An unknown vendor, or one without a disclosure URL, skips the fetch and returns null.
        findVendor(vendorId)?.deviceStorageDisclosureUrl?.let { url ->
            val fetchResult = disclosureFetcher?.fetchDisclosures(
                RetrofitClient("https://disclosures.cmp.example/", 5L),
                url
            )
            if (fetchResult?.first == true && fetchResult.second != null) {
                // The save runs in its own IO scope, so the disclosures return without waiting for
                // it and the save is not cancelled with the caller.
                CoroutineScope(Dispatchers.IO).launch {
                    fallbackStore?.saveDisclosures(vendorId, fetchResult.second!!)
                }
                return fetchResult.second
            } else if (fetchResult?.first == false && fetchResult?.second == null) {
                return fallbackStore?.getDisclosures(vendorId)
            } else {
                // Reached after a parse error, or when disclosureFetcher is null, so both give
                // null without reading the stored copy.
                return fetchResult?.second
            }
        }

        return null
    }
}
