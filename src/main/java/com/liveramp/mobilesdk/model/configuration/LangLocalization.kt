package com.liveramp.mobilesdk.model.configuration

import kotlinx.serialization.Serializable

/**
 * The consent screens' texts in one language.
 */
@Serializable
data class LangLocalization(
    val alwaysOn: String? = null,
    val on: String? = null,
    val off: String? = null,
    val accessibilityBooleanConsent: String? = null,
    val accessibilityBooleanLI: String? = null,
    val identifier: String? = null,
    val type: String? = null,
    val deviceStorageCookieRefresh: String? = null,
    val refreshingCookieText: String? = null,
    val notRefreshingCookieText: String? = null,
    val maxAgeSeconds: String? = null,
    val domain: String? = null,
    val purposes: String? = null,
    val accessibilityDisclosurePurpose: String? = null,
    val legitimateInterestNote: String? = null,
    val noticeTitle: String? = null,
    val noticeDescription: String? = null,
    val acceptAll: String? = null,
    val rejectAll: String? = null,
    val settings: String? = null,
    val save: String? = null,
    val back: String? = null,
    val vendors: String? = null,
    val vendorsDescription: String? = null,
    val iabNote: String? = null,
    val rejectAllTitle: String? = null,
    val rejectAllDescription: String? = null,
    val ok: String? = null,
    val cancel: String? = null
)

/**
 * One topic of the consent notice.
 */
@Serializable
data class LangTopic(val title: String? = null, val description: String? = null)
