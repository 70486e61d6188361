/*
 * Fills a show/hide row with the item's name and content description, in the globally held accent
 * colour and the given font.
 */
package privacy.vendorlist

import app.config.ConsentConfigHolder
import com.liveramp.mobilesdk.model.VendorAdapterItem
import ui.applyCustomFont
import ui.setTextColorHex

/**
 * ShowHideBinder  —  binds a "show / hide" row with the item's text.
 */
internal object ShowHideBinder {

    fun bind(holder: ShowHideViewHolder, item: VendorAdapterItem, fontName: String?) {
        holder.textView.text = item.name
        holder.textView.contentDescription = item.contentDescription
        holder.textView.setTextColorHex(ConsentConfigHolder.uiConfig?.accentFontColor)
        holder.textView.applyCustomFont(fontName)
    }
}
