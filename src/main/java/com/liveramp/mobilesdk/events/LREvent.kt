/*
 * Kinds of event the SDK reports through LRPrivacyManagerCallback.eventFired.
 */
package com.liveramp.mobilesdk.events

enum class LREvent {
    STUB,
    LOADING,
    LOADED,
    TC_LOADED,
    DISABLED,
    SHOULD_PRESENT_CONSENT_WALL,
    CMP_UI_SHOWN,
    USER_ACTION_COMPLETE,
    NOT_SUBJECT_TO_GDPR,
    AUDIT_ID_CHANGED
}
