/*
 * Builds the purposes page as a `RecyclerView` in code. Its rows come from the parsed vendor list,
 * translated into the current language. Each switch reads and writes the set that
 * `PurposeLookup.getPurposeSet` returns for its category, and these are the sets the activity
 * seeds and saves. Every toggle rebuilds all rows from those sets, so the set is the only state.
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
import app.config.ConsentManager
import com.liveramp.mobilesdk.model.SwitchCategory
import consent.PurposeLookup
import disclosure.ui.SwitchCategoryAdapter
import privacy.dialog.OkDialog

/**
 * The purposes page: purposes by consent and by legitimate interest and special features with
 * switches, special purposes and features always on. A switch toggles the id in its category's
 * choices; a name shows the entry's description.
 */
class PurposesListScreen : Fragment(), SwitchCategoryAdapter.SwitchCategoryListener {

    /**
     * Kept so that onSwitchItemClicked can push rebuilt rows.
     */
    private var adapter: SwitchCategoryAdapter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val font = ConsentConfigHolder.uiConfig?.globalUiConfig?.androidCustomFont?.androidRegularFontName ?: ""
        adapter = SwitchCategoryAdapter(this, ConsentConfigHolder.uiConfig?.paragraphFontColor, true, font, font)
            .apply { setCategories(categories()) }
        return RecyclerView(inflater.context).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = this@PurposesListScreen.adapter
        }
    }

    /**
     * Each triple is category, entry id and (name, description), with categories 101, 103, 100, 97
     * and 99 in that order.
     */
    private fun entries(): List<Triple<Int, Int, Pair<String?, String?>>> {
        val language = ConsentManager.getLanguage()
        val list = ConsentConfigHolder.vendorList
        // A purpose gets a legitimate-interest row only if at least one vendor declares it under
        // legitimate interest.
        val legIntIds = list?.vendorsList?.flatMap { it.legIntPurposes.orEmpty() }.orEmpty()
        val purposes = list?.purposesList.orEmpty().map { it.getTranslated(language) }
        // Appended to the purpose name on legitimate-interest rows, for example "Name (text)".
        val legInt = " (${ConsentConfigHolder.localization?.accessibilityBooleanLI})"
        return purposes.map { Triple(101, it.id, it.name to it.description) } +
            purposes.filter { it.id in legIntIds }.map { Triple(103, it.id, "${it.name}$legInt" to it.description) } +
            list?.specialFeaturesList.orEmpty().map { it.getTranslated(language) }.map { Triple(100, it.id, it.name to it.description) } +
            list?.specialPurposesList.orEmpty().map { it.getTranslated(language) }.map { Triple(97, it.id, it.name to it.description) } +
            list?.featuresList.orEmpty().map { it.getTranslated(language) }.map { Triple(99, it.id, it.name to it.description) }
    }

    /**
     * Only categories 101, 103 and 100 can be switched. Special purposes (97) and features (99)
     * are locked.
     */
    private fun categories(): List<SwitchCategory> = entries().map { (type, id, texts) ->
        val switchable = type == 101 || type == 103 || type == 100
        // A row shows as on exactly when its id is in its category's set.
        SwitchCategory(id, texts.first, 0, switchable, id in PurposeLookup.getPurposeSet(type), type, isLocked = !switchable)
    }

    override fun onSwitchItemClicked(position: Int, category: Int, id: Int) {
        // remove returns false when the id was absent, and then it is added, so each click flips
        // membership.
        PurposeLookup.getPurposeSet(category).let { if (!it.remove(id)) it.add(id) }
        // Rebuilds every row, not only the one clicked.
        adapter?.setCategories(categories())
    }

    override fun onItemNameClicked(position: Int, category: Int, id: Int) {
        // Matches on both category and id, since one purpose id appears under 101 and 103. first
        // throws NoSuchElementException if nothing matches.
        val texts = entries().first { it.first == category && it.second == id }.third
        val uiConfig = ConsentConfigHolder.uiConfig
        OkDialog(
            requireContext(), texts.first, texts.second, ConsentConfigHolder.localization?.ok, uiConfig?.accentFontColor, null,
            uiConfig?.globalUiConfig?.androidCustomFont?.androidRegularFontName ?: "", null
        ).show()
    }
}
