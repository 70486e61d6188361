/*
 * Builds the vendors page as a `RecyclerView` in code, from three fixed rows held in `items`.
 * Vendor rows are generated on demand from the parsed vendor list, and their on-state comes from
 * the shared set of category 96. Tapping the header toggles `expanded` and hands rows to the
 * adapter. Tapping a switch flips the vendor id in that shared set, which the activity later
 * saves.
 */
package com.liveramp.mobilesdk.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.config.ConsentConfigHolder
import com.liveramp.mobilesdk.model.VendorAdapterItem
import com.liveramp.mobilesdk.ui.PrivacyManagerActivity
import consent.PurposeLookup
import disclosure.ui.VendorListAdapter
import privacy.vendorlist.ShowHideListener
import privacy.vendorlist.VendorListener

/**
 * The vendors page: a title, the vendors' group header, which shows or hides the vendors with
 * their switches, and the note on IAB vendors. A vendor's name shows its disclosures.
 */
class VendorsListScreen : Fragment(), VendorListener, ShowHideListener {

    /**
     * Rebuilt on every onCreateView as description (type 1), group header (type 3) and note (type
     * 7).
     */
    private val items = mutableListOf<VendorAdapterItem>()
    private var adapter: VendorListAdapter? = null
    /**
     * Not saved with the fragment. A recreated view starts from the field's current value.
     */
    private var expanded = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val localization = ConsentConfigHolder.localization
        val font = ConsentConfigHolder.uiConfig?.globalUiConfig?.androidCustomFont?.androidRegularFontName
        items.clear()
        items.add(VendorAdapterItem(type = 1, name = localization?.vendorsDescription))
        // The header shows the vendor count, for example "Vendors (12)", while contentDescription
        // carries the plain label.
        items.add(VendorAdapterItem(type = 3, name = "${localization?.vendors} (${vendorRows().size})", id = 0, contentDescription = localization?.vendors))
        items.add(VendorAdapterItem(type = 7))
        adapter = VendorListAdapter(
            1, 1, localization?.vendors, null, font, font, inflater.context, localization, ConsentConfigHolder.uiConfig,
            items, this, this, font, font, true, true, expanded, true, false, false
        )
        return RecyclerView(inflater.context).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = this@VendorsListScreen.adapter
        }
    }

    /**
     * Rows are rebuilt from the set each time, so their switch state follows the latest toggles.
     * The last flag is true when the vendor declares any consent or legitimate-interest purpose.
     */
    private fun vendorRows(): List<VendorAdapterItem> = ConsentConfigHolder.vendorList?.vendorsList.orEmpty().map {
        VendorAdapterItem(
            4, it.name, it.id, it.name, it.id in PurposeLookup.getPurposeSet(VENDORS), false, false,
            !it.purposes.isNullOrEmpty() || !it.legIntPurposes.isNullOrEmpty()
        )
    }

    /** The vendors' group header was tapped: the vendor rows go in after it, or out. */
    override fun onShowHideList(position: Int) {
        expanded = !expanded
        // Expanding passes freshly built vendor rows. Collapsing passes the type-4 rows found in
        // items.
        adapter?.updateItems(if (expanded) vendorRows() else items.filter { it.type == 4 }, expanded, 2)
    }

    override fun onSwitchClicked(position: Int) {
        val item = items[position]
        // Flips membership in the same way as the purposes page.
        PurposeLookup.getPurposeSet(VENDORS).let { if (!it.remove(item.id)) it.add(item.id!!) }
        // A null isTurned counts as off, so it becomes true.
        items[position] = item.copy(isTurned = item.isTurned != true)
        adapter?.notifyItemChanged(position)
    }

    override fun onItemNameClicked(vendorId: Int, position: Int) {
        (activity as? PrivacyManagerActivity)?.showDisclosures(vendorId)
    }

    private companion object {
        /** The category whose choices are the vendors. */
        const val VENDORS = 96
    }
}
