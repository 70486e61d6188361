package com.alrotia.plugins

import androidx.preference.PreferenceManager
import at.ralnelio.tabletapp.WebPage
import at.ralnelio.tabletapp.events
import consentservice.ConsentServiceStub
import network.RetrofitClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GdprNotAppliedTest {

    @Test
    fun geoTargetingThatExcludesTheDeviceCountryFiresGdprNotApplied() {
        ConsentServiceStub().use { service ->
            System.setProperty(RetrofitClient.SERVICE_ORIGIN, service.origin())
            val page = WebPage()
            val handler = page.send("LiverampCordovaPlugin", "setEventHandler", "[]")
            assertTrue(page.call("LiverampCordovaPlugin", "init", "[\"tabletapp-de\"]").ok())

            assertEquals(0, PreferenceManager.getDefaultSharedPreferences(page.activity).getInt("IABTCF_gdprApplies", -1))
            assertEquals(listOf("gdprNotApplied", "uiShown"), page.events(handler))
        }
    }
}
