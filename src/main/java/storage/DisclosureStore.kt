package storage

import com.liveramp.mobilesdk.model.Disclosure
import com.liveramp.mobilesdk.model.VendorDisclosureData

/**
 * DisclosureStore Interface
 * Provides methods to save and retrieve disclosures
 */
internal interface DisclosureStore {
    suspend fun saveDisclosures(vendorId: Int, disclosures: List<Disclosure>)
    /**
     * The result is nullable, so callers must handle a vendor with no stored data.
     */
    suspend fun getDisclosures(vendorId: Int): VendorDisclosureData?
}
