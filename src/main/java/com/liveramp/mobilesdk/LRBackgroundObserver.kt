package com.liveramp.mobilesdk

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import app.config.ConsentManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Watches the app process: in the background the SDK is paused; back in the foreground it
 * updates its data (GDPR applicability) silently, as the update job.
 */
class LRBackgroundObserver : DefaultLifecycleObserver {

    override fun onStop(owner: LifecycleOwner) {
        ConsentManager.setPaused(true)
    }

    override fun onStart(owner: LifecycleOwner) {
        if (!ConsentManager.isPaused()) return
        ConsentManager.setPaused(false)
        ConsentManager.setUpdateJob(CoroutineScope(Dispatchers.Main).launch { ConsentManager.updateDataSilently() })
    }
}
