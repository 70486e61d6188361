package com.liveramp.mobilesdk

import com.liveramp.mobilesdk.events.LREvent

/**
 * Loading status (STUB, LOADING, LOADED, ERROR) and screen visibility (VISIBLE, HIDDEN, DISABLED)
 * of the SDK.
 */
enum class ScreenState {
    STUB, LOADING, LOADED, ERROR, VISIBLE, HIDDEN, DISABLED
}

/**
 * The name under which the last dispatched event is recorded; the events themselves.
 */
typealias EventName = LREvent
