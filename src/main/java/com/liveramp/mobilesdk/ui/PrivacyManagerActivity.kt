/*
 * Hosts the notice, the settings pager and the disclosures page in one layout, and switches
 * between them by visibility. Texts, colours and fonts are read from `ConsentConfigHolder` on each
 * access. `onCreate` first seeds the shared `Purposes` choice sets from the stored consent. The
 * pager's fragments toggle those same sets, and saving reads them back into a `ConsentData`. Every
 * store call is given `closeWhenStored`, so the activity finishes only when storing succeeds.
 */
package com.liveramp.mobilesdk.ui

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import app.config.ConsentConfigHolder
import app.config.ConsentConfigHolder.Purposes
import app.config.ConsentManager
import com.liveramp.mobilesdk.R
import com.liveramp.mobilesdk.lrcallbacks.LRCompletionHandlerCallback
import com.liveramp.mobilesdk.model.ConsentData
import com.liveramp.mobilesdk.model.ConsentNotice
import com.liveramp.mobilesdk.model.EventOrigin
import com.liveramp.mobilesdk.tcstring.publishertc.PublisherConsent
import disclosure.ui.ConsentNoticeAdapter
import disclosure.ui.DisclosureAdapter
import disclosure.ui.SettingsPagerAdapter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import privacy.dialog.OkCancelDialog
import ui.applyBackgroundColor
import ui.applyCustomFont
import ui.setTextColorHex

/**
 * The consent screens: the notice (accept all, reject all, settings), the settings pages
 * (purposes and vendors, whose switches start from the stored consent) and a vendor's device
 * storage disclosures. The screens close once the user's choice is stored.
 */
class PrivacyManagerActivity : AppCompatActivity(), ConsentNoticeAdapter.ItemClickListener {

    /**
     * A getter, not a stored val, so each use reads whatever the holder holds at that moment.
     */
    private val localization get() = ConsentConfigHolder.localization
    private val uiConfig get() = ConsentConfigHolder.uiConfig
    /**
     * On failure the screens stay open and nothing else happens.
     */
    private val closeWhenStored = LRCompletionHandlerCallback { success, _ -> if (success) finish() }
    /**
     * Assigned in onCreate. Calling showDisclosures before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var disclosures: DisclosureAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.lr_privacy_manager_activity)
        // Runs before any page is built. The pager adapter is created later, in onItemClicked, so
        // the fragments always see the seeded sets.
        loadChoices()
        findViewById<View>(R.id.lrRoot).applyBackgroundColor(uiConfig?.backgroundColor)
        label(R.id.lrNoticeTitle, localization?.noticeTitle, uiConfig?.tabTitleFontColor)
        label(R.id.lrNoticeDescription, localization?.noticeDescription, uiConfig?.paragraphFontColor)
        button(R.id.lrAcceptAll, localization?.acceptAll) { ConsentManager.giveConsent(closeWhenStored, 1, EventOrigin.NOTICE) }
        button(R.id.lrRejectAll, localization?.rejectAll) { confirmRejectAll() }
        // Opens the pager on its first page. onItemClicked uses only the position, so the other
        // two arguments are placeholders.
        button(R.id.lrSettings, localization?.settings) { onItemClicked(0, 0, 0) }
        button(R.id.lrPurposesTab, localization?.purposes) { pager().currentItem = 0 }
        button(R.id.lrVendorsTab, localization?.vendors) { pager().currentItem = 1 }
        // chosenConsent takes a snapshot of the sets at the moment of the tap.
        button(R.id.lrSave, localization?.save) { ConsentManager.giveConsent(closeWhenStored, chosenConsent(), 2, EventOrigin.SETTINGS) }
        // Leaves the disclosures page and returns to the settings page.
        button(R.id.lrBack, localization?.back) { show(R.id.lrSettingsPage) }
        findViewById<RecyclerView>(R.id.lrNoticeList).apply {
            layoutManager = LinearLayoutManager(context)
            // This activity is the adapter's listener, so tapping a notice row lands in
            // onItemClicked.
            adapter = ConsentNoticeAdapter(uiConfig?.paragraphFontColor, this@PrivacyManagerActivity, font()).apply { setNotices(notices()) }
        }
        // The language is taken once, at creation.
        disclosures = DisclosureAdapter(uiConfig?.paragraphFontColor, font(), font(), uiConfig?.accentFontColor, localization, ConsentManager.getLanguage())
        findViewById<RecyclerView>(R.id.lrDisclosuresList).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = disclosures
        }
    }

    /** A notice line opens the settings page it names. */
    override fun onItemClicked(position: Int, category: Int, id: Int) {
        // Also hides the notice and disclosures pages.
        show(R.id.lrSettingsPage)
        pager().apply {
            // The adapter is made only on the first opening. Later taps only change the page.
            if (adapter == null) adapter = SettingsPagerAdapter(supportFragmentManager)
            currentItem = position
        }
    }

    /** Shows the device storage disclosures of a vendor. */
    fun showDisclosures(vendorId: Int) {
        // Runs on the main dispatcher, so the adapter and views are touched on the UI thread. A
        // null result shows an empty list.
        CoroutineScope(Dispatchers.Main).launch {
            disclosures.setDisclosures(ConsentManager.getDisclosures(vendorId).orEmpty())
            // A missing list or an unknown id leaves the title null.
            val vendor = ConsentConfigHolder.vendorList?.vendorsList?.firstOrNull { it.id == vendorId }
            label(R.id.lrDisclosuresTitle, vendor?.name, uiConfig?.tabTitleFontColor)
            show(R.id.lrDisclosuresPage)
        }
    }

    private fun confirmRejectAll() {
        // Only the dialog's confirm action calls revokeAll. Cancelling changes nothing.
        OkCancelDialog(
            this, localization?.rejectAllTitle, localization?.rejectAllDescription, localization?.ok, localization?.cancel,
            uiConfig?.accentFontColor, null, font()
        ) { ConsentManager.revokeAll(closeWhenStored, 1, EventOrigin.NOTICE) }.show()
    }

    /** The notice lists the purposes and special features (the latter on the purposes page too). */
    private fun notices(): List<ConsentNotice> {
        val language = ConsentManager.getLanguage()
        val vendorList = ConsentConfigHolder.vendorList
        // Purpose rows (101) come first, then special feature rows (100). Each row carries its
        // entry id and a name translated into the current language.
        return vendorList?.purposesList.orEmpty().map { ConsentNotice(it.getTranslated(language).name, 0, 0, 101, it.id) } +
            vendorList?.specialFeaturesList.orEmpty().map { ConsentNotice(it.getTranslated(language).name, 0, 0, 100, it.id) }
    }

    /**
     * Fills the choices from the stored consent: purposes (101), purposes by legitimate interest
     * (103, all of them before any choice), special features (100) and vendors (96).
     */
    private fun loadChoices() {
        val stored = ConsentManager.getConsentData()
        // Every legitimate-interest purpose any vendor declares. Duplicates vanish once the ids go
        // into a set.
        val legIntPurposes = ConsentConfigHolder.vendorList?.vendorsList?.flatMap { it.legIntPurposes.orEmpty() }
        // Keeps only ids up to 24. For example, stored purposes 1, 3, 30 give the set {1, 3}. No
        // stored consent clears the set.
        Purposes.purposeSet101().replaceWith(stored?.purposesAllowed?.filter { it <= 24 })
        // Before any choice has been stored, every purpose some vendor declares by legitimate
        // interest starts switched on.
        Purposes.purposeSet103().replaceWith(if (stored != null) stored.purposesLegIntAllowed.filter { it <= 24 } else legIntPurposes)
        Purposes.purposeSet100().replaceWith(stored?.specialFeaturesAllowed?.filter { it <= 12 })
        // A vendor starts switched on if it is allowed by consent or by legitimate interest.
        Purposes.purposeSet96().replaceWith(stored?.let { it.vendorsAllowed + it.vendorLegIntAllowed }?.filter { it <= 10_000 })
    }

    /** The choices of the settings pages; a vendor switched on is allowed by consent and by legitimate interest. */
    private fun chosenConsent(): ConsentData {
        // Missing configuration means no publisher purposes to check.
        val publisher = ConsentConfigHolder.configuration?.consentDataConfig?.publisher
        // Copies are taken, so later toggles do not change the ConsentData. Set 96 is passed
        // twice, once for vendor consent and once for vendor legitimate interest.
        return ConsentData(
            Purposes.purposeSet100().toMutableSet(),
            Purposes.purposeSet101().toMutableSet(),
            Purposes.purposeSet103().toMutableSet(),
            Purposes.purposeSet96().toMutableSet(),
            Purposes.purposeSet96().toMutableSet(),
            PublisherConsent(
                Purposes.purposeSet101().containsAll(publisher?.purposes.orEmpty()),
                Purposes.purposeSet103().containsAll(publisher?.legIntPurposes.orEmpty())
            )
        )
    }

    /**
     * Clearing first ensures no ids from an earlier load survive. A null argument leaves the set
     * empty.
     */
    private fun MutableSet<Int>.replaceWith(ids: Collection<Int>?) {
        clear()
        addAll(ids.orEmpty())
    }

    private fun pager(): ViewPager = findViewById(R.id.lrPager)

    /**
     * Exactly the named page is visible. All other pages are GONE.
     */
    private fun show(page: Int) {
        listOf(R.id.lrNotice, R.id.lrSettingsPage, R.id.lrDisclosuresPage).forEach {
            findViewById<View>(it).visibility = if (it == page) View.VISIBLE else View.GONE
        }
    }

    private fun font(): String = uiConfig?.globalUiConfig?.androidCustomFont?.androidRegularFontName ?: ""

    /**
     * Returns the TextView so that button can attach its click listener.
     */
    private fun label(id: Int, text: String?, color: String?) = findViewById<TextView>(id).apply {
        this.text = text
        setTextColorHex(color)
        applyCustomFont(font())
    }

    private fun button(id: Int, text: String?, onClick: () -> Unit) {
        // Every button uses the accent colour, not the paragraph colour.
        label(id, text, uiConfig?.accentFontColor).setOnClickListener { onClick() }
    }
}
