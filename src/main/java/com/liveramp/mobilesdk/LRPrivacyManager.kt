/*
 * Forwards each call unchanged to ConsentManager and returns its result; the object keeps no state
 * of its own.
 */
package com.liveramp.mobilesdk

import android.content.Context
import app.config.ConsentManager
import com.liveramp.mobilesdk.events.LRPrivacyManagerCallback
import com.liveramp.mobilesdk.lrcallbacks.LRCompletionHandlerCallback
import com.liveramp.mobilesdk.model.ConsentData
import com.liveramp.mobilesdk.model.VendorConsent
import com.liveramp.mobilesdk.model.VendorData

/**
 * The SDK's public entry point; each member hands on to ConsentManager.
 */
object LRPrivacyManager {

    /**
     * Hands over the app id, the fallback configuration and the optional Preference Link settings
     * carried by LRPrivacyManagerConfig.
     */
    fun configure(config: LRPrivacyManagerConfig) = ConsentManager.configure(config)

    fun initialize(context: Context, callback: LRCompletionHandlerCallback) = ConsentManager.initialize(context, callback)

    fun setLRPrivacyManagerCallback(callback: LRPrivacyManagerCallback) = ConsentManager.setPrivacyCallback(callback)

    fun setConsentStringUpdateCallback(callback: LRConsentStringUpdateCallback) = ConsentManager.setConsentStringCallback(callback)

    fun presentUserInterface(callback: LRCompletionHandlerCallback) = ConsentManager.showPrivacyUi(callback)

    fun getConsentData(): ConsentData? = ConsentManager.getConsentData()

    /**
     * Each VendorData names a vendor; null purpose or special feature ids stand for all of that
     * vendor's own.
     */
    fun checkConsent(vendors: List<VendorData>): List<VendorConsent>? = ConsentManager.getVendorConsents(vendors)
}
