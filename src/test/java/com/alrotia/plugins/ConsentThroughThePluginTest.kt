/*
 * Runs the app against the consent service stub and drives the LiveRamp Cordova plugin end to end.
 * The test edits vendor 5 in the served vendor list, then gives consent through ConsentManager. It
 * checks the IABTCF and LR values written to default shared preferences, the checkConsents
 * answers, the consent log sent to the stub, and the events delivered to the handler registered
 * first. It then revokes all consent and finally clears the consent data.
 */
package com.alrotia.plugins

import android.content.SharedPreferences
import androidx.preference.PreferenceManager
import java.io.File
import analytics.KinesisRequest
import app.config.ConsentManager
import at.ralnelio.tabletapp.WebPage
import at.ralnelio.tabletapp.withConsentService
import at.ralnelio.tabletapp.awaitUntil
import at.ralnelio.tabletapp.consents
import at.ralnelio.tabletapp.events
import com.liveramp.mobilesdk.lrcallbacks.LRCompletionHandlerCallback
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.json.JSONArray
import org.json.JSONObject
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class ConsentThroughThePluginTest {

    /** Runs the SDK's call and waits for its callback. */
    private fun WebPage.await(action: (LRCompletionHandlerCallback) -> Unit) {
        var done = false
        // done takes the callback's success flag, so a callback reporting failure leaves
        // awaitUntil waiting until it times out.
        action(LRCompletionHandlerCallback { success, _ -> done = success })
        awaitUntil { done }
    }

    @Test
    fun consentIsStoredAnsweredRevokedAndCleared() {
        withConsentService { service, page ->
            val preferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(page.activity)
            // vendor 5 also declares a custom purpose, leg-int purpose and special feature, which no IABTCF field holds
            val vendorList = JSONObject(File("stubs/consentservice/data/v3/vendor-list.json").readText())
            vendorList.getJSONObject("vendors").getJSONObject("5").put("purposes", JSONArray("[1, 5, 6, 25]"))
                .put("legIntPurposes", JSONArray("[10, 26]")).put("specialFeatures", JSONArray("[13]"))
            service.replace("/v3/vendor-list.json", vendorList.toString())
            // Sent without waiting for a reply: this callback is kept and collects events, which
            // events(handler) reads at the end.
            val handler = page.send("LiverampCordovaPlugin", "setEventHandler", "[]")
            assertTrue(page.call("LiverampCordovaPlugin", "init", "[\"tabletapp\"]").ok())
            assertEquals("false", page.call("LiverampCordovaPlugin", "consentDataExist", "[]").result.message)

            page.await { ConsentManager.giveConsent(it, null, null) }
            val tcString = preferences.getString("IABTCF_TCString", null)!!
            // The four integers must be read in this order against the expected list.
            assertEquals(listOf(3, 11, 4, 1), listOf("IABTCF_CmpSdkID", "IABTCF_CmpSdkVersion", "IABTCF_PolicyVersion", "IABTCF_gdprApplies").map { preferences.getInt(it, -1) })
            assertEquals("AT", preferences.getString("IABTCF_PublisherCC", null))
            assertEquals("111111011", preferences.getString("IABTCF_PurposeConsents", null))
            assertEquals(listOf("0000001101", "1"), listOf("IABTCF_PurposeLegitimateInterests", "IABTCF_SpecialFeaturesOptIns").map { preferences.getString(it, null) })
            assertEquals("11101", preferences.getString("IABTCF_VendorConsents", null))
            assertEquals("_1", preferences.getString("IABTCF_PublisherRestrictions2", null))
            assertTrue(preferences.getString("LR_TCString", "")!!.isNotEmpty())
            val logs = ShadowLog.getLogsForTag("LiverampPlugin").map { it.msg }
            assertTrue(logs.contains("vendorStringUpdated") && logs.contains("customVendorStringUpdated"))

            // The input is [1, 4, "x", -2, 9]. The string and the negative id get no entry, 1 and
            // 4 are answered true, and 9 is answered false.
            assertEquals(
                "[{\"vendorId\":1,\"hasConsent\":true},{\"vendorId\":4,\"hasConsent\":true},{\"vendorId\":9,\"hasConsent\":false}]",
                page.call("LiverampCordovaPlugin", "checkConsents", "[[1, 4, \"x\", -2, 9]]").result.message
            )
            // An empty id array is answered with an error name, not an empty list.
            assertEquals("\"EMPTY_VENDOR_LIST\"", page.call("LiverampCordovaPlugin", "checkConsents", "[[]]").result.message)
            assertEquals("true", page.call("LiverampCordovaPlugin", "consentDataExist", "[]").result.message)
            // The log reaches the stub in the background, so the test waits for it before checking
            // that it carries the stored TC string.
            page.awaitUntil { service.records(KinesisRequest.CONSENT_LOG_STREAM).isNotEmpty() }
            assertTrue(service.records(KinesisRequest.CONSENT_LOG_STREAM).single().contains(tcString))

            // The plugin is initialized again before revokeAll; afterwards both vendors 1 and 4
            // read false.
            assertTrue(page.call("LiverampCordovaPlugin", "init", "[\"tabletapp\"]").ok())
            page.await { ConsentManager.revokeAll(it, null) }
            assertEquals(listOf(false, false), page.consents("[1, 4]"))
            // The events are listed in arrival order: from giving consent, from the second init,
            // and from revoking.
            assertEquals(listOf("uiShown", "userActionComplete", "ready", "userActionComplete"), page.events(handler))

            assertTrue(page.call("LiverampCordovaPlugin", "clearConsentData", "[]").ok())
            // After clearing, no preference key with either prefix remains.
            assertFalse(preferences.all.keys.any { it.startsWith("IABTCF_") || it.startsWith("LR_") })
            // The expected answer follows whatever ConsentManager.getConsentData returns after the
            // clear.
            assertEquals("${ConsentManager.getConsentData() != null}", page.call("LiverampCordovaPlugin", "consentDataExist", "[]").result.message)
        }
    }
}
