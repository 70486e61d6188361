/*
 * Stand-in for the Preference Link SDK (com.liveramp.plsdkandroid), which no registry serves and
 * whose cross-device sync service can't be had here. It holds only the members the consent SDK
 * calls: initializing reports that the service is not available.
 */
package com.liveramp.plsdkandroid

import android.content.Context
import android.util.Log

object LRPreferenceLink {
    fun initialize(context: Context, callback: (initialized: Boolean, error: String?) -> Unit) {
        Log.d("LRPreferenceLink", "Preference Link is not available here")
        callback(false, "Preference Link is not available")
    }
}
