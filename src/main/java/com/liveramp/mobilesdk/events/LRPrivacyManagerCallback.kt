package com.liveramp.mobilesdk.events

import com.liveramp.mobilesdk.Error

/**
 * Receives every event the SDK dispatches and every error it reports.
 */
interface LRPrivacyManagerCallback {
    fun eventFired(event: LREvent)
    fun didReceiveError(error: Error)
}
