/*
 * Exercises the settings page of the consent screens against a consent service whose config,
 * vendor list and one disclosure file the test replaces before init. After accepting all, it
 * reopens the screens, changes one purpose switch and one vendor switch, saves, and checks the
 * stored purpose and vendor bit strings. It then opens two vendors' disclosure pages in turn. The
 * rows helper switches the pager and lays out twice so the list fragment's RecyclerView has bound
 * rows to inspect.
 */
package com.liveramp.mobilesdk.ui

import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.liveramp.mobilesdk.ui.fragment.PurposesListScreen
import com.liveramp.mobilesdk.ui.fragment.VendorsListScreen
import at.ralnelio.tabletapp.withConsentService
import at.ralnelio.tabletapp.awaitClosed
import at.ralnelio.tabletapp.awaitUntil
import at.ralnelio.tabletapp.consents
import at.ralnelio.tabletapp.layOut
import com.liveramp.mobilesdk.R
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConsentSettingsTest {

    /** The laid-out rows of the settings page's list. */
    private fun PrivacyManagerActivity.rows(page: Int): List<View> {
        // Selecting the page first lets the pager create that page's fragment before it is looked
        // up.
        findViewById<ViewPager>(R.id.lrPager).currentItem = page
        layOut()
        val screen = if (page == 0) PurposesListScreen::class.java else VendorsListScreen::class.java
        // Fragments are matched by class rather than position, as the manager can hold both pages'
        // fragments.
        val fragment = supportFragmentManager.fragments.first { screen.isInstance(it) }
        val list = fragment.requireView() as RecyclerView
        // A second layout pass binds the RecyclerView's rows. Only rows laid out as children are
        // returned, not every adapter item.
        layOut()
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun switchesChangeWhatIsStoredAndVendorsShowTheirDisclosures() {
        withConsentService { service, page ->
            // a colour without its # is skipped, as everywhere else, rather than ending the screens
            val config = JSONObject(File("stubs/consentservice/data/gdpr/tabletapp/config.json").readText())
            // The value lacks its leading #, which is the case the comment above describes.
            config.getJSONObject("uiConfig").put("paragraphFontColor", "212121")
            service.replace("/gdpr/tabletapp/config.json", config.toString())
            val vendorList = JSONObject(File("stubs/consentservice/data/v3/vendor-list.json").readText())
            // Vendor 2's disclosures are pointed at /beta.json, which is replaced two lines down,
            // so the test controls what that disclosure page shows.
            vendorList.getJSONObject("vendors").getJSONObject("2").put("deviceStorageDisclosureUrl", "https://beta.example/beta.json")
            service.replace("/v3/vendor-list.json", vendorList.toString())
            service.replace("/beta.json", """{"disclosures": [{"identifier": "beta_id", "type": "cookie"}]}""")
            assertTrue(page.call("LiverampCordovaPlugin", "init", "[\"tabletapp\"]").ok())
            val notice = page.startedActivity() as PrivacyManagerActivity
            notice.layOut()
            notice.findViewById<View>(R.id.lrAcceptAll).performClick()
            page.awaitClosed(notice)

            page.call("LiverampCordovaPlugin", "presentUI", "[]")
            val settings = page.startedActivity() as PrivacyManagerActivity
            settings.findViewById<View>(R.id.lrSettings).performClick()
            val purposes = settings.rows(0)
            assertEquals("Store and/or access information on a device *", purposes[0].text(R.id.tvGroupName))
            // accept-all granted the purposes the vendors ask consent for: all but 7, 10 and 11
            val switches = purposes.take(11).map { it.findViewById<SwitchCompat>(R.id.swGroup) }
            assertTrue(switches.all { it.visibility == View.VISIBLE })
            // Reading the switches of purposes 1 to 11 as digits: 7, 10 and 11 are off, giving
            // 11111101100.
            assertEquals("11111101100", switches.joinToString("") { if (it.isChecked) "1" else "0" })
            // The last row shows a fixed label instead of a changeable state.
            assertEquals("Always on", purposes.last().text(R.id.tvGroupSwitch))
            // Tapping purpose 4's switch turns it off before saving.
            purposes[3].findViewById<View>(R.id.swGroup).performClick()

            // Row 1 of the vendors page is a header that must be expanded before vendor rows
            // appear.
            val header = settings.rows(1)[1]
            header.performClick()
            // Only rows holding a vendor switch are vendors; headers and other rows are dropped.
            val vendors = settings.rows(1).filter { it.findViewById<View>(R.id.swVendor) != null }
            assertEquals(listOf("Alpha Media *", "Beta Analytics *", "Gamma Location *", "Delta Measurement *", "Epsilon Content *"), vendors.map { it.text(R.id.tvVendorName) })
            // Turns off Beta Analytics, which is vendor 2 in the stored string below.
            vendors[1].findViewById<View>(R.id.swVendor).performClick()
            settings.findViewById<View>(R.id.lrSave).performClick()
            page.awaitClosed(settings)

            val preferences = PreferenceManager.getDefaultSharedPreferences(page.activity)
            // Purposes 1 to 9 as digits: the earlier 111111011 with purpose 4 now off gives
            // 111011011.
            assertEquals("111011011", preferences.getString("IABTCF_PurposeConsents", null))
            // Vendors 1 to 5 with only vendor 2 switched off gives 10111.
            assertEquals("10111", preferences.getString("IABTCF_VendorConsents", null))
            assertEquals(listOf(false, false, true), page.consents("[1,2,3]"))

            page.call("LiverampCordovaPlugin", "presentUI", "[]")
            val disclosures = page.startedActivity() as PrivacyManagerActivity
            disclosures.findViewById<View>(R.id.lrSettings).performClick()
            disclosures.rows(1)[1].performClick()
            disclosures.rows(1)[2].findViewById<View>(R.id.lrVendorRow).performClick()
            // The disclosures page becomes visible only some time after the tap, so the test waits
            // instead of checking at once.
            page.awaitUntil { disclosures.findViewById<View>(R.id.lrDisclosuresPage).visibility == View.VISIBLE }
            disclosures.layOut()
            // The first card is Alpha's first disclosure, bound by the layout pass above.
            val card = disclosures.findViewById<RecyclerView>(R.id.lrDisclosuresList).getChildAt(0)
            assertEquals("Alpha Media", disclosures.findViewById<TextView>(R.id.lrDisclosuresTitle).text.toString())
            assertEquals(
                listOf("Identifier: alpha_uid", "Type: Cookie", "Maximum storage duration: 30 days", "Domain: *.alpha-media.example", "Purposes"),
                listOf(R.id.tvIdentifier, R.id.tvStorageType, R.id.tvMaxStorageDuration, R.id.tvHost, R.id.tvExpandTitle).map { card.text(it) }
            )
            val purposesOfCookie = card.findViewById<RecyclerView>(R.id.rvPurposesGroup)
            // That disclosure lists three purposes.
            assertEquals(3, purposesOfCookie.adapter!!.itemCount)

            // a card that showed Alpha's purposes shows none for Beta's disclosure
            val cards = disclosures.findViewById<RecyclerView>(R.id.lrDisclosuresList)
            (0 until cards.childCount).forEach { cards.getChildAt(it).findViewById<View>(R.id.disclosureExpandableTitle).performClick() }
            // Back returns to the vendor list, whose row 3 is Beta Analytics.
            disclosures.findViewById<View>(R.id.lrBack).performClick()
            disclosures.rows(1)[3].findViewById<View>(R.id.lrVendorRow).performClick()
            page.awaitUntil { disclosures.findViewById<TextView>(R.id.lrDisclosuresTitle).text.toString() == "Beta Analytics" }
            disclosures.layOut()
            // cards is the same list view as before, now bound to the single disclosure from
            // /beta.json.
            assertEquals("Identifier: beta_id", cards.getChildAt(0).text(R.id.tvIdentifier))
            // That JSON has no purposes field, so the purposes list must be gone even though the
            // reused card was expanded for Alpha.
            assertEquals(View.GONE, cards.getChildAt(0).findViewById<View>(R.id.rvPurposesGroup).visibility)
        }
    }
}
