/*
 * Requests the vendor list through the injected Retrofit client and returns the list once
 * parseVendorList has run on it. Returns null on an unsuccessful response or on any exception.
 */
package app.vendors

import com.liveramp.mobilesdk.model.VendorList
import consent.logDebug
import consent.logError
import consent.logInfo
import kotlinx.serialization.ExperimentalSerializationApi
import network.RetrofitClient

/**
 * Fetches vendor data from the Cloud.
 */
@ExperimentalSerializationApi
class VendorListFetcher(
    private val iabRetrofitClient: RetrofitClient,
) {
    suspend fun fetchVendorList(): VendorList? {
        logInfo("Fetching vendor list...")
        return try {
            val vendorListResponse = iabRetrofitClient.apiService().getVendorList()
            logDebug("Vendor list fetched: $vendorListResponse")
            if (vendorListResponse.isSuccessful) {
                // apply returns the body itself, so whatever parseVendorList returns is discarded,
                // and a null body yields null without parsing.
                vendorListResponse.body()?.apply {
                    parseVendorList()
                }
            } else {
                logError("Fetching vendor error.")
                null
            }
        } catch (e: Exception) {
            logError("Fetching vendor error.")
            null
        }
    }
}
