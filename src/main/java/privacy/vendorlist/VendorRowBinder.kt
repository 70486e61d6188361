/*
 * Binds a vendor row with its name, an optional consent switch and a status text, all coloured
 * from the global UI configuration. Clicking the row reports the vendor id and position; clicking
 * the switch reports only the position. Listeners are set on every bind, so a reused holder drops
 * those of its earlier item.
 */
package privacy.vendorlist

import android.content.Context
import android.view.MotionEvent
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import app.config.ConsentConfigHolder
import com.liveramp.mobilesdk.model.VendorAdapterItem
import ui.applyCustomFont
import ui.applyRippleColor
import ui.applySwitchStyle
import ui.isDarkMode
import ui.setEndDrawableTinted
import ui.setTextColorHex

/**
 * VendorRowBinder  —  binds a single vendor row (name + consent switch).
 */
internal object VendorRowBinder {

    fun bindVendor(
        holder: VendorViewHolder,
        vendorListener: VendorListener,
        item: VendorAdapterItem,
        position: Int,
        context: Context,
        fontName: String
    ) {
        holder.nameView.text = if (item.isCustom == true) {
            item.name
        } else {
            // Vendors not marked custom have their name formatted into the asterisk string
            // resource.
            context.getString(com.liveramp.mobilesdk.R.string.asterisk, item.name)
        }
        holder.containerView.applyRippleColor(ConsentConfigHolder.uiConfig?.paragraphFontColor)
        // The switch shows only when isLocked is exactly false and claimsConsent is true; a null
        // isLocked hides it.
        holder.consentSwitch.isVisible = item.isLocked == false && item.claimsConsent == true
        holder.statusView.text = if (item.isLocked == true) {
            ConsentConfigHolder.localization?.alwaysOn
        } else {
            ""
        }
        holder.consentSwitch.isChecked = item.isTurned == true
        // Returning true for ACTION_MOVE consumes drags, so the switch cannot be slid; taps pass
        // through and still fire the click listener below.
        holder.consentSwitch.setOnTouchListener { _, event -> event?.actionMasked == MotionEvent.ACTION_MOVE }
        holder.consentSwitch.contentDescription = ConsentConfigHolder.localization?.accessibilityBooleanConsent ?: ""
        holder.consentSwitch.applySwitchStyle(darkMode = isDarkMode(context), ctx = context)
        holder.statusView.setTextColorHex(ConsentConfigHolder.uiConfig?.paragraphFontColor)
        holder.nameView.setTextColorHex(ConsentConfigHolder.uiConfig?.paragraphFontColor)
        holder.statusView.setEndDrawableTinted(
            ContextCompat.getDrawable(
                holder.containerView.context,
                com.liveramp.mobilesdk.R.drawable.lr_privacy_manager_ic_arrow_right
            ),
            ConsentConfigHolder.uiConfig?.paragraphFontColor
        )
        holder.containerView.setOnClickListener {
            // A null vendor id is sent as 9999.
            vendorListener.onItemNameClicked(
                item.id ?: 9999,
                position
            )
        }
        holder.consentSwitch.setOnClickListener { vendorListener.onSwitchClicked(position) }
        holder.nameView.applyCustomFont(fontName)
        holder.statusView.applyCustomFont(fontName)
    }
}
