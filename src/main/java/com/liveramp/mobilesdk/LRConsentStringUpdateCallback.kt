package com.liveramp.mobilesdk

/**
 * Told when the TC string (vendor string) or the LiveRamp string (custom vendor string) changes.
 */
interface LRConsentStringUpdateCallback {
    fun vendorStringUpdated(vendorString: String)
    fun vendorStringUpdateFailed()
    fun customVendorStringUpdated(customVendorString: String)
    fun customVendorStringUpdateFailed()
}
