/*
 * Turns decoded consent strings into request models and into merged sets of allowed ids, then
 * answers per-vendor consent questions from those sets. toRequest copies one decoded string field
 * by field into a TCStringDataRequest. buildConsentData merges the core and publisher segments of
 * two decoded strings into a ConsentData, shifting the second string's ids. checkVendorConsents
 * calls buildConsentData once and checks each requested vendor against it and the vendor list.
 * filterDisclosures and isUpdatedAfter stand alone, and isUpdatedAfter decodes raw strings itself
 * with ConsentStringDecoder.
 */
package consent

import com.liveramp.mobilesdk.model.ConsentData
import com.liveramp.mobilesdk.model.CoreTCStringData
import com.liveramp.mobilesdk.model.Disclosure
import com.liveramp.mobilesdk.model.OOBTCStringData
import com.liveramp.mobilesdk.model.PublisherTCStringData
import com.liveramp.mobilesdk.model.TCStringDataRequest
import com.liveramp.mobilesdk.model.Vendor
import com.liveramp.mobilesdk.model.VendorConsent
import com.liveramp.mobilesdk.model.VendorData
import com.liveramp.mobilesdk.model.VendorList
import com.liveramp.mobilesdk.model.configuration.Configuration
import com.liveramp.mobilesdk.tcstring.publishertc.PublisherConsent
import com.liveramp.mobilesdk.util.Instant
import consentstring.ConsentStringDecoder
import consentstring.DecodedConsentString

class ConsentMapper {
    /**
     * All members are companion functions that keep no state, so they can be called in any order
     * without an instance.
     */
    companion object {
        fun toRequest(tcStringData: DecodedConsentString): TCStringDataRequest {
            // Null when the string has no publisher segment; each publisher field below then
            // becomes null instead of failing.
            val publisherTcStringData = tcStringData.publisherSegment()
            // Arguments are positional, so their order must follow the constructors; swapping two
            // of the same type would compile and silently misplace data. A missing disclosed or
            // allowed vendors segment gives an OOBTCStringData holding null.
            return TCStringDataRequest(
                CoreTCStringData(
                    tcStringData.coreString().created().toEpochMilli(),
                    tcStringData.coreString().lastUpdated().toEpochMilli(),
                    tcStringData.coreString().cmpId(),
                    tcStringData.coreString().cmpVersion(),
                    tcStringData.coreString().consentScreen(),
                    tcStringData.coreString().consentLanguage(),
                    tcStringData.coreString().vendorListVersion(),
                    tcStringData.coreString().policyVersion(),
                    tcStringData.coreString().isServiceSpecific(),
                    tcStringData.coreString().useNonStandardStacks(),
                    tcStringData.coreString().specialFeatureOptIns(),
                    tcStringData.coreString().purposeConsents(),
                    tcStringData.coreString().purposeLegitimateInterests(),
                    tcStringData.coreString().purposeOneTreatment(),
                    tcStringData.coreString().publisherCountryCode(),
                    tcStringData.coreString().vendorConsents(),
                    tcStringData.coreString().vendorLegitimateInterests(),
                    tcStringData.coreString().publisherRestrictions()
                ),
                OOBTCStringData(tcStringData.disclosedVendorsSegment()?.vendorIds()),
                OOBTCStringData(tcStringData.allowedVendorsSegment()?.vendorIds()),
                PublisherTCStringData(
                    publisherTcStringData?.purposeConsents(),
                    publisherTcStringData?.purposeLegitimateInterests(),
                    publisherTcStringData?.customPurposeConsents(),
                    publisherTcStringData?.customPurposeLegitimateInterests()
                )
            )
        }

        /**
         * Unions the allowed ids of both strings into one ConsentData; the publisher part also
         * depends on config.
         */
        fun buildConsentData(
            tcStringData: DecodedConsentString?,
            liveRampTcStringData: DecodedConsentString?,
            config: Configuration?
        ): ConsentData? {
            // Either string may be null on its own; the result is null only when both are.
            if (tcStringData == null && liveRampTcStringData == null) {
                return null
            }

            // Sets drop duplicates, so an id present in both strings after shifting is stored
            // once.
            val purposesAllowed = mutableSetOf<Int>()
            val specialFeaturesAllowed = mutableSetOf<Int>()
            val purposesLegIntAllowed = mutableSetOf<Int>()
            val vendorsAllowed = mutableSetOf<Int>()
            val vendorLegIntAllowed = mutableSetOf<Int>()

            // The first string's ids are added unchanged; a string without a core segment adds
            // nothing.
            tcStringData?.coreString()?.let { coreTcString ->
                specialFeaturesAllowed.addAll(coreTcString.specialFeatureOptIns())
                purposesAllowed.addAll(coreTcString.purposeConsents())
                purposesLegIntAllowed.addAll(coreTcString.purposeLegitimateInterests())
                vendorsAllowed.addAll(coreTcString.vendorConsents())
                vendorLegIntAllowed.addAll(coreTcString.vendorLegitimateInterests())
            }

            // Ids from the second string are shifted by fixed offsets before being merged
            liveRampTcStringData?.coreString()?.let { coreTcString ->
                specialFeaturesAllowed.addAll(coreTcString.specialFeatureOptIns().map { it + 12 })
                // Example: purpose 3 in the second string is stored as 27 and vendor 5 as 10005; a
                // first-string id equal to a shifted one merges with it.
                purposesAllowed.addAll(coreTcString.purposeConsents().map { it + 24 })
                purposesLegIntAllowed.addAll(coreTcString.purposeLegitimateInterests().map { it + 24 })
                vendorsAllowed.addAll(coreTcString.vendorConsents().map { it + 10_000 })
                vendorLegIntAllowed.addAll(coreTcString.vendorLegitimateInterests().map { it + 10_000 })
            }
            // Publisher purpose ids use the same +24 shift as core purposes; a missing segment
            // contributes an empty set.
            val publisherConsent = (tcStringData?.publisherSegment()?.purposeConsents() ?: setOf())
                .union(liveRampTcStringData?.publisherSegment()?.purposeConsents()?.map { it + 24 } ?: setOf())
            val publisherLI = (tcStringData?.publisherSegment()?.purposeLegitimateInterests() ?: setOf())
                .union(liveRampTcStringData?.publisherSegment()?.purposeLegitimateInterests()?.map { it + 24 } ?: setOf())

            val isAnyPubConsent = publisherConsent.isNotEmpty()
            val isAnyPubLegInt = publisherLI.isNotEmpty()
            // Only an explicit true enables the publisher part; a null config or missing flag
            // yields no PublisherConsent.
            val isPubTCEnabled =
                config?.consentDataConfig?.publisher?.enabled == true

            // Locked purposes count as publisher input even when neither string has publisher
            // consents or legitimate interests.
            val isAnyPubTCLocked =
                config?.consentDataConfig?.publisher?.lockedPurposes?.isNotEmpty() ?: false

            // Elvis binds tighter than &&, so a null config makes the right side false. Example:
            // publisher consents {1} with configured purposes non-empty gives true; no publisher
            // consents and no locked purposes gives false whatever is configured.
            val isCustomConsent =
                (isAnyPubConsent || isAnyPubTCLocked) && config?.consentDataConfig?.publisher?.purposes?.isNotEmpty() ?: false
            val isCustomLI =
                (isAnyPubLegInt || isAnyPubTCLocked) && config?.consentDataConfig?.publisher?.legIntPurposes?.isNotEmpty() ?: false

            return ConsentData(
                specialFeaturesAllowed,
                purposesAllowed,
                purposesLegIntAllowed,
                vendorsAllowed,
                vendorLegIntAllowed,
                if (isPubTCEnabled) PublisherConsent(isCustomConsent, isCustomLI) else null
            )
        }

        /**
         * @param vendorsToCheck : A list of [VendorData] that needed to be checked.
         * @param tcStringData : Decoded consent from [ConsentStringDecoder] model.
         * @param config : [Configuration] model.
         * @param vendorList : [VendorList] model.
         * @return A list of [VendorConsent] which indicating agreed consent data for each vendor.
         */
        fun checkVendorConsents(
            vendorsToCheck: List<VendorData>,
            tcStringData: DecodedConsentString?,
            liveRampTcStringData: DecodedConsentString?,
            config: Configuration?,
            vendorList: VendorList?
        ): List<VendorConsent> {
            val vendorConsents = mutableListOf<VendorConsent>()
            // Built once before the loop; it is null when both strings are null, and every check
            // below that needs it then fails.
            val consentData = buildConsentData(tcStringData, liveRampTcStringData, config)
            // Each of the three branches adds exactly one VendorConsent, so the result lines up
            // with vendorsToCheck. A vendor id missing from the list, or a null vendorList, leaves
            // currentVendor null.
            vendorsToCheck.forEach { vendorData ->
                val currentVendor: Vendor? =
                    vendorList?.vendorsList?.firstOrNull { it.id == vendorData.vendorId }
                // If vendorData has taken purposes and specialFeatures as empty arrays,
                // then only the vendor's allowed and legitimate interest lists are checked.
                if (vendorData.purposesIds?.isEmpty() == true &&
                    vendorData.specialFeaturesIds?.isEmpty() == true
                ) {
                    // Reached only for non-null empty lists; null lists fall through to the later
                    // branches. Here the vendor's own declarations decide which allowed-vendor
                    // sets must hold it, and a null vendor declares none.
                    val isVendorEnabledInPublisherVendors = !currentVendor?.purposes.isNullOrEmpty()
                    val isVendorLegitEnabledInPublisherVendors = !currentVendor?.legIntPurposes.isNullOrEmpty()
                    val vendorIdInAllowedVendors = consentData?.vendorsAllowed?.contains(vendorData.vendorId) == true
                    val vendorIdInLegitVendorsAllowed = consentData?.vendorLegIntAllowed?.contains(vendorData.vendorId) == true

                    // Example: a vendor declaring both purposes and LI purposes must be in
                    // vendorsAllowed and vendorLegIntAllowed; one declaring only purposes needs
                    // just vendorsAllowed; one declaring neither is false.
                    val isVendorEnabled =
                        if (isVendorEnabledInPublisherVendors && isVendorLegitEnabledInPublisherVendors) {
                            vendorIdInAllowedVendors && vendorIdInLegitVendorsAllowed
                        } else if (isVendorEnabledInPublisherVendors) vendorIdInAllowedVendors
                        else if (isVendorLegitEnabledInPublisherVendors) vendorIdInLegitVendorsAllowed
                        else false

                    vendorConsents.add(
                        VendorConsent(
                            vendorData.vendorId,
                            isVendorEnabled
                        )
                    )
                } else if (vendorData.purposesIds?.let { ids ->
                        currentVendor?.purposes?.union(currentVendor?.legIntPurposes ?: linkedSetOf<Int>())
                            ?.containsAll(ids) == false
                    } == true ||
                    vendorData.specialFeaturesIds?.any {
                        // A null specialFeatures list on the vendor makes contains yield null, so
                        // this check rejects nothing; likewise a vendor with null purposes skips
                        // the purpose check above, and null request lists skip their checks.
                        currentVendor?.specialFeatures?.contains(it) == false
                    } == true ||
                    currentVendor == null
                ) {
                    // If not all of the vendorData purposesIds and specialFeaturesIds exist in vendor lists,
                    // or the vendor is unknown, then we return false
                    vendorConsents.add(
                        VendorConsent(
                            vendorData.vendorId,
                            false
                        )
                    )
                } else {

                    // currentVendor is non-null here because the previous branch took null.
                    // Requested ids are kept only if the vendor declares them as consent purposes,
                    // and firstOrNull returns that same id. A null request list falls back to
                    // every declared purpose. Example: vendor purposes {1,2}, LI purposes {7},
                    // request [1,7] gives {1} here and {7} below.
                    val purposesIds: MutableSet<Int> = vendorData.purposesIds?.mapNotNull {
                        if (currentVendor?.purposes?.contains(it) == true) {
                            currentVendor.purposes!!.firstOrNull { purpose -> purpose == it }
                        } else null
                    }?.toMutableSet() ?: currentVendor.purposes?.toMutableSet() ?: mutableSetOf()

                    // Same filter against LI purposes, so an id declared in both lists lands in
                    // both sets and must pass both checks.
                    val legIntPurposesIds: MutableSet<Int> = vendorData.purposesIds?.mapNotNull {
                        if (currentVendor.legIntPurposes?.contains(it) == true) {
                            currentVendor.legIntPurposes!!.firstOrNull { purpose -> purpose == it }
                        } else null
                    }?.toMutableSet() ?: currentVendor.legIntPurposes?.toMutableSet() ?: mutableSetOf()

                    // Requested special features are used without filtering; null means all the
                    // vendor's declared ones are required.
                    val specialFeaturesIds: Collection<Int> =
                        vendorData.specialFeaturesIds ?: (currentVendor.specialFeatures?.toMutableSet()
                            ?: mutableSetOf())

                    // Check given purposes are enabled or not
                    val isPurposesEnabled = purposesIds.isEmpty() || (
                            consentData?.vendorsAllowed?.contains(
                                vendorData.vendorId
                            ) == true &&
                                    consentData.purposesAllowed.containsAll(purposesIds)
                            )

                    // Check given specialFeatures are enabled or not
                    val isSpecialFeaturesEnabled =
                        specialFeaturesIds.isEmpty() || consentData?.specialFeaturesAllowed?.containsAll(
                            specialFeaturesIds
                        ) == true

                    // Check given LI purposes are enabled or not
                    val isLegIntEnabled = legIntPurposesIds.isEmpty() || (
                            consentData?.purposesLegIntAllowed?.containsAll(
                                legIntPurposesIds
                            ) == true &&
                                    consentData.vendorLegIntAllowed.contains(vendorData.vendorId)
                            )

                    // Final consent value which is summarize all of above
                    val consent = isPurposesEnabled && isLegIntEnabled && isSpecialFeaturesEnabled

                    // Each of the three checks passes on an empty set. Otherwise consent needs the
                    // vendor in vendorsAllowed with all purposes allowed, all special features
                    // opted in, and the vendor in vendorLegIntAllowed with all LI purposes
                    // allowed.
                    vendorConsents.add(
                        VendorConsent(
                            vendorData.vendorId,
                            consent
                        )
                    )

                }
            }
            return vendorConsents
        }

        /**
         * Keeps a disclosure if at least one of identifier, type, domain or purposes is set; a
         * null list gives null and an empty list stays empty.
         */
        fun filterDisclosures(disclosures: List<Disclosure>?): List<Disclosure>? =
            disclosures?.filter {
                it?.identifier != null || it?.type != null || it?.domain != null || it?.purposes != null
            }

        /**
         * Checks whether either consent string was last updated after the given timestamp.
         * A missing or empty consent string counts as a timestamp of 0.
         */
        fun isUpdatedAfter(
            lastGrantAllConsentTimestamp: Long,
            defaultConsentString: String?,
            savedConsentString: String?,
        ): Boolean {
            // A new decoder is created for each non-empty string; null or empty input skips
            // decoding.
            val decodedDefaultConsentString = if (!defaultConsentString.isNullOrEmpty()) ConsentStringDecoder().decode(defaultConsentString) else null
            val decodedSavedConsentString = if (!savedConsentString.isNullOrEmpty()) ConsentStringDecoder().decode(savedConsentString) else null

            val timestampDefault: Instant? = decodedDefaultConsentString?.coreString()?.lastUpdated()
            val timestampSaved: Instant? = decodedSavedConsentString?.coreString()?.lastUpdated()

            // The comparison is strict, so a string updated at exactly the given millisecond does
            // not count. Example: timestamp 1000 with the default string updated at 1500 and no
            // saved string gives true.
            return (timestampDefault?.toEpochMilli() ?: 0L) > lastGrantAllConsentTimestamp ||
                (timestampSaved?.toEpochMilli() ?: 0L) > lastGrantAllConsentTimestamp
        }
    }
}
