package app.config

import app.data.PrivacyRepository
import app.data.VendorChangeChecker
import app.vendors.VendorListFetcher
import callbacks.VendorListSource
import com.liveramp.mobilesdk.model.Vendor
import com.liveramp.mobilesdk.model.VendorList
import consent.Logger

/**
 * The global vendor list: fetched and stored, or else the stored one, or else the one the app
 * ships.
 */
internal class VendorRepository(
    private val fetcher: VendorListFetcher,
    private val storage: PrivacyRepository?,
    private val vendorListSource: VendorListSource?
) {
    private var vendorList: VendorList? = null

    /**
     * Fetches the list; a fetched list is compared with the stored one (the result goes to the
     * GVL-updated flag) and then stored. Returns whether the list was fetched.
     */
    suspend fun fetchVendorList(): Boolean? {
        val fetched = fetcher.fetchVendorList()
        if (fetched != null) {
            VendorChangeChecker().checkChanges(storedVendorList(), fetched, storage?.preferences, ConsentConfigHolder.configuration)
            storage?.saveVendorList(fetched)
            vendorList = fetched
            return true
        }
        Logger.warning(this, "Vendor list not fetched, using the stored or the bundled one.")
        vendorList = storedVendorList() ?: vendorListSource?.readVendorList(BUNDLED_VENDOR_LIST)?.apply { parseVendorList() }
        return false
    }

    private suspend fun storedVendorList(): VendorList? = storage?.getVendorList()?.takeUnless { it.vendorsList.isNullOrEmpty() }

    fun getVendorList(): VendorList? = vendorList

    fun getVendor(id: Int): Vendor? = vendorList?.vendorsList?.firstOrNull { it.id == id }

    private companion object {
        const val BUNDLED_VENDOR_LIST = "vendor-list.json"
    }
}
