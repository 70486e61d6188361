/*
 * Styles a vendor group's sub-header row: its title text, the paragraph colour from the given
 * UiConfig, the regularFont font and the enabled state.
 */
package privacy.vendorlist

import android.content.Context
import com.liveramp.mobilesdk.model.configuration.LangLocalization
import com.liveramp.mobilesdk.model.configuration.UiConfig
import ui.applyCustomFont
import ui.setTextColorHex

/**
 * PurposeItemBinder  —  binds the sub-header row of a vendor group.
 */
internal object PurposeItemBinder {

    fun bind(
        groupIndex: Int,
        subHeaderText: String?,
        boldFontName: String?,
        regularFontName: String?,
        holder: PurposeViewHolder,
        context: Context,
        boldFont: String?,
        regularFont: String?,
        vendorListener: VendorListener,
        localization: LangLocalization?,
        uiConfig: UiConfig?,
        allowOptOut: Boolean,
        allowVendorToggle: Boolean,
        expanded: Boolean,
        enabled: Boolean,
        showDivider: Boolean,
        showLinks: Boolean
    ) {
        holder.titleView.text = subHeaderText
        // A null or blank colour leaves the current colour in place.
        holder.titleView.setTextColorHex(uiConfig?.paragraphFontColor)
        // The font comes from regularFont and takes effect only when the configuration turns on
        // custom fonts. Otherwise the default typeface stays.
        holder.titleView.applyCustomFont(regularFont)
        holder.titleView.isEnabled = enabled
    }
}
