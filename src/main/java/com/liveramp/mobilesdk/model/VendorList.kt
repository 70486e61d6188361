/*
 * Models the global vendor list and its entries as they are decoded from JSON. Every section
 * arrives as a map keyed by the id as a string. The transient `…List` properties are not part of
 * the JSON and stay null until `parseVendorList` runs, so it must be called after each decode.
 * Each entry's `getTranslated` looks up the same id in the translation `ConsentConfigHolder` holds
 * for a language, and falls back to the untranslated entry when there is none.
 */
package com.liveramp.mobilesdk.model

import app.config.ConsentConfigHolder
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * The global vendor list in the IAB GVL shape: its entries come as maps keyed by id, which
 * [parseVendorList] turns into the `…List` properties the SDK reads.
 */
@Serializable
data class VendorList(
    val vendorListVersion: Int? = null,
    val tcfPolicyVersion: Int? = null,
    val lastUpdated: String? = null,
    val purposes: Map<String, Purpose>? = null,
    val specialPurposes: Map<String, SpecialPurpose>? = null,
    val features: Map<String, Feature>? = null,
    val specialFeatures: Map<String, SpecialFeature>? = null,
    val stacks: Map<String, Stack>? = null,
    val vendors: Map<String, Vendor>? = null
) {
    /**
     * Set only by parseVendorList. A section that is missing from the JSON stays null here rather
     * than becoming empty.
     */
    @Transient var vendorsList: List<Vendor>? = null
    @Transient var purposesList: List<Purpose>? = null
    @Transient var specialPurposesList: List<SpecialPurpose>? = null
    @Transient var featuresList: List<Feature>? = null
    @Transient var specialFeaturesList: List<SpecialFeature>? = null
    @Transient var stacksList: List<Stack>? = null

    /**
     * Each list is the map's values ordered by ascending id, whatever the key order in the JSON
     * was. For example, keys "10", "2" give ids 2, 10.
     */
    fun parseVendorList() {
        // Vendor.id is nullable, and sortedBy orders null ids before all others.
        vendorsList = vendors?.values?.sortedBy { it.id }
        purposesList = purposes?.values?.sortedBy { it.id }
        specialPurposesList = specialPurposes?.values?.sortedBy { it.id }
        featuresList = features?.values?.sortedBy { it.id }
        specialFeaturesList = specialFeatures?.values?.sortedBy { it.id }
        stacksList = stacks?.values?.sortedBy { it.id }
    }
}

/**
 * The id lists refer to entries of the VendorList maps by id. Keys that are absent decode to null.
 */
@Serializable
data class Vendor(
    val id: Int? = null,
    val name: String? = null,
    val purposes: List<Int>? = null,
    val legIntPurposes: List<Int>? = null,
    val specialPurposes: List<Int>? = null,
    val features: List<Int>? = null,
    val specialFeatures: List<Int>? = null,
    val deviceStorageDisclosureUrl: String? = null
)

/**
 * Each `getTranslated(language)` gives the entry with the same id from the translation loaded for
 * that language, or the entry itself when none is loaded.
 */
@Serializable
data class Purpose(val id: Int, val name: String? = null, val description: String? = null) {
    /**
     * Translation maps are keyed by the id as text, so id 3 is looked up as "3".
     */
    fun getTranslated(language: String): Purpose =
        ConsentConfigHolder.translation(language)?.purposes?.get("$id") ?: this
}

@Serializable
data class SpecialPurpose(val id: Int, val name: String? = null, val description: String? = null) {
    fun getTranslated(language: String): SpecialPurpose =
        ConsentConfigHolder.translation(language)?.specialPurposes?.get("$id") ?: this
}

@Serializable
data class Feature(val id: Int, val name: String? = null, val description: String? = null) {
    fun getTranslated(language: String): Feature =
        ConsentConfigHolder.translation(language)?.features?.get("$id") ?: this
}

@Serializable
data class SpecialFeature(val id: Int, val name: String? = null, val description: String? = null) {
    fun getTranslated(language: String): SpecialFeature =
        ConsentConfigHolder.translation(language)?.specialFeatures?.get("$id") ?: this
}

@Serializable
data class Stack(
    val id: Int,
    val name: String? = null,
    val description: String? = null,
    val purposes: List<Int>? = null,
    val specialFeatures: List<Int>? = null
) {
    /**
     * Same lookup as the other entries, in the translation's stacks map.
     */
    fun getTranslated(language: String): Stack =
        ConsentConfigHolder.translation(language)?.stacks?.get("$id") ?: this
}
