package com.liveramp.mobilesdk.model

import kotlinx.serialization.Serializable

/**
 * A consent log record (its JSON) kept until it can be sent; id is its row in the database.
 */
data class LogData(val id: Long = 0, val content: String)

/**
 * Where a consent change came from.
 */
enum class EventOrigin {
    NOTICE, SETTINGS, API
}

/**
 * The country (ISO 3166-1 alpha-2) and region the geolocation service places the device in.
 */
@Serializable
data class Geolocation(val country: String? = null, val region: String? = null)

/**
 * How much of the vendor list the stored TC string grants: purposes and vendors granted out of
 * those listed.
 */
@Serializable
data class ConsentRatesEvent(
    val purposesGranted: Int,
    val purposesListed: Int,
    val vendorsGranted: Int,
    val vendorsListed: Int,
    val hasLiveRampString: Boolean,
    val configurationVersion: Int?,
    val purposeOneTreatment: Int?,
    val userAction: Boolean
)
