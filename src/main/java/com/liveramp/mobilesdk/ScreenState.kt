package com.liveramp.mobilesdk

/**
 * Loading status (STUB, LOADING, LOADED, ERROR) and screen visibility (VISIBLE, HIDDEN, DISABLED)
 * of the SDK.
 */
enum class ScreenState {
    STUB, LOADING, LOADED, ERROR, VISIBLE, HIDDEN, DISABLED
}
