/*
 * Decides whether a fetched vendor list differs from the stored one and records the result through
 * setGvlUpdated on the given preferences. When the configuration selects vendor ids, only those
 * vendors are compared, first by sorted names and then by each vendor's purpose and feature sets;
 * otherwise only the full id lists are compared.
 */
package app.data

import callbacks.ConsentPreferences
import com.liveramp.mobilesdk.model.Vendor
import com.liveramp.mobilesdk.model.VendorList
import com.liveramp.mobilesdk.model.configuration.Configuration

class VendorChangeChecker {

    /**
     * Sorts each list by name and joins the names, so order is ignored: [B,A] and [A,B] both give
     * "AB" and count as unchanged; a null list gives the same empty string as an empty one.
     */
    private fun isVendorsNameListChanged(currentGvl: List<Vendor>?, oldGvl: List<Vendor>?): Boolean {
        val localSortedGvL = StringBuilder()
        currentGvl?.sortedBy { it.name }?.forEach { localSortedGvL.append(it.name) }

        val oldSortedGvL = StringBuilder()
        oldGvl?.sortedBy { it.name }?.forEach { oldSortedGvL.append(it.name) }

        return localSortedGvL.toString() != oldSortedGvL.toString()
    }

    /**
     * Returns true at the first current vendor whose purposes, special purposes, features, special
     * features or leg-int purposes gain or lose elements against the vendor with the same id in
     * oldGvl.
     */
    private fun checkEachVendorChange(currentGvl: List<Vendor>?, oldGvl: List<Vendor>?): Boolean {
        currentGvl?.forEach { currentVendor ->
            val oldVendor = oldGvl?.find { it.id == currentVendor.id }
            if (
                currentVendor.purposes!!.hasNewElements(oldVendor?.purposes!!) ||
                currentVendor.specialPurposes!!.hasNewElements(oldVendor.specialPurposes!!) ||
                currentVendor.features!!.hasNewElements(oldVendor.features!!) ||
                currentVendor.specialFeatures!!.hasNewElements(oldVendor.specialFeatures!!) ||
                currentVendor.legIntPurposes!!.hasNewElements(oldVendor.legIntPurposes!!)
            ) {
                return true
            }
        }
        return false
    }

    fun checkChanges(
        currentGvl: VendorList?,
        serverList: VendorList,
        preferences: ConsentPreferences?,
        config: Configuration?
    ) {
        val isChanged: Boolean
        if (null != currentGvl) {
            // A null config or vendor set falls back to an empty set, which sends the check to the
            // id-list branch.
            val selectiveVendorIds = config?.consentDataConfig?.vendors ?: mutableSetOf()
            if (selectiveVendorIds.isNotEmpty()) {
                val currentGvlSelectedVendors = currentGvl.vendorsList?.filter { selectiveVendorIds.contains(it.id) }
                val serverGvlSelectedVendors = serverList.vendorsList?.filter { selectiveVendorIds.contains(it.id) }
                // Per-vendor details are only compared when the name lists match.
                isChanged = if (isVendorsNameListChanged(currentGvlSelectedVendors, serverGvlSelectedVendors)) {
                    true
                } else {
                    checkEachVendorChange(currentGvlSelectedVendors, serverGvlSelectedVendors)
                }
            } else {
                val localVendorIdList = currentGvl.vendorsList?.map { it.id } ?: emptyList()
                val serverVendorIdList = serverList.vendorsList?.map { it.id } ?: emptyList()
                // Order does not matter here: [1,2] against [2,1] gives false, while [1,2] against
                // [1,2,3] gives true.
                isChanged = localVendorIdList.hasNewElements(serverVendorIdList)
            }
        } else {
            isChanged = false
        }
        preferences?.setGvlUpdated(isChanged)
    }
}
