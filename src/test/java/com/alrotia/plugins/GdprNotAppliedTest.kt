/*
 * Starts the consent plugin for the app id "tabletapp-de" after registering an event handler, then
 * expects a stored GDPR-applies flag of 0 and exactly the events gdprNotApplied and uiShown, in
 * that order.
 */
package com.alrotia.plugins

import androidx.preference.PreferenceManager
import at.ralnelio.tabletapp.withConsentService
import at.ralnelio.tabletapp.events
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GdprNotAppliedTest {

    @Test
    fun geoTargetingThatExcludesTheDeviceCountryFiresGdprNotApplied() {
        withConsentService { _, page ->
            val handler = page.send("LiverampCordovaPlugin", "setEventHandler", "[]")
            assertTrue(page.call("LiverampCordovaPlugin", "init", "[\"tabletapp-de\"]").ok())

            // The default of -1 makes a missing key fail here, so only an explicitly written 0
            // passes.
            assertEquals(0, PreferenceManager.getDefaultSharedPreferences(page.activity).getInt("IABTCF_gdprApplies", -1))
            // List equality fails if uiShown comes first or if either event repeats.
            assertEquals(listOf("gdprNotApplied", "uiShown"), page.events(handler))
        }
    }
}
