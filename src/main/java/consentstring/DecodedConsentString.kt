/*
 * Holds a decoded TC string and builds such values for encoding. ConsentStringDecoder fills all
 * four DecodedConsentString slots, while ConsentStringEncoder reads only the core and the
 * publisher segment. DecodedConsentStringBuilder collects core fields through chained setters. On
 * build it wraps them in a CoreString with the version fixed at 2, plus the optional publisher
 * segment. The two vendors segments of a built value therefore stay null.
 */
package consentstring

import com.liveramp.mobilesdk.tcstring.core.PublisherRestrictionEntry
import com.liveramp.mobilesdk.util.Instant
import segments.PublisherSegmentData

/**
 * A TC string's segments: the core segment, and the optional publisher TC, disclosed vendors and
 * allowed vendors segments.
 */
class DecodedConsentString(
    private val coreString: CoreString,
    private val publisherSegment: PublisherSegmentData? = null,
    private val disclosedVendorsSegment: VendorsSegment? = null,
    private val allowedVendorsSegment: VendorsSegment? = null
) {
    fun coreString(): CoreString = coreString
    /**
     * Null when the string had no type-3 segment or the builder was never given one.
     * ConsentStringEncoder then writes the core segment alone.
     */
    fun publisherSegment(): PublisherSegmentData? = publisherSegment
    /**
     * ConsentStringEncoder writes neither vendors segment, so both are dropped when a decoded
     * value is encoded again.
     */
    fun disclosedVendorsSegment(): VendorsSegment? = disclosedVendorsSegment
    fun allowedVendorsSegment(): VendorsSegment? = allowedVendorsSegment
}

/**
 * The fields of the core segment, in TC string order.
 */
class CoreString(
    private val version: Int,
    private val created: Instant,
    private val lastUpdated: Instant,
    private val cmpId: Int,
    private val cmpVersion: Int,
    private val consentScreen: Int,
    private val consentLanguage: String,
    private val vendorListVersion: Int,
    private val policyVersion: Int,
    private val isServiceSpecific: Boolean,
    private val useNonStandardStacks: Boolean,
    private val specialFeatureOptIns: Set<Int>,
    private val purposeConsents: Set<Int>,
    private val purposeLegitimateInterests: Set<Int>,
    private val purposeOneTreatment: Boolean,
    private val publisherCountryCode: String,
    private val vendorConsents: Set<Int>,
    private val vendorLegitimateInterests: Set<Int>,
    private val publisherRestrictions: Set<PublisherRestrictionEntry>
) {
    fun version() = version
    /**
     * Encoded as toEpochMilli() / 100 and decoded times 100, so 1234 ms comes back as 1200 ms.
     */
    fun created() = created
    fun lastUpdated() = lastUpdated
    fun cmpId() = cmpId
    fun cmpVersion() = cmpVersion
    fun consentScreen() = consentScreen
    /**
     * Two letters, each stored as 6 bits counted from 'A'. The encoder uppercases the first two
     * characters and needs at least two, so "en" is written as 4 and 13.
     */
    fun consentLanguage() = consentLanguage
    fun vendorListVersion() = vendorListVersion
    fun policyVersion() = policyVersion
    fun isServiceSpecific() = isServiceSpecific
    fun useNonStandardStacks() = useNonStandardStacks
    fun specialFeatureOptIns() = specialFeatureOptIns
    fun purposeConsents() = purposeConsents
    fun purposeLegitimateInterests() = purposeLegitimateInterests
    fun purposeOneTreatment() = purposeOneTreatment
    fun publisherCountryCode() = publisherCountryCode
    fun vendorConsents() = vendorConsents
    fun vendorLegitimateInterests() = vendorLegitimateInterests
    /**
     * Kept in the order they were read, because the decoder collects the entries into a
     * LinkedHashSet.
     */
    fun publisherRestrictions() = publisherRestrictions
}

/**
 * A disclosed vendors or allowed vendors segment.
 */
class VendorsSegment(private val vendorIds: Set<Int>) {
    fun vendorIds(): Set<Int> = vendorIds
}

/**
 * Builds a version 2 consent string's fields; unset fields are 0, empty or false.
 */
class DecodedConsentStringBuilder {
    /**
     * Defaults are Instant(0) for timestamps, 0 for numbers, false for flags and empty sets. The
     * language and country codes start as "EN" and "AA", and "AA" is written as two zero letters.
     */
    private var created = Instant(0)
    private var updated = Instant(0)
    private var cmpId = 0
    private var cmpVersion = 0
    private var consentScreen = 0
    private var consentLanguage = "EN"
    private var vendorListVersion = 0
    private var policyVersion = 0
    private var isServiceSpecific = false
    private var useNonStandardStacks = false
    private var specialFeatures = emptySet<Int>()
    private var purposes = emptySet<Int>()
    private var legIntPurposes = emptySet<Int>()
    private var purposeOneTreatment = false
    private var publisherCc = "AA"
    private var vendorsAllowed = emptySet<Int>()
    private var vendorLegIntAllowed = emptySet<Int>()
    private var publisherRestrictions = emptySet<PublisherRestrictionEntry>()
    /**
     * Stays null unless publisherSegment is called, and build passes it through as it is.
     */
    private var publisherSegment: PublisherSegmentData? = null

    /**
     * Each setter stores its value and returns this builder, so calls chain and a repeated call
     * overwrites the earlier value.
     */
    fun created(value: Instant) = apply { created = value }
    fun updated(value: Instant) = apply { updated = value }
    fun cmpId(value: Int) = apply { cmpId = value }
    fun cmpVersion(value: Int) = apply { cmpVersion = value }
    fun consentScreen(value: Int) = apply { consentScreen = value }
    fun consentLanguage(value: String) = apply { consentLanguage = value }
    fun vendorListVersion(value: Int) = apply { vendorListVersion = value }
    fun policyVersion(value: Int) = apply { policyVersion = value }
    fun isServiceSpecific(value: Boolean) = apply { isServiceSpecific = value }
    fun useNonStandardStacks(value: Boolean) = apply { useNonStandardStacks = value }
    fun specialFeatures(value: Set<Int>) = apply { specialFeatures = value }
    fun purposes(value: Set<Int>) = apply { purposes = value }
    fun legIntPurposes(value: Set<Int>) = apply { legIntPurposes = value }
    fun purposeOneTreatment(value: Boolean) = apply { purposeOneTreatment = value }
    fun publisherCc(value: String) = apply { publisherCc = value }
    fun vendorsAllowed(value: Set<Int>) = apply { vendorsAllowed = value }
    fun vendorLegIntAllowed(value: Set<Int>) = apply { vendorLegIntAllowed = value }
    fun publisherRestrictions(value: Set<PublisherRestrictionEntry>) = apply { publisherRestrictions = value }
    fun publisherSegment(value: PublisherSegmentData) = apply { publisherSegment = value }

    /**
     * Reads the fields as they are at call time, so later setter calls affect only later builds.
     * The same set objects go into the CoreString.
     */
    fun build() = DecodedConsentString(
        CoreString(
            2, created, updated, cmpId, cmpVersion, consentScreen, consentLanguage, vendorListVersion,
            policyVersion, isServiceSpecific, useNonStandardStacks, specialFeatures, purposes,
            legIntPurposes, purposeOneTreatment, publisherCc, vendorsAllowed, vendorLegIntAllowed,
            publisherRestrictions
        ),
        publisherSegment
    )
}
