package com.liveramp.mobilesdk.tcstring.core

import kotlinx.serialization.Serializable

/**
 * A publisher restriction of the TC string: for one purpose, a restriction type (0 not allowed,
 * 1 require consent, 2 require legitimate interest) on the given vendors.
 */
@Serializable
data class PublisherRestrictionEntry(
    val purposeId: Int? = null,
    val restrictionType: Int = 0,
    val vendors: Set<Int>? = null
)
