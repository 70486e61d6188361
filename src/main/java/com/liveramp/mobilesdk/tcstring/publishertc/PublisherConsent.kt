package com.liveramp.mobilesdk.tcstring.publishertc

/**
 * Whether the publisher's own purposes were granted by consent and by legitimate interest.
 */
data class PublisherConsent(val givenConsent: Boolean, val givenLegIntConsent: Boolean)
