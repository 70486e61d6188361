package com.liveramp.mobilesdk.model

/**
 * A line of the consent notice; a tap opens settings page [position] at entry [id] of the
 * category [category].
 */
data class ConsentNotice(val title: String?, val iconResource: Int, val position: Int, val category: Int, val id: Int)

/**
 * A row of the purposes page. [type] is its category: 101 purposes, 103 purposes by legitimate
 * interest, 100 special features (these three with switches), 97 special purposes, 99 features,
 * 104 a bullet line.
 */
data class SwitchCategory(
    val id: Int,
    val name: String?,
    val iconResource: Int,
    val showSwitch: Boolean,
    val isTurned: Boolean,
    val type: Int,
    val isLocked: Boolean = false,
    val isCustom: Boolean = false
)

/**
 * A row of the vendors page; [type] is its view type in VendorListAdapter (1 title, 3 group
 * header, 4 vendor, 7 note).
 */
data class VendorAdapterItem(
    val type: Int? = null,
    val name: String? = null,
    val id: Int? = null,
    val contentDescription: String? = null,
    val isTurned: Boolean? = null,
    val isCustom: Boolean? = null,
    val isLocked: Boolean? = null,
    val claimsConsent: Boolean? = null
)
