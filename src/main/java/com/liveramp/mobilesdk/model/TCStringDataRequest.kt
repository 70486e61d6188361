/*
 * Serializable form of a decoded TC string that KinesisRequest puts into a consent log record. It
 * holds the core segment, the disclosed and allowed vendor segments and the publisher segment, all
 * as plain values and id sets that kotlinx.serialization writes as JSON.
 */
package com.liveramp.mobilesdk.model

import com.liveramp.mobilesdk.tcstring.core.PublisherRestrictionEntry
import kotlinx.serialization.Serializable

/**
 * The fields of a decoded TC string, as a consent log record carries them.
 */
@Serializable
data class TCStringDataRequest(
    val core: CoreTCStringData,
    val disclosedVendors: OOBTCStringData,
    val allowedVendors: OOBTCStringData,
    val publisherTC: PublisherTCStringData
)

/**
 * Choices appear as sets of granted ids, so consent to purposes 1 and 3 is written as [1, 3].
 */
@Serializable
data class CoreTCStringData(
    val created: Long,
    val lastUpdated: Long,
    val cmpId: Int,
    val cmpVersion: Int,
    val consentScreen: Int,
    val consentLanguage: String,
    val vendorListVersion: Int,
    val policyVersion: Int,
    val isServiceSpecific: Boolean,
    val useNonStandardStacks: Boolean,
    val specialFeatureOptIns: Set<Int>,
    val purposeConsents: Set<Int>,
    val purposeLegitimateInterests: Set<Int>,
    val purposeOneTreatment: Boolean,
    val publisherCountryCode: String,
    val vendorConsents: Set<Int>,
    val vendorLegitimateInterests: Set<Int>,
    val publisherRestrictions: Set<PublisherRestrictionEntry>
)

@Serializable
data class OOBTCStringData(val vendorIds: Set<Int>?)

@Serializable
data class PublisherTCStringData(
    val purposeConsents: Set<Int>?,
    val purposeLegitimateInterests: Set<Int>?,
    val customPurposeConsents: Set<Int>?,
    val customPurposeLegitimateInterests: Set<Int>?
)
