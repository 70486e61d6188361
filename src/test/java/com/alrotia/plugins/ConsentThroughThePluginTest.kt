package com.alrotia.plugins

import android.content.SharedPreferences
import androidx.preference.PreferenceManager
import app.config.ConsentManager
import at.ralnelio.tabletapp.WebPage
import com.liveramp.mobilesdk.lrcallbacks.LRCompletionHandlerCallback
import consentservice.ConsentServiceStub
import network.RetrofitClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class ConsentThroughThePluginTest {

    private val events = mutableListOf<String>()
    private lateinit var handler: String

    /** Waits for the SDK's callback, collecting the events that arrive meanwhile. */
    private fun WebPage.await(action: (LRCompletionHandlerCallback) -> Unit) {
        var done = false
        action(LRCompletionHandlerCallback { success, _ -> done = success })
        while (!done) next(50)?.let { if (it.callbackId == handler) events.add(it.result.message) }
    }

    private fun WebPage.drainEvents() {
        (taken + generateSequence { next(300) }).filter { it.callbackId == handler }.forEach { events.add(it.result.message) }
        taken.clear()
    }

    private fun WebPage.consents(ids: String) = call("LiverampCordovaPlugin", "checkConsents", "[$ids]").result.message

    @Test
    fun consentIsStoredAnsweredRevokedAndCleared() {
        ConsentServiceStub().use { service ->
            System.setProperty(RetrofitClient.SERVICE_ORIGIN, service.origin())
            val page = WebPage()
            val preferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(page.activity)
            handler = page.send("LiverampCordovaPlugin", "setEventHandler", "[]")
            assertTrue(page.call("LiverampCordovaPlugin", "init", "[\"tabletapp\"]").ok())
            assertEquals("false", page.call("LiverampCordovaPlugin", "consentDataExist", "[]").result.message)

            page.await { ConsentManager.giveConsent(it, null, null) }
            val tcString = preferences.getString("IABTCF_TCString", null)!!
            assertEquals(listOf(3, 11, 4, 1), listOf("IABTCF_CmpSdkID", "IABTCF_CmpSdkVersion", "IABTCF_PolicyVersion", "IABTCF_gdprApplies").map { preferences.getInt(it, -1) })
            assertEquals("AT", preferences.getString("IABTCF_PublisherCC", null))
            assertEquals("111111011", preferences.getString("IABTCF_PurposeConsents", null))
            assertEquals("11101", preferences.getString("IABTCF_VendorConsents", null))
            assertEquals("_1", preferences.getString("IABTCF_PublisherRestrictions2", null))
            assertTrue(preferences.getString("LR_TCString", "")!!.isNotEmpty())
            val logs = ShadowLog.getLogsForTag("LiverampPlugin").map { it.msg }
            assertTrue(logs.contains("vendorStringUpdated") && logs.contains("customVendorStringUpdated"))

            assertEquals(
                "[{\"vendorId\":1,\"hasConsent\":true},{\"vendorId\":4,\"hasConsent\":true},{\"vendorId\":9,\"hasConsent\":false}]",
                page.consents("[1, 4, \"x\", -2, 9]")
            )
            assertEquals("\"EMPTY_VENDOR_LIST\"", page.consents("[]"))
            assertEquals("true", page.call("LiverampCordovaPlugin", "consentDataExist", "[]").result.message)
            val deadline = System.currentTimeMillis() + 5000
            while (service.records("consent-logs").isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(20)
            assertTrue(service.records("consent-logs").single().contains(tcString))

            assertTrue(page.call("LiverampCordovaPlugin", "init", "[\"tabletapp\"]").ok())
            page.await { ConsentManager.revokeAll(it, null) }
            assertEquals("[{\"vendorId\":1,\"hasConsent\":false},{\"vendorId\":4,\"hasConsent\":false}]", page.consents("[1, 4]"))
            page.drainEvents()
            assertEquals(listOf("userActionComplete", "ready", "userActionComplete").map { "{\"name\":\"$it\"}" }, events)

            assertTrue(page.call("LiverampCordovaPlugin", "clearConsentData", "[]").ok())
            assertFalse(preferences.all.keys.any { it.startsWith("IABTCF_") || it.startsWith("LR_") })
            assertEquals("${ConsentManager.getConsentData() != null}", page.call("LiverampCordovaPlugin", "consentDataExist", "[]").result.message)
        }
    }
}
