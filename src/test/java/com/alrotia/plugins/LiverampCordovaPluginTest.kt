/*
 * Checks the consent plugin's refusals, each given as a JSON-quoted error message. They cover init
 * without an app id, presentUI, consentDataExist and checkConsents before any successful init, and
 * an init whose app id the consent service rejects.
 */
package com.alrotia.plugins

import at.ralnelio.tabletapp.withConsentService
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LiverampCordovaPluginTest {

    @Test
    fun answersBeforeInitAndRefusesAnUnknownAppId() {
        withConsentService { _, page ->
            assertEquals("\"MISSING_APP_ID\"", page.call("LiverampCordovaPlugin", "init", "[]").result.message)
            for (action in listOf("presentUI", "consentDataExist")) {
                assertEquals("\"NOT_INITIALIZED\"", page.call("LiverampCordovaPlugin", action, "[]").result.message)
            }
            // checkConsents gets an argument here, so its refusal comes from the missing init and
            // not from missing input.
            assertEquals("\"NOT_INITIALIZED\"", page.call("LiverampCordovaPlugin", "checkConsents", "[[1]]").result.message)

            assertEquals(
                "\"INITIALIZATION_ERROR: Failed to validate. Provide valid appId!\"",
                page.call("LiverampCordovaPlugin", "init", "[\"unknown-app\"]").result.message
            )
            // A rejected init must leave the plugin uninitialised, so consentDataExist still
            // refuses afterwards.
            assertEquals("\"NOT_INITIALIZED\"", page.call("LiverampCordovaPlugin", "consentDataExist", "[]").result.message)
        }
    }
}
