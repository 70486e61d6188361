/*
 * Persists consent and SDK state in Android SharedPreferences through typed getters and setters,
 * keeping TCF consent values and SDK flags in a default store and an identifier in an optional
 * second store. Every accessor goes through a few private helpers that read with getString/getInt
 * and write with a fresh editor and apply(), so when the user store is null its writes do nothing.
 * Booleans and Longs are kept as strings and Ints as ints, and a missing Int reads back as -1.
 * loadAll copies matching entries into two in-memory maps, and flushPendingValues writes them back
 * and empties the maps, so a flush only has something to write after a loadAll. The identifier is
 * base64-encoded and, on API 23 and up, encrypted with an IV stored next to it.
 */
package callbacks

import android.content.SharedPreferences
import android.os.Build
import android.util.Base64
import com.liveramp.mobilesdk.util.PreferenceKeys.ConsentKey
import com.liveramp.mobilesdk.util.PreferenceKeys.Defaults
import com.liveramp.mobilesdk.util.PreferenceKeys.LiveRampKey
import consent.Decryptor
import consent.Encryptor
import consent.Logger

/**
 * Wraps two stores. defaultSharedPreferences holds every consent and SDK key. userPreferences,
 * which may be null, holds only the user id, its type and the "LR_iv" value, and any write or
 * remove aimed at a null userPreferences does nothing.
 */
class ConsentPreferences(
    private val defaultSharedPreferences: SharedPreferences,
    private val userPreferences: SharedPreferences?
) {

    /**
     * Snapshot of default-store entries taken by loadAll, keyed by preference key. Its values are
     * only String or Int because readValue yields nothing else. flushPendingValues writes it back
     * and then replaces it with an empty map.
     */
    private var pendingDefaultValues: HashMap<String, Any> = HashMap()
    /**
     * Plays the same role as pendingDefaultValues for userPreferences, except that loadAll copies
     * every entry of that store without filtering by key.
     */
    private var pendingUserValues: HashMap<String, Any> = HashMap()

    // region Getters

    fun getAddtlConsent(): String? {
        // Returns null when the key was never written, since readString passes null as the
        // default.
        return readString(defaultSharedPreferences, ConsentKey.IABTCF_ADDTLCONSENT_KEY.value)
    }

    /**
     * Returns -1 when the key is absent, because that is the default readInt supplies. Only
     * getGdprApplies and getUseNonStandardStacks turn that -1 into null.
     */
    fun getCmpSdkId(): Int {
        return readInt(defaultSharedPreferences, ConsentKey.IABTCF_CMP_SDK_ID_KEY.value)
    }

    fun getCmpSdkVersion(): Int {
        return readInt(defaultSharedPreferences, ConsentKey.IABTCF_CMP_SDK_VERSION_KEY.value)
    }

    fun getGdprApplies(): Int? {
        val value: Int =
            readInt(defaultSharedPreferences, ConsentKey.IABTCF_GDPR_APPLIES_KEY.value)
        // A stored -1 and a missing key look the same here: both come back from readInt as -1 and
        // are reported as null, while 0 or 1 pass through unchanged.
        return if (value == -1) {
            null
        } else {
            value
        }
    }

    fun getPolicyVersion(): Int {
        return readInt(defaultSharedPreferences, ConsentKey.IABTCF_POLICY_VERSION_KEY.value)
    }

    fun getPublisherCc(): String? {
        return readString(defaultSharedPreferences, ConsentKey.IABTCF_PUBLISHER_CC_KEY.value)
    }

    fun getPublisherConsent(): String? {
        return readString(defaultSharedPreferences, ConsentKey.IABTCF_PUBLISHER_CONSENT_KEY.value)
    }

    fun getPublisherCustomPurposesConsents(): String? {
        return readString(
            defaultSharedPreferences,
            ConsentKey.IABTCF_PUBLISHER_CUSTOM_PURPOSES_CONSENTS_KEY.value
        )
    }

    fun getPublisherCustomPurposesLegitimateInterests(): String? {
        return readString(
            defaultSharedPreferences,
            ConsentKey.IABTCF_PUBLISHER_CUSTOM_PURPOSES_LEGITIMATE_INTERESTS_KEY.value
        )
    }

    fun getPublisherLegitimateInterests(): String? {
        return readString(
            defaultSharedPreferences,
            ConsentKey.IABTCF_PUBLISHER_LEGITIMATE_INTERESTS_KEY.value
        )
    }

    fun getPurposeConsents(): String? {
        return readString(defaultSharedPreferences, ConsentKey.IABTCF_PURPOSE_CONSENTS_KEY.value)
    }

    fun getPurposeLegitimateInterests(): String? {
        return readString(
            defaultSharedPreferences,
            ConsentKey.IABTCF_PURPOSE_LEGITIMATE_INTERESTS_KEY.value
        )
    }

    fun getPurposeOneTreatment(): Int {
        return readInt(defaultSharedPreferences, ConsentKey.IABTCF_PURPOSE_ONE_TREATMENT_KEY.value)
    }

    fun getSpecialFeaturesOptIns(): String? {
        return readString(defaultSharedPreferences, ConsentKey.IABTCF_SPECIAL_FEATURES_OPT_INS_KEY.value)
    }

    fun getTcString(): String? {
        return readString(defaultSharedPreferences, ConsentKey.IABTCF_TC_STRING_KEY.value)
    }

    fun getUseNonStandardStacks(): Int? {
        val value: Int =
            readInt(defaultSharedPreferences, ConsentKey.IABTCF_USE_NON_STANDARD_STACKS_KEY.value)
        // Uses the same -1 to null mapping as getGdprApplies, so a missing key and a stored -1
        // both give null.
        return if (value == -1) {
            null
        } else {
            value
        }
    }

    fun getVendorConsents(): String? {
        return readString(defaultSharedPreferences, ConsentKey.IABTCF_VENDOR_CONSENTS_KEY.value)
    }

    fun getVendorLegitimateInterests(): String? {
        return readString(
            defaultSharedPreferences,
            ConsentKey.IABTCF_VENDOR_LEGITIMATE_INTERESTS_KEY.value
        )
    }

    fun getLiveRampAuditId(): String? {
        return readString(defaultSharedPreferences, LiveRampKey.LIVE_RAMP_AUDIT_ID_KEY.value)
    }

    fun getLiveRampTcString(): String? {
        return readString(defaultSharedPreferences, LiveRampKey.LIVE_RAMP_TC_STRING_KEY.value)
    }

    fun getAppIdTime(): String? {
        return readString(defaultSharedPreferences, LiveRampKey.APP_ID_TIME.value)
    }

    fun getDailyActiveUsers(): Int {
        // This literal key must match the one in setDailyActiveUsers, since no shared constant
        // ties them together.
        return readInt(defaultSharedPreferences, "LR_daily_active_users")
    }

    fun getLastUserInteractionTime(): Long {
        // setLastUserInteractionTime stores the value as a decimal string, so "1500" reads back as
        // 1500L and a missing key as 0.
        return readString(defaultSharedPreferences, LiveRampKey.LAST_USER_INTERACTION_TIME.value)?.toLong() ?: 0
    }

    fun getLiveRampTcfConfigVersion(): Int? {
        // An absent key yields -1 from readInt here, not null.
        return readInt(defaultSharedPreferences, LiveRampKey.LIVE_RAMP_TCF_CONFIG_VERSION.value)
    }

    /**
     * Flags are stored as "true"/"false" strings. toBoolean matches "true" case-insensitively, so
     * any other text or a missing key gives false.
     */
    val isConfigurationUpdated: Boolean
        get() = readString(defaultSharedPreferences, LiveRampKey.CONFIGURATION_UPDATED.value)?.toBoolean() ?: false

    val isConsentDenied: Boolean
        get() = readString(defaultSharedPreferences, LiveRampKey.CONSENT_DENY.value)?.toBoolean() ?: false

    fun getUserId(): Any? {
        // With no user store or no saved id, both values fall back to "", and an empty id ends the
        // lookup with null.
        val userId: String = userPreferences?.let { readString(it, LiveRampKey.USER_ID.value) } ?: ""
        val userIdType: String = userPreferences?.let { readString(it, LiveRampKey.USER_ID_TYPE.value) } ?: ""

        if (userId.isEmpty()) {
            return null
        }

        // Decodes with the same flag set saveUserId encodes with, so the text turns back into the
        // exact bytes that were written.
        val encryptedUserId: ByteArray =
            Base64.decode(userId, Base64.NO_WRAP or Base64.NO_PADDING or Base64.URL_SAFE)

        // This branch must match the one saveUserId took: on API 23 and above the bytes are
        // ciphertext, and below it they are the plain UTF-8 identifier.
        val decryptedString = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val decryptor = Decryptor()
            // Decryption needs the IV saved under "LR_iv" by saveUserId. The IV is decoded inside
            // the try, so a failure there, like a failed decryption, produces null instead of an
            // exception.
            val iv: String? = userPreferences?.let { readString(it, "LR_iv") }
            try {
                decryptor.decrypt(
                    "com.liveramp.mobilesdk.alias",
                    encryptedUserId,
                    Base64.decode(iv, Base64.NO_WRAP or Base64.NO_PADDING or Base64.URL_SAFE)
                )
            } catch (e: Exception) {
                null
            }
        } else {
            encryptedUserId.toString(Charsets.UTF_8)
        }

        // The type string saved alongside the id picks the returned type. For example,
        // saveUserId("42", "Int") reads back as the Int 42, "Long" gives a Long, and any other
        // type returns the String as is; a null decryption stays null.
        return when (userIdType) {
            "Int" -> decryptedString?.toInt()
            "Long" -> decryptedString?.toLong()
            else -> decryptedString
        }
    }

    fun getIsConsentAccepted(): Boolean {
        return readString(defaultSharedPreferences, LiveRampKey.CONSENT_ACCEPT.value)?.toBoolean() ?: false
    }

    fun getIsGvlUpdated(): Boolean {
        return readString(defaultSharedPreferences, LiveRampKey.GVL_UPDATED.value)?.toBoolean() ?: false
    }

    /**
     * setNextResurfaceTime stores this as a decimal string, and a missing key reads as 0.
     */
    fun getNextResurfaceTime(): Long {
        return readString(defaultSharedPreferences, LiveRampKey.NEXT_RESURFACE_TIME.value)?.toLong() ?: 0
    }

    // endregion

    // region Setters

    fun setAddtlConsent(addtlConsent: String) {
        // Each setter opens its own editor and calls apply(). Readers see the new value at once
        // while the disk write happens in the background, and consecutive setters are separate
        // edits rather than one transaction.
        writeString(defaultSharedPreferences, ConsentKey.IABTCF_ADDTLCONSENT_KEY.value, addtlConsent)
    }

    fun setCmpSdkId(value: Int) {
        writeInt(defaultSharedPreferences, ConsentKey.IABTCF_CMP_SDK_ID_KEY.value, value)
    }

    fun setCmpSdkVersion(value: Int) {
        writeInt(defaultSharedPreferences, ConsentKey.IABTCF_CMP_SDK_VERSION_KEY.value, value)
    }

    fun setGdprApplies(value: Int) {
        writeInt(defaultSharedPreferences, ConsentKey.IABTCF_GDPR_APPLIES_KEY.value, value)
    }

    fun setPolicyVersion(value: Int) {
        writeInt(defaultSharedPreferences, ConsentKey.IABTCF_POLICY_VERSION_KEY.value, value)
    }

    fun setPublisherCc(publisherCC: String) {
        writeString(defaultSharedPreferences, ConsentKey.IABTCF_PUBLISHER_CC_KEY.value, publisherCC)
    }

    fun setPublisherConsent(publisherConsent: String) {
        writeString(defaultSharedPreferences, ConsentKey.IABTCF_PUBLISHER_CONSENT_KEY.value, publisherConsent)
    }

    fun setPublisherCustomPurposesConsents(publisherCustomPurposesConsents: String) {
        writeString(
            defaultSharedPreferences,
            ConsentKey.IABTCF_PUBLISHER_CUSTOM_PURPOSES_CONSENTS_KEY.value,
            publisherCustomPurposesConsents
        )
    }

    fun setPublisherCustomPurposesLegitimateInterests(publisherCustomPurposesLegitimateInterests: String) {
        writeString(
            defaultSharedPreferences,
            ConsentKey.IABTCF_PUBLISHER_CUSTOM_PURPOSES_LEGITIMATE_INTERESTS_KEY.value,
            publisherCustomPurposesLegitimateInterests
        )
    }

    fun setPublisherLegitimateInterests(publisherLegitimateInterests: String) {
        writeString(
            defaultSharedPreferences,
            ConsentKey.IABTCF_PUBLISHER_LEGITIMATE_INTERESTS_KEY.value,
            publisherLegitimateInterests
        )
    }

    fun setPurposeConsents(purposeConsents: String) {
        writeString(defaultSharedPreferences, ConsentKey.IABTCF_PURPOSE_CONSENTS_KEY.value, purposeConsents)
    }

    fun setPurposeLegitimateInterests(purposeLegitimateInterests: String) {
        writeString(
            defaultSharedPreferences,
            ConsentKey.IABTCF_PURPOSE_LEGITIMATE_INTERESTS_KEY.value,
            purposeLegitimateInterests
        )
    }

    fun setPurposeOneTreatment(value: Int) {
        writeInt(defaultSharedPreferences, ConsentKey.IABTCF_PURPOSE_ONE_TREATMENT_KEY.value, value)
    }

    fun setSpecialFeaturesOptIns(specialFeaturesOptIns: String) {
        writeString(defaultSharedPreferences, ConsentKey.IABTCF_SPECIAL_FEATURES_OPT_INS_KEY.value, specialFeaturesOptIns)
    }

    fun setTcString(tcString: String) {
        writeString(defaultSharedPreferences, ConsentKey.IABTCF_TC_STRING_KEY.value, tcString)
    }

    fun setUseNonStandardStacks(value: Int) {
        writeInt(
            defaultSharedPreferences,
            ConsentKey.IABTCF_USE_NON_STANDARD_STACKS_KEY.value,
            value
        )
    }

    fun setVendorConsents(vendorConsents: String) {
        writeString(defaultSharedPreferences, ConsentKey.IABTCF_VENDOR_CONSENTS_KEY.value, vendorConsents)
    }

    fun setVendorLegitimateInterests(vendorLegitimateInterests: String) {
        writeString(
            defaultSharedPreferences,
            ConsentKey.IABTCF_VENDOR_LEGITIMATE_INTERESTS_KEY.value,
            vendorLegitimateInterests
        )
    }

    /**
     * The key is the restriction prefix with the vendor id appended, giving one entry per vendor.
     * clearPublisherRestrictions removes them all by matching that prefix.
     */
    fun setPublisherRestriction(publisherRestriction: String, vendorId: Int) {
        writeString(
            defaultSharedPreferences,
            ConsentKey.IABTCF_PUBLISHER_RESTRICTIONS_KEY.value
                    + vendorId, publisherRestriction
        )
    }

    fun setLiveRampAuditId(auditId: String) {
        writeString(defaultSharedPreferences, LiveRampKey.LIVE_RAMP_AUDIT_ID_KEY.value, auditId)
    }

    fun setLiveRampTcString(tcString: String) {
        writeString(defaultSharedPreferences, LiveRampKey.LIVE_RAMP_TC_STRING_KEY.value, tcString)
    }

    fun setAppIdTime(appIdTime: String) {
        writeString(defaultSharedPreferences, LiveRampKey.APP_ID_TIME.value, appIdTime)
    }

    fun setDailyActiveUsers(value: Int) {
        writeInt(defaultSharedPreferences, "LR_daily_active_users", value)
    }

    fun setLastUserInteractionTime(value: Long) {
        // The Long is written as a string, which is the form getLastUserInteractionTime parses
        // back.
        writeString(defaultSharedPreferences, LiveRampKey.LAST_USER_INTERACTION_TIME.value, value.toString())
    }

    fun setLiveRampTcfConfigVersion(value: Int) {
        writeInt(defaultSharedPreferences, LiveRampKey.LIVE_RAMP_TCF_CONFIG_VERSION.value, value)
    }

    fun setNextResurfaceTime(value: Long) {
        writeString(defaultSharedPreferences, LiveRampKey.NEXT_RESURFACE_TIME.value, value.toString())
    }

    fun setGvlUpdated(value: Boolean) {
        // The Boolean is stored in its string form and read back with toBoolean.
        writeString(defaultSharedPreferences, LiveRampKey.GVL_UPDATED.value, value.toString())
    }

    /**
     * Stores the identifier in userPreferences as base64 text, plus the type name getUserId uses
     * to rebuild an Int, Long or String. With no user store, nothing is saved.
     */
    fun saveUserId(identifier: String, type: String) {
        val encryptedUserId: ByteArray =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val encryptor = Encryptor()
                try {
                    // The IV is written only after encryption succeeds. It must be stored because
                    // getUserId needs it to decrypt under the same alias.
                    encryptor.encrypt("com.liveramp.mobilesdk.alias", identifier).also {
                        userPreferences?.let { prefs ->
                            writeString(
                                prefs,
                                "LR_iv",
                                Base64.encodeToString(
                                    encryptor.iv(),
                                    Base64.NO_WRAP or Base64.NO_PADDING or Base64.URL_SAFE
                                )
                            )
                        }
                    }
                } catch (e: Exception) {
                    // Returns before the id and type are written, so previously saved values for
                    // those keys remain.
                    Logger.error(this, "Error occurred while saving user id: ${e.message}")
                    return
                }
            } else {
                // Below API 23 the identifier is stored only base64-encoded, not encrypted.
                identifier.toByteArray(Charsets.UTF_8)
            }

        // Now let's save the user id
        Base64.encodeToString(
            encryptedUserId,
            Base64.NO_WRAP or Base64.NO_PADDING or Base64.URL_SAFE
        ).let {
            userPreferences?.let { prefs ->
                writeString(
                    prefs,
                    LiveRampKey.USER_ID.value,
                    it
                )
            }
        }
        // The type is written after the id, as its own apply.
        userPreferences?.let { prefs ->
            writeString(
                prefs,
                LiveRampKey.USER_ID_TYPE.value,
                type
            )
        }
    }

    fun setIsConsentAccepted(value: Boolean) {
        writeString(defaultSharedPreferences, LiveRampKey.CONSENT_ACCEPT.value, value.toString())
    }

    fun setIsConfigurationUpdated(value: Boolean) {
        writeString(
            defaultSharedPreferences,
            LiveRampKey.CONFIGURATION_UPDATED.value,
            value.toString()
        )
    }

    fun setIsConsentDenied(value: Boolean) {
        writeString(defaultSharedPreferences, LiveRampKey.CONSENT_DENY.value, value.toString())
    }

    // endregion

    /**
     * Removes the given keys from the default SharedPreferences.
     */
    fun removeKeys(keysToDelete: Set<String>) {
        // Only keys already present are removed. Names in keysToDelete that are not stored are
        // ignored, and an empty set changes nothing.
        defaultSharedPreferences.all.keys.filter {
            keysToDelete.contains(it)
        }.forEach { key ->
            removeKey(defaultSharedPreferences, key)
        }
    }

    /**
     * Removes publisher restrictions from the given SharedPreferences.
     */
    fun clearPublisherRestrictions() {
        defaultSharedPreferences.all.keys.filter {
            // Removes every key beginning with the restriction prefix, which covers the per-vendor
            // keys written by setPublisherRestriction.
            it.startsWith(ConsentKey.IABTCF_PUBLISHER_RESTRICTIONS_KEY.value)
        }.forEach { key ->
            removeKey(defaultSharedPreferences, key)
        }
    }

    /**
     * Clears user id values in the given SharedPreferences.
     */
    fun clearUserId() {
        // Each removal goes through removeKey's null-aware chain, so with no user store this does
        // nothing.
        removeKey(userPreferences, "LR_iv")
        removeKey(userPreferences, LiveRampKey.USER_ID.value)
        removeKey(userPreferences, LiveRampKey.USER_ID_TYPE.value)
    }

    /**
     * Acts identical to the [saveConsent]. Additionally, drops the attempt if a TC string
     * has already been saved.
     */
    fun saveConsentIfAbsent(
        cmpSdkId: Int?,
        cmpSdkVersion: Int?,
        policyVersion: Int?,
        publisherCC: String,
        purposeOneTreatment: Int
    ) {
        // An absent TC string and an empty one both count as missing, so a stored "" does not
        // block the save.
        if (getTcString().isNullOrEmpty()) {
            saveConsent(
                cmpSdkId,
                cmpSdkVersion,
                policyVersion,
                publisherCC,
                purposeOneTreatment
            )
        }
    }

    /**
     * Used to save the TCF consent data to the given SharedPreferences
     *
     * @param cmpSdkId           The unique identifier associated with this CMP.
     * @param cmpSdkVersion      The version of the CMP's UI.
     * @param policyVersion      The TCF policy version for which the choices in the string are valid.
     * @param publisherCC        The ISO 3166-1 Alpha-2 code in uppercase of the country in which the
     * publisher is located.
     * @param purposeOneTreatment Flag indicating whether or not a publisher has chosen to signal
     * special treatment to the vendor if their `purpose 1` declaration is not allowed
     */
    fun saveConsent(
        cmpSdkId: Int?,
        cmpSdkVersion: Int?,
        policyVersion: Int?,
        publisherCC: String,
        purposeOneTreatment: Int
    ) {
        // Null ids and versions fall back to defaults: cmpSdkId to 3, cmpSdkVersion to
        // Defaults.defaultCmpSdkVersion() and policyVersion to 2. publisherCC and
        // purposeOneTreatment are stored as given, and the five writes are separate edits.
        setCmpSdkId(cmpSdkId ?: 3)
        setCmpSdkVersion(cmpSdkVersion ?: Defaults.defaultCmpSdkVersion())
        setPolicyVersion(policyVersion ?: 2)
        setPublisherCc(publisherCC)
        setPurposeOneTreatment(purposeOneTreatment)
    }

    /**
     * Loads all the consent values from the given SharedPreferences into memory.
     */
    fun loadAll() {
        // The map returned by all is fetched once and reused by both passes below.
        val storedEntries = defaultSharedPreferences.all

        // An entry is copied when its key equals a listed consent key or starts with the publisher
        // restriction prefix, so per-vendor restriction entries come along with the fixed keys.
        storedEntries.forEach { entry ->
            Defaults.consentKeys().forEach { key ->
                if (entry.key == key.value
                    || entry.key.startsWith(ConsentKey.IABTCF_PUBLISHER_RESTRICTIONS_KEY.value)
                ) {
                    // Repeated matches for the same key just overwrite the map entry with the same
                    // value. Nothing clears the maps first, so a second loadAll merges into what
                    // is already pending.
                    pendingDefaultValues[entry.key] = readValue(defaultSharedPreferences, entry.key)!!
                }
            }
        }

        storedEntries.forEach { entry ->
            Defaults.liveRampKeys().forEach { key ->
                if (entry.key == key.value) {
                    pendingDefaultValues[entry.key] = readValue(defaultSharedPreferences, entry.key)!!
                }
            }
        }

        // The user store is copied whole, without the key filtering used above.
        userPreferences?.let { userPrefs ->
            userPrefs.all.forEach { entry ->
                pendingUserValues[entry.key] = readValue(userPrefs, entry.key)!!
            }
        }
    }

    /**
     * Writes all the values stored in memory to the given SharedPreferences.
     */
    fun flushPendingValues() {
        // Only String and Int values are written back, since these are the two types readValue can
        // return.
        pendingDefaultValues.forEach { entry ->
            val entryKey = entry.key
            val entryValue = entry.value
            if (entryValue is String) {
                writeString(defaultSharedPreferences, entryKey, entryValue)
            }

            if (entryValue is Int) {
                writeInt(defaultSharedPreferences, entryKey, entryValue)
            }
        }

        pendingUserValues.forEach { entry ->
            val entryKey = entry.key
            val entryValue = entry.value
            if (entryValue is String) {
                writeString(userPreferences, entryKey, entryValue)
            }

            if (entryValue is Int) {
                writeInt(userPreferences, entryKey, entryValue)
            }
        }

        // The maps are replaced after writing, so a second flush without a new loadAll writes
        // nothing.
        pendingDefaultValues = HashMap()
        pendingUserValues = HashMap()
    }

    private fun readString(preferences: SharedPreferences, key: String): String? {
        // getString throws ClassCastException when the key holds a non-String value, and readValue
        // relies on that.
        return preferences.getString(key, null)
    }

    private fun writeString(preferences: SharedPreferences?, key: String, value: String) {
        // With a null store the call chain stops and nothing is written.
        preferences?.edit()?.putString(key, value)?.apply()
    }

    private fun readInt(preferences: SharedPreferences, key: String): Int {
        // -1 is the fallback for an absent key, and getGdprApplies and getUseNonStandardStacks
        // treat it as "not set".
        return preferences.getInt(key, -1)
    }

    private fun writeInt(preferences: SharedPreferences?, key: String, value: Int) {
        preferences?.edit()?.putInt(key, value)?.apply()
    }

    private fun removeKey(preferences: SharedPreferences?, key: String) {
        preferences?.edit()?.remove(key)?.apply()
    }

    private fun readValue(preferences: SharedPreferences, key: String): Any? {
        // Tries the key as a String first. If the stored value is not a String, getString throws
        // ClassCastException and the value is reread as an Int; for example, a key holding the int
        // 5 comes back as 5.
        return try {
            readString(preferences, key)
        } catch (e: ClassCastException) {
            readInt(preferences, key)
        }
    }

}
