package storage

import com.liveramp.mobilesdk.model.Vendor

/**
 * VendorStore Interface
 * Provides methods to save, clear, and retrieve vendors
 */
internal interface VendorStore {
    suspend fun saveVendors(vendors: List<Vendor>)
    suspend fun clearVendors()
    /**
     * Returns only ids, for callers that need no full Vendor objects.
     */
    suspend fun getVendorIds(): List<Int>
    suspend fun getVendors(): List<Vendor>
}
