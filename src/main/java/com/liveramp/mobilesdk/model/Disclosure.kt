package com.liveramp.mobilesdk.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One entry of a vendor's device storage disclosure (IAB TCF deviceStorageDisclosureUrl format).
 */
@Serializable
data class Disclosure(
    val identifier: String? = null,
    val type: DisclosureType? = null,
    val maxAgeSeconds: Long? = null,
    val cookieRefresh: Boolean? = null,
    val domain: String? = null,
    val purposes: List<Int>? = null
)

@Serializable
enum class DisclosureType {
    @SerialName("cookie") COOKIE,
    @SerialName("web") WEB,
    @SerialName("app") APP
}

/**
 * The disclosures stored for one vendor.
 */
data class VendorDisclosureData(val vendorId: Int, val content: List<Disclosure>?)
