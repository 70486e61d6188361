package app.config

import analytics.KinesisRequest
import app.data.PrivacyRepository
import callbacks.ConsentPreferences
import consent.Logger
import consent.TcStringEncoder
import com.liveramp.mobilesdk.Error
import com.liveramp.mobilesdk.LRConsentStringUpdateCallback
import com.liveramp.mobilesdk.lrcallbacks.LRPLSyncCallback
import com.liveramp.mobilesdk.model.ConsentData
import com.liveramp.mobilesdk.model.EventOrigin
import com.liveramp.mobilesdk.model.VendorList
import com.liveramp.mobilesdk.util.Instant
import com.liveramp.mobilesdk.util.PreferenceKeys
import com.liveramp.plsdkandroid.model.PLSubjectData
import com.liveramp.plsdkandroid.util.PLSynchronizationStatus
import network.RetrofitClient
import consentstring.ConsentStringDecoder
import consentstring.ConsentStringEncoder
import consentstring.DecodedConsentString
import consentstring.DecodedConsentStringBuilder
import segments.PublisherSegmentData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Holds the current consent string and its decoded form, and rebuilds both from vendor list,
 * configuration and user choices. tcfV2Enabled selects which id range is used and which preference
 * key the string is read from and written to.
 */
internal class ConsentStringManager(
    private val tcfV2Enabled: Boolean,
    var callback: LRConsentStringUpdateCallback?,
    private val storage: PrivacyRepository?,
    private val vendorListProvider: VendorRepository?,
    private val preferences: ConsentPreferences?,
    private val configProvider: ConfigFetcher?,
    private val encoder: ConsentStringEncoder,
    private val decoder: ConsentStringDecoder
) {
    /**
     * Kept in step with consentString: each place that sets the string here also decodes it or
     * assigns the object it was encoded from.
     */
    var decodedConsent: DecodedConsentString? = null

    var consentString: String? = null

    /**
     * Loads the string saved for the current mode and decodes it; when nothing is stored, both
     * fields stay null.
     */
    init {
        consentString =
            if (tcfV2Enabled) preferences?.getLiveRampTcString() else preferences?.getTcString()
        consentString?.let { decodedConsent = decoder.decode(it) }
    }

    /**
     * A configuration or version that is missing is stored as 0.
     */
    private fun writeConfigurationVersion() {
        preferences?.setLiveRampTcfConfigVersion(configProvider?.configuration?.configurationVersion ?: 0)
    }

    /**
     * Requires consentString to be non-null. Writes each field of the decoded core string and
     * publisher segment into its own preference.
     */
    private fun writeConsentFields() {
        // Clearing first drops restrictions stored for purposes that the new string no longer has,
        // because the loop below only writes purposes that are present.
        preferences?.clearPublisherRestrictions()
        preferences?.setTcString(consentString!!)
        val fields = decodedConsent?.coreString()
        // A missing country code is stored as "AA".
        preferences?.saveConsent(
            fields?.cmpId(),
            fields?.cmpVersion(),
            fields?.policyVersion(),
            fields?.publisherCountryCode() ?: "AA",
            if (fields?.purposeOneTreatment() == true) 1 else 0
        )
        // Booleans are stored as 1 or 0, and a missing field counts as 0.
        preferences?.setUseNonStandardStacks(if (fields?.useNonStandardStacks() == true) 1 else 0)

        // let is called without a safe call, so the block always runs. A missing list still
        // overwrites the stored value with formatBits(0, null).
        fields?.vendorConsents().let {
            // The largest id gives the bit length, so vendors {2, 5} become formatBits(5, {2, 5}).
            // An empty or missing set gives length 0.
            preferences?.setVendorConsents(TcStringEncoder.formatBits(it?.maxOrNull() ?: 0, it))
        }
        fields?.vendorLegitimateInterests().let {
            preferences?.setVendorLegitimateInterests(TcStringEncoder.formatBits(it?.maxOrNull() ?: 0, it))
        }
        fields?.purposeConsents().let {
            preferences?.setPurposeConsents(TcStringEncoder.formatBits(it?.maxOrNull() ?: 0, it))
        }
        fields?.purposeLegitimateInterests().let {
            preferences?.setPurposeLegitimateInterests(TcStringEncoder.formatBits(it?.maxOrNull() ?: 0, it))
        }
        fields?.specialFeatureOptIns().let {
            preferences?.setSpecialFeaturesOptIns(TcStringEncoder.formatBits(it?.maxOrNull() ?: 0, it))
        }

        // Groups the encoded restrictions by purpose, so two restrictions on purpose 7 end up in
        // one list that is merged into a single stored value. A null purposeId is grouped under 0.
        val segmentList = mutableMapOf<Int?, MutableList<String>>()
        fields?.publisherRestrictions()?.forEach {
            val segment = TcStringEncoder.buildRestrictionString(it)
            if (segmentList.containsKey(it.purposeId ?: 0)) {
                segmentList[it.purposeId ?: 0]?.add(segment)
            } else {
                segmentList[it.purposeId ?: 0] = mutableListOf(segment)
            }
        }

        for ((key, value) in segmentList) {
            // key is never null here, because every key was built with purposeId ?: 0.
            preferences?.setPublisherRestriction(TcStringEncoder.mergeSegments(value), key!!)
        }

        // The publisher segment is stored with the same bit formatting as the core fields.
        val segment = decodedConsent?.publisherSegment()
        segment?.purposeConsents().let {
            preferences?.setPublisherConsent(TcStringEncoder.formatBits(it?.maxOrNull() ?: 0, it))
        }
        segment?.purposeLegitimateInterests().let {
            preferences?.setPublisherLegitimateInterests(TcStringEncoder.formatBits(it?.maxOrNull() ?: 0, it))
        }
        segment?.customPurposeConsents().let {
            preferences?.setPublisherCustomPurposesConsents(TcStringEncoder.formatBits(it?.maxOrNull() ?: 0, it))
        }
        segment?.customPurposeLegitimateInterests().let {
            preferences?.setPublisherCustomPurposesLegitimateInterests(TcStringEncoder.formatBits(it?.maxOrNull() ?: 0, it))
        }
    }

    /**
     * Returns early when the decoded string has no update time, which leaves the stored
     * interaction time unchanged.
     */
    private fun writeLastUpdated() {
        val lastUpdated = decodedConsent?.coreString()?.lastUpdated() ?: return
        preferences?.setLastUserInteractionTime(lastUpdated.toEpochMilli())
    }

    /**
     * Requires consentString to be set, since both branches use it with !!. In v2 mode only the
     * encoded string is stored; otherwise it is broken down into the separate preference fields.
     */
    private fun persistConsent() {
        if (tcfV2Enabled) {
            preferences?.setLiveRampTcString(consentString!!)
        } else {
            writeConsentFields()
        }
    }

    /**
     * Always reads the key used outside v2 mode, whatever tcfV2Enabled is, then writes every field
     * again and marks consent as accepted. It expects a string to be stored there, because
     * writeConsentFields dereferences it.
     */
    fun recreateStorage() {
        Logger.info(this, "TCF recreating shared preference storage started...")
        consentString = preferences?.getTcString()
        consentString?.let { decodedConsent = decoder.decode(it) }
        writeConsentFields()
        writeLastUpdated()
        resetConsentTimestamp(true)
        Logger.info(this, "TCF recreating shared preference storage finished...")
    }

    /**
     * Collects every purpose named by any vendor. With v2, only purposes above 24 are kept and
     * shifted down, so [1, 27, 30] becomes {3, 6}; otherwise the same list gives {1}. A denial or
     * a missing vendor list gives an empty set.
     */
    private fun getConsentPurposeIds(accepted: Boolean, vendorList: VendorList?): Set<Int> {
        if (!accepted) return mutableSetOf()

        val vendorPurposes = vendorList?.vendorsList?.flatMap {
            it.purposes ?: listOf()
        } ?: return mutableSetOf()

        // With v2, only purposes above 24 are kept and shifted down, so 27 becomes 3. Otherwise
        // only the standard ids up to 24 pass.
        return if (tcfV2Enabled) vendorPurposes.filter { it > 24 }
            .map { it - 24 }
            .toMutableSet() else vendorPurposes.filter { it <= 24 }.toMutableSet()
    }

    /**
     * Works like the purpose lookup but with a boundary of 12, so with v2 feature 14 becomes 2.
     */
    private fun getSpecialFeatureIds(accepted: Boolean, vendorList: VendorList?): Set<Int> {
        if (!accepted) return mutableSetOf()

        val specialFeatures = vendorList?.vendorsList?.flatMap {
            it.specialFeatures ?: listOf()
        } ?: return mutableSetOf()

        return if (tcfV2Enabled) specialFeatures.filter { it > 12 }
            .map { it - 12 }
            .toMutableSet() else specialFeatures.filter { it <= 12 }.toMutableSet()
    }

    /**
     * On a denial, legitimate-interest purposes are cleared unless handleLegIntOnAcceptAndDenyAll
     * is explicitly false. A missing configuration counts as true.
     */
    private fun getLegIntPurposeIds(accepted: Boolean, vendorList: VendorList?): Set<Int> {
        if (!accepted && configProvider?.configuration?.consentDataConfig?.handleLegIntOnAcceptAndDenyAll != false) {
            return mutableSetOf()
        }

        val legIntPurposes = vendorList?.vendorsList?.flatMap {
            it.legIntPurposes ?: listOf()
        } ?: return mutableSetOf()

        return if (tcfV2Enabled) legIntPurposes.filter { it > 24 }
            .map { it - 24 }
            .toMutableSet() else legIntPurposes.filter { it <= 24 }.toMutableSet()
    }

    private fun getVendorIds(
        accepted: Boolean,
        legInt: Boolean,
        vendorList: VendorList?
    ): Set<Int> {
        // On a denial, consent vendors are always empty. Legitimate-interest vendors are kept only
        // when handleLegIntOnAcceptAndDenyAll is explicitly false.
        if (!accepted) if (!legInt || configProvider?.configuration?.consentDataConfig?.handleLegIntOnAcceptAndDenyAll != false) {
            return mutableSetOf()
        }

        if (tcfV2Enabled) {
            // With legInt, a vendor counts if it has legitimate-interest or special purposes;
            // otherwise it needs consent purposes. With v2, only ids above 10000 are kept and
            // shifted down, so 10005 becomes 5.
            return vendorList?.vendorsList?.filter {
                if (legInt) !it.legIntPurposes.isNullOrEmpty() || !it.specialPurposes.isNullOrEmpty()
                else !it.purposes.isNullOrEmpty()
            }
                ?.mapNotNull { it.id }
                ?.filter { it > 10000 }
                ?.map { it - 10000 }
                ?.toMutableSet() ?: mutableSetOf()
        }

        // Outside v2 mode, ids up to 10000 are kept unchanged.
        return vendorList?.vendorsList?.filter {
            if (legInt) !it.legIntPurposes.isNullOrEmpty() || !it.specialPurposes.isNullOrEmpty()
            else !it.purposes.isNullOrEmpty()
        }?.mapNotNull { it.id }
            ?.filter { it <= 10000 }
            ?.toMutableSet() ?: mutableSetOf()
    }

    /**
     * When consentData is given, its filtered sets replace the ids taken from the vendor list.
     */
    suspend fun updateConsent(consentData: ConsentData?, consentScreen: Int?, origin: EventOrigin?) {
        val decodedConsent = createDecodedConsent(consentData, consentScreen)
        applyConsent(decodedConsent, origin)
    }

    /**
     * Builds a string in which everything that depends on acceptance is empty or reduced according
     * to the rules in the helpers.
     */
    suspend fun updateConsent(consentScreen: Int?, origin: EventOrigin?) {
        val decodedConsent = createDecodedConsent(
            consentData = null,
            consentScreen = consentScreen,
            accepted = false
        )
        applyConsent(decodedConsent, origin)
    }

    /**
     * The order matters. The string is encoded and both fields are set before persistConsent and
     * notifyConsentUpdated read consentString with !!.
     */
    private suspend fun applyConsent(newDecodedConsent: DecodedConsentString, origin: EventOrigin?) {
        this.consentString = encoder.encode(newDecodedConsent)
        this.decodedConsent = newDecodedConsent
        cancelUpdateJob()
        writeConfigurationVersion()
        persistConsent()
        notifyConsentUpdated(origin)
    }

    /**
     * Builds a new decoded string stamped with the current time. Each id set comes from
     * consentData when it was given, and from the vendor list otherwise.
     */
    private suspend fun createDecodedConsent(
        consentData: ConsentData?,
        consentScreen: Int?,
        accepted: Boolean = true
    ): DecodedConsentString {
        val vendorList = vendorListProvider?.getVendorList()

        // filterConsentData returns non-null sets, so with consentData present all five of its
        // sets override the derived ids below.
        val newConsentData = consentData?.let { filterConsentData(it, vendorList) }
        val specialFeatureIds = getSpecialFeatureIds(accepted, vendorList)
        val purposeIds = getConsentPurposeIds(accepted, vendorList)
        val purposeLegIntIds = getLegIntPurposeIds(accepted, vendorList)
        val vendorIds = getVendorIds(accepted, false, vendorList)
        val vendorLegIntIds = getVendorIds(accepted, true, vendorList)
        val vendorListVersion = vendorList?.vendorListVersion ?: 0
        val language = ConsentManager.resolveLanguage()

        // A publisher country that is null or empty falls back to "AA", which matches the default
        // used in writeConsentFields.
        val publisherCc = configProvider?.configuration?.consentDataConfig?.publisherCC
            .takeUnless { it.isNullOrEmpty() } ?: "AA"
        val purposeOneTreatment = configProvider?.configuration?.consentDataConfig?.purposeOneTreatment ?: false
        val publisherRestrictions = configProvider?.configuration?.consentDataConfig?.publisherRestrictions ?: hashSetOf()

        // Defaults are used when data is missing: CMP id 3, policy version 2, and consent screen 1
        // further down.
        val cmpId = configProvider?.configuration?.cmpId ?: 3
        val policyVersion = vendorListProvider?.getVendorList()?.tcfPolicyVersion ?: 2

        val builder = DecodedConsentStringBuilder().created(Instant.now())
            .updated(Instant.now())
            .cmpId(cmpId)
            .cmpVersion(PreferenceKeys.Defaults.defaultCmpSdkVersion())
            .consentScreen(consentScreen ?: 1)
            .consentLanguage(language)
            .vendorListVersion(vendorListVersion)
            .policyVersion(policyVersion)
            .isServiceSpecific(true)
            .useNonStandardStacks(false)
            .specialFeatures(newConsentData?.specialFeaturesAllowed ?: specialFeatureIds)
            .purposes(newConsentData?.purposesAllowed ?: purposeIds)
            .legIntPurposes(newConsentData?.purposesLegIntAllowed ?: purposeLegIntIds)
            .purposeOneTreatment(purposeOneTreatment)
            .publisherCc(publisherCc)
            .vendorsAllowed(newConsentData?.vendorsAllowed ?: vendorIds)
            .vendorLegIntAllowed(newConsentData?.vendorLegIntAllowed ?: vendorLegIntIds)
            .publisherRestrictions(publisherRestrictions)

        // Without a publisher configuration, or when it is disabled, no publisher segment is
        // added.
        val publisherSegmentData = createPublisherSegment(consentData, accepted)
        if (publisherSegmentData != null) {
            builder.publisherSegment(publisherSegmentData)
        }

        return builder.build()
    }

    /**
     * Removes ids that are not in the vendor list, then maps each set into the range for the
     * current mode. The result's sets are never null.
     */
    private suspend fun filterConsentData(
        consentData: ConsentData,
        vendorList: VendorList?
    ): ConsentData {
        pruneConsentData(consentData, vendorList)

        // Outside v2 mode, ids of 0 or below and ids above the boundary are dropped. With v2, only
        // ids above the boundary are kept and shifted down.
        val specialFeatureIds = if (tcfV2Enabled) consentData.specialFeaturesAllowed
            ?.filter { it > 12 }
            ?.map { it - 12 }
            ?.toMutableSet() else consentData.specialFeaturesAllowed
            ?.filter { it > 0 && it <= 12 }
            ?.toMutableSet()

        val purposeIds = if (tcfV2Enabled) consentData.purposesAllowed
            ?.filter { it > 24 }
            ?.map { it - 24 }
            ?.toMutableSet() else consentData.purposesAllowed
            ?.filter { it > 0 && it <= 24 }
            ?.toMutableSet()

        val purposeLegIntIds = if (tcfV2Enabled) consentData.purposesLegIntAllowed
            ?.filter { it > 24 }
            ?.map { it - 24 }
            ?.toMutableSet() else consentData.purposesLegIntAllowed
            ?.filter { it > 0 && it <= 24 }
            ?.toMutableSet()

        val vendorIds = if (tcfV2Enabled) consentData.vendorsAllowed
            ?.filter { it > 10000 }
            ?.map { it - 10000 }
            ?.toMutableSet() else consentData.vendorsAllowed
            ?.filter { it > 0 && it <= 10000 }
            ?.toMutableSet()

        val vendorLegIntIds = if (tcfV2Enabled) consentData.vendorLegIntAllowed
            ?.filter { it > 10000 }
            ?.map { it - 10000 }
            ?.toMutableSet() else consentData.vendorLegIntAllowed
            ?.filter { it > 0 && it <= 10000 }
            ?.toMutableSet()

        // A missing input set becomes an empty set. Publisher transparency consent is passed
        // through unchanged.
        return ConsentData(
            specialFeatureIds ?: mutableSetOf(), purposeIds
                ?: mutableSetOf(), purposeLegIntIds ?: mutableSetOf(),
            vendorIds ?: mutableSetOf(), vendorLegIntIds ?: mutableSetOf(),
            consentData.publisherTransparencyConsent
        )
    }

    /**
     * Changes the caller's sets in place, and only when the configured vendor filter is non-empty.
     * An id is removed when no vendor in the list has it. With no vendor list, the elvis gives
     * false and nothing is removed.
     */
    private fun pruneConsentData(consentData: ConsentData, vendorList: VendorList?) {
        (configProvider?.configuration?.consentDataConfig?.vendors)?.let { filter ->
            if (filter.isNotEmpty()) {
                consentData.vendorsAllowed?.removeAll { vendorId ->
                    vendorList?.vendorsList?.none { it.id == vendorId } ?: false
                }
                consentData.vendorLegIntAllowed?.removeAll { vendorId ->
                    vendorList?.vendorsList?.none { it.id == vendorId } ?: false
                }
                consentData.purposesAllowed?.removeAll { purposeId ->
                    vendorList?.vendorsList?.none { it.purposes?.contains(purposeId) == true } ?: false
                }
                consentData.purposesLegIntAllowed?.removeAll { purposeId ->
                    vendorList?.vendorsList?.none { it.legIntPurposes?.contains(purposeId) == true } ?: false
                }
                consentData.specialFeaturesAllowed?.removeAll { featureId ->
                    vendorList?.vendorsList?.none { it.specialFeatures?.contains(featureId) == true } ?: false
                }
            }
        }
    }

    /**
     * Returns null when there is no publisher configuration or it is disabled. A null enabled
     * value still builds the segment.
     */
    private fun createPublisherSegment(consentData: ConsentData?, accepted: Boolean): PublisherSegmentData? {
        val publisher = configProvider?.configuration?.consentDataConfig?.publisher ?: return null
        if (publisher.enabled == false) return null

        val segment = if (accepted) {
            var purposes = emptySet<Int>()
            // Purposes are taken when no explicit consentData was given, or when its transparency
            // consent is granted.
            if (consentData == null || consentData.publisherTransparencyConsent?.givenConsent == true) {
                // With v2, ids above 24 are kept and shifted down; otherwise ids up to 24 are kept
                // unchanged.
                purposes = publisher.purposes
                    ?.filter { if (tcfV2Enabled) it > 24 else it <= 24 }
                    ?.map { if (it > 24) it - 24 else it }
                    ?.toSet() ?: emptySet()
            }
            var legIntPurposes = emptySet<Int>()
            if (consentData == null || consentData.publisherTransparencyConsent?.givenLegIntConsent == true) {
                legIntPurposes = publisher.legIntPurposes
                    ?.filter { if (tcfV2Enabled) it > 24 else it <= 24 }
                    ?.map { if (it > 24) it - 24 else it }
                    ?.toSet() ?: emptySet()
            }
            // Custom purposes and their count are always empty here.
            PublisherSegmentData(purposes, legIntPurposes, 0, emptySet(), emptySet())
        } else {
            PublisherSegmentData(emptySet(), emptySet(), 0, emptySet(), emptySet())
        }

        // Locked purposes are added only in v2 mode, and they are added even to the segment built
        // for a denial.
        return if (tcfV2Enabled) applyLockedPurposes(segment) else segment
    }

    /**
     * Adds the publisher purposes that are listed as locked. Ids above 24 are shifted down, and
     * lower ids pass unchanged, so purposes [3, 27] locked as [27] add {3}.
     */
    private fun applyLockedPurposes(segment: PublisherSegmentData): PublisherSegmentData {
        val publisher = configProvider?.configuration?.consentDataConfig?.publisher

        val hasLocked = !publisher?.lockedPurposes.isNullOrEmpty()
        val lockedPurposes = if (hasLocked) publisher?.purposes
            ?.filter { publisher?.lockedPurposes?.contains(it) == true }
            ?.map { if (it > 24) it - 24 else it }
            ?.toSet() ?: emptySet() else emptySet()

        val lockedLegIntPurposes = if (hasLocked) publisher?.legIntPurposes
            ?.filter { publisher?.lockedPurposes?.contains(it) == true }
            ?.map { if (it > 24) it - 24 else it }
            ?.toSet() ?: emptySet() else emptySet()

        return PublisherSegmentData(
            segment.purposes + lockedPurposes,
            segment.legIntPurposes + lockedLegIntPurposes,
            0,
            emptySet(),
            emptySet()
        )
    }

    /**
     * Does nothing unless the update job is active. It cancels the job only when no string is
     * stored under the key used outside v2 mode.
     */
    private fun cancelUpdateJob() {
        if (ConsentManager.getUpdateJob()?.isActive != true) return

        if (preferences?.getTcString().isNullOrEmpty()) {
            ConsentManager.getUpdateJob()?.cancel()
        }
    }

    /**
     * Sets the resurface time to 0 every time. Consent is marked accepted only when resetState is
     * true.
     */
    private fun resetConsentTimestamp(resetState: Boolean) {
        preferences?.setNextResurfaceTime(0)
        if (resetState) {
            preferences?.setIsConsentAccepted(true)
        }
    }

    /**
     * Outside v2 mode, this only calls the vendor string callback and returns. Everything after
     * the branch runs only with v2.
     */
    private suspend fun notifyConsentUpdated(origin: EventOrigin?) {
        Logger.debug(this@ConsentStringManager, "Consent is updated: $consentString")
        if (!tcfV2Enabled) {
            callback?.vendorStringUpdated(consentString!!)
            return
        } else {
            callback?.customVendorStringUpdated(consentString!!)

            // The log request runs in its own IO scope and is not awaited, so updateConsent can
            // return before it is sent.
            CoroutineScope(Dispatchers.IO).launch {
                KinesisRequest(
                    null,
                    preferences,
                    configProvider,
                    storage,
                    vendorListProvider?.getVendorList(),
                    origin
                ).send(RetrofitClient("https://mobile-logs.example/kinesis/streams/"))
            }
        }

        // The daily check, the update time and the resurface reset all run after the callbacks.
        sendDauIfNeeded()

        writeLastUpdated()
        resetConsentTimestamp(false)

        // Sync runs only when suppressUserInterface is explicitly false. Its result is ignored,
        // because the callback is empty.
        if (configProvider?.configuration?.suppressUserInterface == false) {
            ConsentManager.syncPl(object : LRPLSyncCallback {
                override fun invoke(
                    plSubjectData: PLSubjectData?,
                    plSynchronizationStatus: PLSynchronizationStatus,
                    error: Error?
                ) {
                }
            })
        }
    }

    /**
     * Sends the daily active user event only when ConsentManager reports that a refresh is due.
     */
    private suspend fun sendDauIfNeeded() {
        if (ConsentManager.isDailyRefreshNeeded()) {
            ConsentManager.sendDailyActiveUsers()
        }
    }
}
