package storage

import com.liveramp.mobilesdk.model.VendorList

/**
 * VendorListStore Interface
 * Provides methods to save, clear, and retrieve GVL lists
 */
internal interface VendorListStore {
    suspend fun saveVendorLists(gvl: VendorList)
    suspend fun clearVendorLists()
    /**
     * Returns a list, so more than one saved VendorList may come back.
     */
    suspend fun getVendorLists(): List<VendorList>
}
