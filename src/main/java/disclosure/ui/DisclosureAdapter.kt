/*
 * Binds each storage disclosure to a card of bold-labelled rows for identifier, storage type,
 * cookie refresh, max age and domain, hiding each row whose value is missing. Purpose ids are
 * looked up in the configured vendor list and translated to the adapter's language. They then go
 * into a nested SwitchCategoryAdapter behind a header that expands and collapses. The Context
 * captured in onCreateViewHolder is used later, during binding and in click listeners, to load
 * arrow drawables. setDisclosures replaces the data and redraws the whole list.
 */
package disclosure.ui

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.text.SpannableString
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.config.ConsentConfigHolder

import com.liveramp.mobilesdk.R
import com.liveramp.mobilesdk.model.Disclosure
import com.liveramp.mobilesdk.model.DisclosureType
import com.liveramp.mobilesdk.model.SwitchCategory
import com.liveramp.mobilesdk.model.configuration.LangLocalization
import com.liveramp.mobilesdk.util.DurationFormatter

import ui.binding.DisclosureItemBinding

import ui.applyCustomFont
import ui.setEndDrawableTinted
import ui.setShapeColor
import ui.setTextColorHex

import java.util.Locale

/**
 * textColor and accentColor are hex strings passed to the ui helpers. Any missing localization
 * label becomes an empty string, so a row reads ": value".
 */
class DisclosureAdapter(
    private val textColor: String?,
    private val boldFontName: String,
    private val regularFontName: String,
    private val accentColor: String?,
    private val localization: LangLocalization?,
    private val language: String
) : RecyclerView.Adapter<DisclosureAdapter.DisclosureViewHolder>() {

    private var disclosures: List<Disclosure> = emptyList()

    /**
     * Reassigned on every bind that has purposes, so it holds only the most recently bound row's
     * adapter. Each row's RecyclerView keeps its own adapter.
     */
    private var purposesAdapter: SwitchCategoryAdapter? = null
    /**
     * Null until the first onCreateViewHolder call. The non-null assertions used while binding
     * depend on that call having happened.
     */
    private var context: Context? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DisclosureViewHolder {
        context = parent.context
        val binding = DisclosureItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return DisclosureViewHolder(binding)
    }

    override fun getItemCount(): Int = disclosures.size

    fun setDisclosures(list: List<Disclosure>) {
        disclosures = list
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: DisclosureViewHolder, position: Int) {
        // Indexing throws on an out-of-range position. A null element leaves purposes empty, so
        // only the header and purposes list are hidden.
        val item: Disclosure? = disclosures[position]
        // Built fresh on each bind, so one row's purposes never leak into another recycled row.
        val purposes = mutableListOf<SwitchCategory>()

        item?.let { disclosure ->
            holder.identifierView.setTextColorHex(textColor)
            holder.storageTypeView.setTextColorHex(textColor)
            holder.refreshView.setTextColorHex(textColor)
            holder.maxAgeView.setTextColorHex(textColor)
            holder.hostView.setTextColorHex(textColor)
            holder.expandTitleView.setTextColorHex(textColor)

            holder.identifierView.applyCustomFont(boldFontName)
            holder.storageTypeView.applyCustomFont(boldFontName)
            holder.refreshView.applyCustomFont(boldFontName)
            holder.maxAgeView.applyCustomFont(boldFontName)
            holder.hostView.applyCustomFont(boldFontName)
            holder.expandTitleView.applyCustomFont(boldFontName)

            (holder.container.background?.current as? GradientDrawable)?.setShapeColor(accentColor)

            if (!disclosure.identifier.isNullOrEmpty()) {
                holder.identifierView.text = buildLabel(localization?.identifier ?: "", disclosure.identifier ?: "")
                holder.identifierView.visibility = View.VISIBLE
            } else {
                holder.identifierView.visibility = View.GONE
            }

            // The enum name is lower-cased and its first letter title-cased in the device's
            // default locale, not the adapter's language. For example, COOKIE becomes "Cookie".
            if (!disclosure.type?.name.isNullOrEmpty()) {
                holder.storageTypeView.text = buildLabel(
                    localization?.type ?: "",
                    disclosure.type?.name?.lowercase(Locale.getDefault())?.replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale.getDefault()) else it.toString() } ?: ""
                )

                holder.storageTypeView.visibility = View.VISIBLE

                // The refresh row appears only for cookies whose refresh flag is known. true
                // selects the refreshing text, and false the not-refreshing text.
                if (disclosure.type == DisclosureType.COOKIE && disclosure.cookieRefresh != null) {
                    holder.refreshView.visibility = View.VISIBLE
                    holder.refreshView.text = buildLabel(
                        localization?.deviceStorageCookieRefresh ?: "",
                        if (disclosure.cookieRefresh == true)
                            localization?.refreshingCookieText ?: ""
                        else
                            localization?.notRefreshingCookieText ?: ""
                    )
                } else {
                    // Hidden explicitly because a recycled row may have shown it for an earlier
                    // cookie.
                    holder.refreshView.visibility = View.GONE
                }
            } else {
                holder.storageTypeView.visibility = View.GONE
                holder.refreshView.visibility = View.GONE
            }


            // A null, zero or negative max age hides the row.
            if ((disclosure.maxAgeSeconds ?: 0L) > 0L) {
                holder.maxAgeView.text = buildLabel(
                    localization?.maxAgeSeconds ?: "",
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        DurationFormatter(Locale.forLanguageTag(language)).format(disclosure.maxAgeSeconds ?: 0L) ?: ""
                    } else {
                        DurationFormatter(Locale.ENGLISH).format(disclosure.maxAgeSeconds ?: 0L) ?: ""
                    }
                )
                holder.maxAgeView.visibility = View.VISIBLE
            } else {
                holder.maxAgeView.visibility = View.GONE
            }

            if (!disclosure.domain.isNullOrEmpty()) {
                holder.hostView.text = buildLabel(localization?.domain ?: "", disclosure.domain ?: "")
                holder.hostView.visibility = View.VISIBLE
            } else {
                holder.hostView.visibility = View.GONE
            }

            // Each purpose id becomes one category entry. If there is no vendor list or the id is
            // not found, the entry's name is null.
            disclosure.purposes?.forEach { purposeId ->
                purposes.add(
                    SwitchCategory(
                        1,
                        ConsentConfigHolder.vendorList?.purposesList
                            ?.find { it.id == purposeId }
                            ?.getTranslated(language)?.name,
                        0,
                        false,
                        false,
                        104
                    )
                )
            }
        }

        if (purposes.isNotEmpty()) {
            holder.expandTitleView.text = localization?.purposes ?: ""
            holder.expandTitleView.contentDescription = localization?.accessibilityDisclosurePurpose ?: ""

            // Starts with the down arrow, tinted with the configured accent font colour.
            holder.expandTitleView.setEndDrawableTinted(
                ContextCompat.getDrawable(context!!, R.drawable.lr_privacy_manager_ic_arrow_down_white),
                ConsentConfigHolder.uiConfig?.accentFontColor
            )

            // Each tap flips the purposes list's visibility and then picks the arrow from the new
            // state: up when expanded, down when collapsed.
            holder.expandableRoot.setOnClickListener {
                holder.purposesView.visibility =
                    if (holder.purposesView.visibility == View.VISIBLE) View.GONE else View.VISIBLE

                val drawableRes = if (holder.purposesView.visibility == View.VISIBLE) {
                    R.drawable.lr_privacy_manager_ic_arrow_up
                } else {
                    R.drawable.lr_privacy_manager_ic_arrow_down_white
                }
                holder.expandTitleView.setEndDrawableTinted(
                    ContextCompat.getDrawable(context!!, drawableRes),
                    ConsentConfigHolder.uiConfig?.accentFontColor
                )
            }

            // A new nested adapter is created on each bind and filled with this row's purposes by
            // setCategories.
            purposesAdapter = SwitchCategoryAdapter(
                null,
                textColor,
                boldFontName = boldFontName,
                regularFontName = regularFontName
            )
            holder.purposesView.layoutManager = LinearLayoutManager(context)
            holder.purposesView.adapter = purposesAdapter
            // Every bind starts collapsed, so expansion is not kept when a row is rebound or
            // recycled.
            holder.purposesView.visibility = View.GONE
            holder.purposesView.setHasFixedSize(false)
            // Nested scrolling is disabled so the inner list moves with the outer list instead of
            // scrolling on its own.
            holder.purposesView.isNestedScrollingEnabled = false
            purposesAdapter?.setCategories(purposes)

            holder.expandTitleView.visibility = View.VISIBLE
        } else {
            holder.expandTitleView.visibility = View.GONE
            holder.purposesView.visibility = View.GONE
            // Clearing the listener stops a recycled row that had purposes from still toggling.
            holder.expandableRoot.setOnClickListener(null)
        }
    }

    // Renders "label: value" with the label part in bold.
    private fun buildLabel(label: String, value: String): SpannableString {
        val spannableString = SpannableString("$label: $value")
        // Only the label is bolded. For example, label "Type" and value "Cookie" give "Type:
        // Cookie" with characters 0 to 4 in bold. An empty label makes the span zero-length.
        spannableString.setSpan(StyleSpan(Typeface.BOLD), 0, label.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        return spannableString
    }

    /**
     * Caches the binding's views once per holder. The expandable header comes from an included
     * layout, whose root receives the toggle clicks.
     */
    class DisclosureViewHolder(itemBinding: DisclosureItemBinding) : RecyclerView.ViewHolder(itemBinding.root) {
        val container: ConstraintLayout = itemBinding.clDisclosureItem
        val identifierView: TextView = itemBinding.tvIdentifier
        val storageTypeView: TextView = itemBinding.tvStorageType
        val maxAgeView: TextView = itemBinding.tvMaxStorageDuration
        val refreshView: TextView = itemBinding.tvRefreshCookie
        val hostView: TextView = itemBinding.tvHost
        val expandableRoot: View = itemBinding.disclosureExpandableTitle.root
        val expandTitleView: TextView = itemBinding.disclosureExpandableTitle.tvExpandTitle
        val purposesView: RecyclerView = itemBinding.rvPurposesGroup
    }
}
