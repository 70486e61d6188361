package privacy.vendorlist

import app.config.ConsentConfigHolder
import com.liveramp.mobilesdk.model.VendorAdapterItem
import ui.applyCustomFont
import ui.setTextColorHex
import ui.tintEndIcon

/**
 * StatusRowBinder  —  binds a vendor row in status-only display mode
 * (shows name + On/Off status, no switch).
 */
internal object StatusRowBinder {

    fun bindStatus(
        holder: VendorViewHolder,
        item: VendorAdapterItem,
        position: Int,
        fontName: String?,
        isChecked: Boolean,
        groupIndex: Int?
    ) {
        holder.nameView.text = if (item.isCustom == true) {
            item.name
        } else {
            holder.containerView.context.getString(com.liveramp.mobilesdk.R.string.asterisk, item.name)
        }
        holder.nameView.setTextColorHex(ConsentConfigHolder.uiConfig?.paragraphFontColor)
        holder.nameView.applyCustomFont(fontName)
        // Order matters: a locked vendor always shows alwaysOn, even in groups 97 and 99, and
        // isChecked is consulted last.
        holder.statusView.text = when {
            item.isLocked == true -> ConsentConfigHolder.localization?.alwaysOn
            // These two groups show no status text
            groupIndex == 97 -> ""
            groupIndex == 99 -> ""
            isChecked -> ConsentConfigHolder.localization?.on
            else -> ConsentConfigHolder.localization?.off
        }
        holder.statusView.setTextColorHex(ConsentConfigHolder.uiConfig?.paragraphFontColor)
        holder.statusView.applyCustomFont(fontName)
        // Tints the right-hand drawable, if any; a blank or malformed colour is skipped.
        holder.statusView.tintEndIcon(ConsentConfigHolder.uiConfig?.paragraphFontColor)
    }
}
