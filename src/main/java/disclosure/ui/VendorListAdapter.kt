/*
 * Renders a mixed list of VendorAdapterItem rows in a RecyclerView, where each item's type picks
 * both the layout and the binder object that fills it. onCreateViewHolder inflates a binding per
 * type, and onBindViewHolder casts the holder to the matching class and hands it to one of the row
 * binders. Flags such as expanded and enabled are read from the adapter each time a purpose row
 * binds, so their setters take effect only when rows are rebound. updateItems inserts or removes
 * rows when a group expands or collapses, then redraws the whole list.
 */
package disclosure.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.liveramp.mobilesdk.R
import com.liveramp.mobilesdk.model.VendorAdapterItem
import com.liveramp.mobilesdk.model.configuration.LangLocalization
import com.liveramp.mobilesdk.model.configuration.UiConfig
import ui.binding.GroupHeaderItemBinding
import ui.binding.NoteItemBinding
import ui.binding.PurposeItemBinding
import ui.binding.ShowHideItemBinding
import ui.binding.SwitchItemBinding
import ui.binding.VendorGroupParentBinding
import privacy.vendorlist.GroupParentViewHolder
import privacy.vendorlist.HeaderRowBinder
import privacy.vendorlist.NoteBinder
import privacy.vendorlist.NoteViewHolder
import privacy.vendorlist.PurposeItemBinder
import privacy.vendorlist.PurposeViewHolder
import privacy.vendorlist.ShowHideBinder
import privacy.vendorlist.ShowHideListener
import privacy.vendorlist.ShowHideViewHolder
import privacy.vendorlist.StatusRowBinder
import privacy.vendorlist.TitleRowBinder
import privacy.vendorlist.TitleViewHolder
import privacy.vendorlist.VendorListener
import privacy.vendorlist.VendorRowBinder
import privacy.vendorlist.VendorViewHolder

/**
 * items is a mutable list that updateItems edits in place; the other arguments are forwarded
 * unchanged to the row binders.
 */
internal class VendorListAdapter(
        position: Int,
        private val groupIndex: Int,
        private val headerText: String?,
        private val subHeaderText: String?,
        private val boldFontName: String?,
        private val regularFontName: String?,
        private val context: Context,
        private val localization: LangLocalization?,
        private val uiConfig: UiConfig?,
        private var items: MutableList<VendorAdapterItem>,
        private val vendorListener: VendorListener,
        private val showHideListener: ShowHideListener,
        private val boldFont: String?,
        private val regularFont: String?,
        private val allowOptOut: Boolean,
        private val allowVendorToggle: Boolean,
        private var expanded: Boolean,
        private var enabled: Boolean,
        private var showDivider: Boolean,
        private var showLinks: Boolean
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Replaces the list reference and redraws all rows; later updateItems calls edit this new
     * list.
     */
    fun setItems(item: MutableList<VendorAdapterItem>) {
        items = item
        notifyDataSetChanged()
    }

    /**
     * Stores the flag without notifying, so it reaches type 2 rows only on their next bind.
     */
    fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
    }

    override fun getItemCount(): Int = items.size

    /**
     * A null item type becomes 0, which gets the fallback group parent layout and has no bind
     * branch.
     */
    override fun getItemViewType(
            position: Int
    ): Int {
        return items[position].type ?: 0
    }

    override fun onBindViewHolder(
            holder: RecyclerView.ViewHolder,
            position: Int
    ) {
        // holder.itemViewType is the value from getItemViewType, and each cast below must match
        // the holder class created for that type, so both when blocks must stay in step.
        when (holder.itemViewType) {
            // The fallback text is the HTML break string followed by the legitimate-interest note,
            // or by an empty string when localization is null.
            1 -> {
                // without a name the title shows the legitimate-interest note
                TitleRowBinder.bindTitle(
                        headerText,
                        items[position].name
                                ?: (context.getString(R.string.html_break_point) + (localization?.legitimateInterestNote ?: "")),
                        holder as TitleViewHolder,
                        boldFont,
                        uiConfig
                )
            }

            // Type 2 reads no item data; everything comes from the adapter's own fields, including
            // the current expanded and enabled values.
            2 -> {
                PurposeItemBinder.bind(
                        groupIndex,
                        subHeaderText,
                        boldFontName,
                        regularFontName,
                        holder as PurposeViewHolder,
                        context,
                        boldFont,
                        regularFont,
                        vendorListener,
                        localization,
                        uiConfig,
                        allowOptOut,
                        allowVendorToggle,
                        expanded,
                        enabled,
                        showDivider,
                        showLinks
                )
            }

            // A missing name, id or description becomes an empty string, 0 or an empty string.
            3 -> {
                HeaderRowBinder.bindHeader(
                        holder as GroupParentViewHolder,
                        regularFont,
                        showHideListener,
                        uiConfig,
                        items[position].name ?: "",
                        items[position].id ?: 0,
                        items[position].contentDescription ?: ""
                )
            }

            // A null boldFont is passed as an empty string here, unlike the other binders, which
            // get it as is.
            4 -> {
                VendorRowBinder.bindVendor(
                        holder as VendorViewHolder,
                        vendorListener,
                        items[position],
                        position,
                        context,
                        boldFont ?: ""
                )
            }

            // Types 5 and 8 use the same layout and the same binder call.
            5 -> {
                ShowHideBinder.bind(
                        holder as ShowHideViewHolder,
                        items[position],
                        boldFont
                )
            }

            // A null isTurned is passed as false; groupIndex goes along with the row.
            6 -> {
                StatusRowBinder.bindStatus(
                        holder as VendorViewHolder,
                        items[position],
                        position,
                        boldFont,
                        items[position].isTurned ?: false,
                        groupIndex
                )
            }

            // Reads no item data; the last argument is always false here.
            7 -> {
                NoteBinder.bind(
                        holder as NoteViewHolder,
                        context,
                        boldFont,
                        uiConfig,
                        false
                )
            }

            8 -> {
                ShowHideBinder.bind(
                        holder as ShowHideViewHolder,
                        items[position],
                        boldFont
                )
            }
        }
    }

    override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
    ): RecyclerView.ViewHolder {
        // Each type inflates its own binding with attachToRoot false, leaving RecyclerView to
        // attach the view.
        when (viewType) {
            1 -> {
                val titleRowBinding = GroupHeaderItemBinding.inflate(
                    LayoutInflater.from(context),
                    parent,
                    false
                )

                return TitleViewHolder(titleRowBinding)
            }

            2 -> {
                val purposeItemBinding = PurposeItemBinding.inflate(
                    LayoutInflater.from(context),
                    parent,
                    false
                )

                return PurposeViewHolder(purposeItemBinding)
            }

            3 -> {
                val headerRowBinding = VendorGroupParentBinding.inflate(
                    LayoutInflater.from(context),
                    parent,
                    false
                )
                return GroupParentViewHolder(headerRowBinding)
            }

            4 -> {
                val switchItemBinding = SwitchItemBinding.inflate(
                        LayoutInflater.from(context),
                        parent,
                        false
                )

                return VendorViewHolder(switchItemBinding)
            }

            5 -> {
                val showHideItemBinding = ShowHideItemBinding.inflate(
                    LayoutInflater.from(context),
                    parent,
                    false
                )

                return ShowHideViewHolder(showHideItemBinding)
            }

            // Type 6 differs from type 4 only in how it is bound.
            6 -> {
                // Type 6 reuses the switch item layout and its holder.
                val statusItemBinding = SwitchItemBinding.inflate(
                        LayoutInflater.from(context),
                        parent,
                        false
                )

                return VendorViewHolder(statusItemBinding)
            }

            7 ->{
                val noteItemBinding = NoteItemBinding.inflate(
                    LayoutInflater.from(context),
                    parent,
                    false
                )

                return NoteViewHolder(noteItemBinding)
            }

            8 -> {
                val showHideItemBinding = ShowHideItemBinding.inflate(
                    LayoutInflater.from(context),
                    parent,
                    false
                )

                return ShowHideViewHolder(showHideItemBinding)
            }

            else -> {
                // Any other view type, including 0 from a null item type, inflates the switch
                // group parent layout and wraps it in VendorGroupParentBinding. Such rows stay
                // unbound.
                val view: View = LayoutInflater.from(context).inflate(
                        R.layout.lr_privacy_manager_switch_group_parent,
                        parent,
                        false
                )
                return GroupParentViewHolder(VendorGroupParentBinding.bind(view))
            }
        }
    }

    /**
     * Like setEnabled, this stores the flag without notifying, so it reaches type 2 rows only on
     * their next bind.
     */
    fun setExpanded(isExpanded: Boolean) {
        expanded = isExpanded
    }

    /**
     * When expanding, addItems goes in at insertIndex if it is within the list size, and otherwise
     * just before the last row. For example, with 5 items and insertIndex 7 the rows go in at
     * index 4. With an empty list and an index above 0, size - 1 is -1 and addAll throws
     * IndexOutOfBoundsException, as it does for a negative index.
     */
    fun updateItems(
            addItems: List<VendorAdapterItem>,
            isExpanded: Boolean,
            insertIndex: Int
    ) {
        if (isExpanded) {
            if (insertIndex <= items.size) {
                items.addAll(
                        insertIndex,
                        addItems
                )

            } else {
                items.addAll(
                        items.size - 1,
                        addItems
                )
            }
        } else {
            // Collapsing removes every list element that equals any element of addItems, each
            // occurrence included, so insertIndex is ignored.
            items.removeAll(addItems)
        }
        // Rebinds every row, which also applies any flag changed through the setters.
        notifyDataSetChanged()
    }
}
