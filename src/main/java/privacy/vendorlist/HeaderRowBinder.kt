/*
 * Binds a group header row and toggles its arrow each time the header is clicked. bindHeader sets
 * the title text, accessibility description, font and accent-tinted end icon, then wires the
 * click. A click first tells the listener to show or hide the list at that position, then flips
 * the arrow, with a view tag as the only record of the arrow's current direction.
 */
package privacy.vendorlist

import android.view.View
import androidx.core.content.ContextCompat
import com.liveramp.mobilesdk.model.configuration.UiConfig
import ui.applyCustomFont
import ui.setEndDrawableTinted
import ui.setTextColorHex
import ui.tintEndIcon

/**
 * HeaderRowBinder  —  binds a group header row that shows or hides its list
 * and flips its arrow icon when clicked.
 */
internal object HeaderRowBinder {

    fun bindHeader(
        holder: GroupParentViewHolder,
        fontName: String?,
        listener: ShowHideListener,
        themeData: UiConfig?,
        headerName: String,
        position: Int,
        accessibilityHeaderName: String
    ) {
        holder.titleView.setTextColorHex(themeData?.paragraphFontColor)
        holder.titleView.text = headerName
        holder.titleView.contentDescription = accessibilityHeaderName
        holder.titleView.applyCustomFont(fontName)
        holder.titleView.tintEndIcon(themeData?.accentFontColor)
        // Index 2 of compoundDrawables is the right-hand drawable, so the existing end icon is
        // tinted with the accent colour.
        holder.titleView.setEndDrawableTinted(
            holder.titleView.compoundDrawables[2],
            themeData?.accentFontColor
        )
        holder.headerView.setOnClickListener {
            onHeaderClick(listener, position, holder, themeData, it)
        }
    }

    private fun onHeaderClick(
        listener: ShowHideListener,
        position: Int,
        holder: GroupParentViewHolder,
        themeData: UiConfig?,
        view: View
    ) {
        listener.onShowHideList(position)
        updateArrow(holder, themeData)
    }

    private fun updateArrow(holder: GroupParentViewHolder, themeData: UiConfig?) {
        // The tag is keyed by the up-arrow resource id; a missing or false tag counts as pointing
        // down.
        val isArrowUp = holder.titleView.getTag(com.liveramp.mobilesdk.R.drawable.lr_privacy_manager_ic_arrow_up) == true
        val ctx = holder.headerView.context
        if (!isArrowUp) {
            holder.titleView.setEndDrawableTinted(
                ContextCompat.getDrawable(ctx, com.liveramp.mobilesdk.R.drawable.lr_privacy_manager_ic_arrow_up),
                themeData?.accentFontColor
            )
        } else {
            holder.titleView.setEndDrawableTinted(
                ContextCompat.getDrawable(ctx, com.liveramp.mobilesdk.R.drawable.lr_privacy_manager_ic_arrow_down_white),
                themeData?.accentFontColor
            )
        }
        // Stores the opposite of the state read above: a first click finds no tag, shows the up
        // arrow and stores true; a second click shows the down arrow and stores false.
        setArrowExpanded(holder, holder.titleView.getTag(com.liveramp.mobilesdk.R.drawable.lr_privacy_manager_ic_arrow_up) != true)
    }

    private fun setArrowExpanded(holder: GroupParentViewHolder, isArrowUp: Boolean) {
        holder.titleView.setTag(com.liveramp.mobilesdk.R.drawable.lr_privacy_manager_ic_arrow_up, isArrowUp)
    }
}
