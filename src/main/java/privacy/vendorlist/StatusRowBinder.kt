package privacy.vendorlist

import android.graphics.Color
import androidx.core.graphics.drawable.DrawableCompat
import app.config.ConsentConfigHolder
import consent.Logger
import com.liveramp.mobilesdk.model.VendorAdapterItem
import ui.applyCustomFont
import ui.setTextColorHex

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
        vendorId: Int?
    ) {
        holder.nameView.text = if (item.isCustom == true) {
            item.name
        } else {
            holder.containerView.context.getString(com.liveramp.mobilesdk.R.string.asterisk, item.name)
        }
        holder.nameView.setTextColorHex(ConsentConfigHolder.uiConfig?.paragraphFontColor)
        holder.nameView.applyCustomFont(fontName)
        // Order matters: a locked vendor always shows alwaysOn, even for ids 97 and 99, and
        // isChecked is consulted last.
        holder.statusView.text = when {
            item.isLocked == true -> ConsentConfigHolder.localization?.alwaysOn
            // These two ids show no status text
            vendorId == 97 -> ""
            vendorId == 99 -> ""
            isChecked -> ConsentConfigHolder.localization?.on
            else -> ConsentConfigHolder.localization?.off
        }
        holder.statusView.setTextColorHex(ConsentConfigHolder.uiConfig?.paragraphFontColor)
        holder.statusView.applyCustomFont(fontName)
        if (holder.statusView.compoundDrawables.isNotEmpty()) {
            // Index 2 is the right-hand drawable; when none is set, nothing is tinted.
            holder.statusView.compoundDrawables[2]?.let { drawable ->
                ConsentConfigHolder.uiConfig?.paragraphFontColor?.takeIf { it.isNotBlank() }
                    ?.let {
                        // This is reached only with a non-blank colour; a malformed one is skipped.
                        try {
                            val wrappedDrawable = DrawableCompat.wrap(drawable)
                            DrawableCompat.setTint(wrappedDrawable, Color.parseColor(ConsentConfigHolder.uiConfig?.paragraphFontColor))
                        } catch (e: IllegalArgumentException) {
                            Logger.d(this, "Icon color error: $e")
                        }
                    }
            }
        }
    }
}
