package privacy.vendorlist

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import ui.binding.GroupHeaderItemBinding

/**
 * Holds the views of a title row.
 * Binds pmTitleTv (main heading) and pmTitleDescTv (description).
 */
internal class TitleViewHolder(itemBinding: GroupHeaderItemBinding) :
    RecyclerView.ViewHolder(itemBinding.root) {

    /**
     * Both views come from the group header layout binding, and TitleRowBinder fills both.
     */
    val titleView: TextView     = itemBinding.pmTitleTv
    val descriptionView: TextView = itemBinding.pmTitleDescTv
}
