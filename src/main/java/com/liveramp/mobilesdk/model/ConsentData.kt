package com.liveramp.mobilesdk.model

import com.liveramp.mobilesdk.tcstring.publishertc.PublisherConsent

/**
 * The choices held by the consent strings, or to be stored in them: ids of special features,
 * purposes (consent and legitimate interest) and vendors (consent and legitimate interest).
 */
data class ConsentData(
    val specialFeaturesAllowed: MutableSet<Int>,
    val purposesAllowed: MutableSet<Int>,
    val purposesLegIntAllowed: MutableSet<Int>,
    val vendorsAllowed: MutableSet<Int>,
    val vendorLegIntAllowed: MutableSet<Int>,
    val publisherTransparencyConsent: PublisherConsent?
)

/**
 * A vendor to check; null purpose or special feature ids take all of the vendor's own.
 */
data class VendorData(
    val vendorId: Int,
    val purposesIds: Collection<Int>?,
    val specialFeaturesIds: Collection<Int>?
)

data class VendorConsent(val vendorId: Int, val hasConsent: Boolean)
