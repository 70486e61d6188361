/*
 * Holds the preference key names as enum values. The `IABTCF_*` names follow the IAB TCF standard,
 * and other code reading consent looks them up by these exact strings, so a value must not change.
 * `Constants.ConsentPreferenceKey` reuses several of these values for query parameters. `Defaults`
 * exposes the full key lists, for example for code that walks every key.
 */
package com.liveramp.mobilesdk.util

/**
 * The SharedPreferences keys of the SDK: the IAB TCF v2 `IABTCF_*` keys and the SDK's own `LR_*`
 * keys.
 */
object PreferenceKeys {

    /**
     * Each value is the exact stored key name. Renaming an entry is harmless, but editing a value
     * changes where the data is stored.
     */
    enum class ConsentKey(val value: String) {
        IABTCF_ADDTLCONSENT_KEY("IABTCF_AddtlConsent"),
        IABTCF_CMP_SDK_ID_KEY("IABTCF_CmpSdkID"),
        IABTCF_CMP_SDK_VERSION_KEY("IABTCF_CmpSdkVersion"),
        IABTCF_GDPR_APPLIES_KEY("IABTCF_gdprApplies"),
        IABTCF_POLICY_VERSION_KEY("IABTCF_PolicyVersion"),
        IABTCF_PUBLISHER_CC_KEY("IABTCF_PublisherCC"),
        IABTCF_PUBLISHER_CONSENT_KEY("IABTCF_PublisherConsent"),
        IABTCF_PUBLISHER_CUSTOM_PURPOSES_CONSENTS_KEY("IABTCF_PublisherCustomPurposesConsents"),
        IABTCF_PUBLISHER_CUSTOM_PURPOSES_LEGITIMATE_INTERESTS_KEY("IABTCF_PublisherCustomPurposesLegitimateInterests"),
        IABTCF_PUBLISHER_LEGITIMATE_INTERESTS_KEY("IABTCF_PublisherLegitimateInterests"),
        /** A prefix: the purpose id follows it. */
        IABTCF_PUBLISHER_RESTRICTIONS_KEY("IABTCF_PublisherRestrictions"),
        IABTCF_PURPOSE_CONSENTS_KEY("IABTCF_PurposeConsents"),
        IABTCF_PURPOSE_LEGITIMATE_INTERESTS_KEY("IABTCF_PurposeLegitimateInterests"),
        IABTCF_PURPOSE_ONE_TREATMENT_KEY("IABTCF_PurposeOneTreatment"),
        IABTCF_SPECIAL_FEATURES_OPT_INS_KEY("IABTCF_SpecialFeaturesOptIns"),
        IABTCF_TC_STRING_KEY("IABTCF_TCString"),
        IABTCF_USE_NON_STANDARD_STACKS_KEY("IABTCF_UseNonStandardStacks"),
        IABTCF_VENDOR_CONSENTS_KEY("IABTCF_VendorConsents"),
        IABTCF_VENDOR_LEGITIMATE_INTERESTS_KEY("IABTCF_VendorLegitimateInterests")
    }

    /**
     * The SDK's own stored values. These names are not part of the IAB standard.
     */
    enum class LiveRampKey(val value: String) {
        APP_ID_TIME("LR_appIdTime"),
        CONFIGURATION_UPDATED("LR_configurationUpdated"),
        CONSENT_ACCEPT("LR_consentAccepted"),
        CONSENT_DENY("LR_consentDenied"),
        GVL_UPDATED("LR_gvlUpdated"),
        LAST_USER_INTERACTION_TIME("LR_lastShownTime"),
        LIVE_RAMP_AUDIT_ID_KEY("LR_auditId"),
        LIVE_RAMP_TCF_CONFIG_VERSION("LR_TCF_configVersion"),
        LIVE_RAMP_TC_STRING_KEY("LR_TCString"),
        NEXT_RESURFACE_TIME("LR_nextResurfaceTime"),
        USER_ID("LR_userId"),
        USER_ID_TYPE("LR_userIdType")
    }

    /**
     * Defaults and key lists not tied to a single stored value.
     */
    object Defaults {
        /** The version of this CMP SDK (IABTCF_CmpSdkVersion, and the TC string's CMP version). */
        fun defaultCmpSdkVersion(): Int = 11

        /**
         * Every ConsentKey, in declaration order.
         */
        fun consentKeys(): List<ConsentKey> = ConsentKey.values().toList()

        /**
         * Every LiveRampKey, in declaration order.
         */
        fun liveRampKeys(): List<LiveRampKey> = LiveRampKey.values().toList()
    }
}
