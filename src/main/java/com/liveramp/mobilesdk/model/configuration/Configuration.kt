package com.liveramp.mobilesdk.model.configuration

import com.liveramp.mobilesdk.tcstring.core.PublisherRestrictionEntry
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * The publisher configuration the consent service serves for an app id (or the app bundles as its
 * fallback).
 */
@Serializable
data class Configuration(
    var configurationVersion: Int? = null,
    var cmpId: Int? = null,
    var logging: Boolean? = null,
    var suppressUserInterface: Boolean? = null,
    var automaticallyDisplayConsentWall: Boolean? = null,
    var displayNotice: Boolean? = null,
    var defaultLocale: String? = null,
    var supportedLocales: List<String>? = null,
    var geoTargeting: GeoTargeting? = null,
    var consentDataConfig: ConsentDataConfig? = null,
    var preferenceLink: PreferenceLinkConfiguration? = null,
    var uiConfig: UiConfig? = null,
    var localization: Localization? = null,
    var topics: Topics? = null
) {
    private constructor(other: Configuration) : this(
        other.configurationVersion, other.cmpId, other.logging, other.suppressUserInterface,
        other.automaticallyDisplayConsentWall, other.displayNotice, other.defaultLocale,
        other.supportedLocales, other.geoTargeting, other.consentDataConfig, other.preferenceLink,
        other.uiConfig, other.localization, other.topics
    )

    /**
     * Parses a configuration from its raw JSON; null bytes give an empty configuration.
     */
    constructor(bytes: ByteArray?) : this(
        bytes?.let { json.decodeFromString(serializer(), it.decodeToString()) } ?: Configuration()
    )

    companion object {
        /** The JSON format of the SDK's data: unknown keys are skipped. */
        val json = Json { ignoreUnknownKeys = true; coerceInputValues = true }

        /**
         * Fills what a fetched configuration leaves out: logging off, the notice shown
         * automatically, English as the default and only supported language, CMP id 3.
         */
        fun setDefaultValues(configuration: Configuration) {
            configuration.apply {
                logging = logging ?: false
                suppressUserInterface = suppressUserInterface ?: false
                automaticallyDisplayConsentWall = automaticallyDisplayConsentWall ?: true
                displayNotice = displayNotice ?: true
                defaultLocale = defaultLocale ?: "en"
                supportedLocales = supportedLocales ?: listOf(defaultLocale!!)
                cmpId = cmpId ?: 3
                consentDataConfig = consentDataConfig ?: ConsentDataConfig()
            }
        }
    }
}

/**
 * Where GDPR applies: everywhere, or (with includeSelection) only in the listed countries, or
 * (without it) everywhere except them.
 */
@Serializable
data class GeoTargeting(
    val allCountries: Boolean? = null,
    val countries: List<String>? = null,
    val includeSelection: Boolean? = null
)

@Serializable
data class ConsentDataConfig(
    val publisher: PublisherConfiguration? = null,
    val purposeOneTreatment: Boolean? = null,
    val publisherCC: String? = null,
    val publisherRestrictions: Set<PublisherRestrictionEntry>? = null,
    val vendors: Set<Int>? = null,
    val handleLegIntOnAcceptAndDenyAll: Boolean? = null
)

/**
 * The publisher's own purposes, written to the publisher TC segment.
 */
@Serializable
data class PublisherConfiguration(
    val enabled: Boolean? = null,
    val purposes: List<Int>? = null,
    val legIntPurposes: List<Int>? = null,
    val lockedPurposes: List<Int>? = null
)

@Serializable
data class PreferenceLinkConfiguration(
    val enabled: Boolean? = null,
    val identifyingField: String? = null
)

/**
 * Texts per language code; one property per supported language.
 */
@Serializable
data class Localization(val en: LangLocalization? = null, val de: LangLocalization? = null)

@Serializable
data class Topics(val en: List<LangTopic>? = null, val de: List<LangTopic>? = null)
