package privacy.vendorlist

import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import ui.binding.NoteItemBinding
import ui.binding.PurposeItemBinding
import ui.binding.ShowHideItemBinding
import ui.binding.SwitchItemBinding
import ui.binding.VendorGroupParentBinding

/** A group header: its title, and the view a tap on which shows or hides the group. */
internal class GroupParentViewHolder(binding: VendorGroupParentBinding) : RecyclerView.ViewHolder(binding.root) {
    val titleView: TextView = binding.tvGroupTitle
    val headerView: View = binding.lrGroupHeader
}

/** A vendor row: name, status text and consent switch. */
internal class VendorViewHolder(binding: SwitchItemBinding) : RecyclerView.ViewHolder(binding.root) {
    val containerView: View = binding.lrVendorRow
    val nameView: TextView = binding.tvVendorName
    val statusView: TextView = binding.tvVendorStatus
    val consentSwitch: SwitchCompat = binding.swVendor
}

internal class PurposeViewHolder(binding: PurposeItemBinding) : RecyclerView.ViewHolder(binding.root) {
    val titleView: TextView = binding.tvPurposeItem
}

internal class ShowHideViewHolder(binding: ShowHideItemBinding) : RecyclerView.ViewHolder(binding.root) {
    val textView: TextView = binding.tvShowHide
}

internal class NoteViewHolder(binding: NoteItemBinding) : RecyclerView.ViewHolder(binding.root) {
    val noteView: TextView = binding.tvNote
}

internal interface ShowHideListener {
    /** A group header was tapped; [position] identifies the group. */
    fun onShowHideList(position: Int)
}

internal interface VendorListener {
    fun onItemNameClicked(vendorId: Int, position: Int)
    fun onSwitchClicked(position: Int)
}
