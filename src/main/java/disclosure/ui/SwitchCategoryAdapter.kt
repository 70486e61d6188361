/*
 * Binds a list of SwitchCategory rows, each a name, a status text and a switch, into a
 * RecyclerView. setCategories swaps in a new list and redraws every row. onBindViewHolder picks
 * the row's look from its category type and from switchesEnabled: type 104 becomes an indented
 * bullet line with no switch or tap, and other types show either a live switch or on, off or
 * always-on text from ConsentConfigHolder localization. Taps on the row and on the switch go to
 * the listener with the position, type and id. The context is captured when a holder is created
 * and is read while binding.
 */
package disclosure.ui

import android.content.Context
import android.graphics.Color
import android.os.Build
import android.text.SpannableString
import android.text.style.LeadingMarginSpan
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.recyclerview.widget.RecyclerView
import app.config.ConsentConfigHolder
import consent.Logger
import com.liveramp.mobilesdk.R
import com.liveramp.mobilesdk.model.SwitchCategory
import ui.binding.SwitchGroupItemBinding
import ui.applyCustomFont
import ui.applyRippleColor
import ui.applySwitchStyle
import ui.isDarkMode
import ui.setCompoundDrawablesIntrinsic
import ui.setTextColorHex
import ui.tintEndIcon

/**
 * When switchesEnabled is false, which is the default, rows show read-only status text and no
 * switch. textColor is a hex string applied to names and ripples.
 */
internal class SwitchCategoryAdapter(
        private val listener: SwitchCategoryListener?,
        private val textColor: String?,
        private val switchesEnabled: Boolean = false,
        private val boldFontName: String,
        private val regularFontName: String,

        ) : RecyclerView.Adapter<SwitchCategoryAdapter.SwitchCategoryViewHolder>() {

    /**
     * Nullable but starts empty; getItemCount reports 0 when it is null.
     */
    private var categories: List<SwitchCategory>? = emptyList()
    /**
     * Taken from the parent in onCreateViewHolder. Until then it is null, and bind lookups fall
     * back to defaults such as the 10 and 8 pixel paddings.
     */
    private var context: Context? = null

    override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
    ): SwitchCategoryViewHolder {

        context = parent.context

        val binding = SwitchGroupItemBinding.inflate(
            LayoutInflater.from(parent.context),
            parent,
            false
        )
        return SwitchCategoryViewHolder(binding)
    }

    override fun getItemCount(): Int = categories?.size ?: 0
    /**
     * Keeps a reference to the given list and rebinds every holder through notifyDataSetChanged.
     */
    fun setCategories(list: List<SwitchCategory>) {
        categories = list
        notifyDataSetChanged()
    }

    class SwitchCategoryViewHolder(itemBinding: SwitchGroupItemBinding) :
            RecyclerView.ViewHolder(itemBinding.root) {
        val nameView: TextView = itemBinding.tvGroupName
        val statusView: TextView = itemBinding.tvGroupSwitch
        val switchCompat: SwitchCompat = itemBinding.swGroup
        val layout: ConstraintLayout = itemBinding.layoutParentGroup
    }

    /**
     * category receives the SwitchCategory type and id its id, next to the adapter position.
     */
    interface SwitchCategoryListener {
        fun onItemNameClicked(
                position: Int,
                category: Int,
                id: Int
        )

        fun onSwitchItemClicked(
                position: Int,
                category: Int,
                id: Int
        )
    }

    /**
     * LeadingMarginSpan.Standard indents the first line by first pixels and every wrapped line by
     * rest pixels, across the whole text.
     */
    private fun createIndentedSpan(text: String, first: Int, rest: Int): SpannableString {
        val span = SpannableString(text)
        span.setSpan(LeadingMarginSpan.Standard(first, rest), 0, text.length, 0)
        return span
    }

    override fun onBindViewHolder(
            holder: SwitchCategoryViewHolder,
            position: Int
    ) {
        // If categories is null nothing is bound; a position past the list end throws from get.
        categories?.get(position)?.let {
            if (it.type == 104) {
                // indented bullet row without a switch
                holder.nameView.maxLines = 2
                // The bullet sits between two runs of five spaces.
                val spacer = "     ${Typography.bullet}     "
                holder.nameView.text = spacer + it.name

                // With first 0 and rest 50, line one starts at the edge with the bullet and a
                // second wrapped line starts 50 pixels in, past the bullet.
                holder.nameView.text = createIndentedSpan(spacer + it.name, 0, 50)
                // Left and bottom padding come from dimension resources, falling back to 10 and 8
                // pixels when context is still null.
                holder.nameView.setPadding(
                        context?.resources?.getDimension(R.dimen.lr_privacy_manager_small_padding_disclosures)
                                ?.toInt() ?: 10,
                        0,
                        0,
                        context?.resources?.getDimension(R.dimen.lr_privacy_manager_small_padding)
                                ?.toInt() ?: 8
                )
                // Holders are recycled, so the switch, status text and row tap are cleared here;
                // otherwise they could remain from a previous row.
                holder.switchCompat.visibility = View.GONE
                holder.statusView.visibility = View.GONE
                holder.layout.setOnClickListener(null)
                holder.nameView.setTextColorHex(textColor)
                holder.nameView.setCompoundDrawablesIntrinsic(it.iconResource, 0)
            } else {
                // Undoes what the bullet branch sets (two lines, padding, hidden status), because
                // this holder may last have shown a type 104 row.
                holder.nameView.maxLines = Int.MAX_VALUE
                holder.nameView.setPadding(0, 0, 0, 0)
                holder.statusView.visibility = View.VISIBLE
                // Special categories format their name through the asterisk string resource, with
                // the name as its argument.
                holder.nameView.text = if (it.isSpecialCategory()) context?.getString(
                    R.string.asterisk,
                    it.name
                ) else it.name
                // Stays empty for any type not listed in the when block further down.
                var contentDescription = ""
                if (switchesEnabled) {
                    if (it.showSwitch) {
                        holder.switchCompat.visibility = View.VISIBLE
                        holder.statusView.text = ""
                        // The switch shows the stored isTurned state; changes are reported through
                        // onSwitchItemClicked, not by this adapter.
                        holder.switchCompat.isChecked = it.isTurned
                        // swallow move events so the switch cannot be dragged
                        holder.switchCompat.setOnTouchListener { _, event ->
                            (event != null && event.actionMasked == MotionEvent.ACTION_MOVE)
                        }
                        // style system switch
                        context?.let { c -> holder.switchCompat.applySwitchStyle(isDarkMode(c), c) }
                    } else {
                        // Without a switch the status is blank unless the category is locked,
                        // which shows the always-on text.
                        holder.switchCompat.visibility = View.GONE
                        holder.statusView.text = ""
                        if (it.isLocked) {
                            holder.statusView.text = ConsentConfigHolder.localization?.alwaysOn
                        }
                    }
                } else {
                    // Read-only text: types 99 and 97 show nothing. Otherwise locked rows show
                    // always on, rows with showSwitch show on or off by isTurned, and the rest
                    // show always on. For example, type 100, not locked, showSwitch true and
                    // isTurned false shows the off text.
                    if (it.type == 99 || it.type == 97) {
                        holder.statusView.text = ""
                    } else {
                        if (it.isLocked) {
                            holder.statusView.text = ConsentConfigHolder.localization?.alwaysOn
                        } else {
                            if (it.showSwitch) {
                                holder.statusView.text =
                                        if (it.isTurned) ConsentConfigHolder.localization?.on else ConsentConfigHolder.localization?.off
                            } else {
                                holder.statusView.text = ConsentConfigHolder.localization?.alwaysOn
                            }
                        }
                    }
                    holder.switchCompat.visibility = View.GONE
                }

                holder.nameView.setTextColorHex(textColor)
                holder.nameView.setCompoundDrawablesIntrinsic(it.iconResource, 0)
                // Index 0 of compoundDrawables is the start icon set just above; it is tinted with
                // paragraphFontColor.
                holder.nameView.run {
                    if (compoundDrawables.isNotEmpty()) {
                        compoundDrawables[0]?.run {
                            // Blank colors are skipped, and so are those Color.parseColor rejects.
                            ConsentConfigHolder.uiConfig?.paragraphFontColor?.let { color ->
                                if (color.isNotBlank()) {
                                    DrawableCompat.wrap(this).apply {
                                        try {
                                            DrawableCompat.setTint(this, Color.parseColor(color))
                                        } catch (e: IllegalArgumentException) {
                                            Logger.d(this, "Icon color error: $e")
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // position, type and id are captured at bind time, so the callback reports the
                // position the row had when it was last bound.
                holder.layout.setOnClickListener { _ ->
                    listener?.onItemNameClicked(
                            position,
                            it.type,
                            it.id
                    )
                }
                holder.switchCompat.setOnClickListener { _ ->
                    listener?.onSwitchItemClicked(
                            position,
                            it.type,
                            it.id
                    )
                }
                holder.nameView.applyCustomFont(boldFontName)
                holder.statusView.applyCustomFont(regularFontName)
                holder.statusView.setTextColorHex(ConsentConfigHolder.uiConfig?.paragraphFontColor)
                // The right arrow is shown only when switches are enabled; 0 clears any arrow left
                // from an earlier bind.
                val drawableRes = if (switchesEnabled) R.drawable.lr_privacy_manager_ic_arrow_right else 0
                // The ripple foreground is set only on API 23 and above, where View.setForeground
                // exists. The theme's selectableItemBackground attribute is resolved to its
                // drawable resource id.
                if (switchesEnabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null) {
                    val selectableItemBackground =
                            TypedValue().apply { context?.theme?.resolveAttribute(android.R.attr.selectableItemBackground, this, true) }.resourceId
                    holder.layout.foreground =
                            ContextCompat.getDrawable(context!!, selectableItemBackground)
                    holder.layout.applyRippleColor(textColor)
                }
                holder.statusView.setCompoundDrawablesIntrinsic(0, drawableRes)
                // The right drawable is the arrow set when switches are enabled.
                holder.statusView.tintEndIcon(ConsentConfigHolder.uiConfig?.paragraphFontColor)

                // Types 96, 97, 99, 100 and 101 get the boolean-consent description and type 98
                // the legitimate-interest one; other types keep the empty string.
                when (it.type) {
                    96, 97, 99, 100, 101 -> {
                        contentDescription =
                                ConsentConfigHolder.localization?.accessibilityBooleanConsent ?: ""
                    }
                    98 -> {
                        contentDescription =
                                ConsentConfigHolder.localization?.accessibilityBooleanLI ?: ""
                    }
                }
                holder.switchCompat.contentDescription = contentDescription
            }
        }
    }

    /**
     * Type 101 counts when it is not custom or its id is below 24; types 97 and 98 when the id is
     * below 24; types 99 and 100 when it is below 12. For example, type 99 with id 5 is special,
     * but with id 12 it is not.
     */
    private fun SwitchCategory.isSpecialCategory(): Boolean {
        return ((this.type == 101 && !this.isCustom)
                || (this.type == 101 && this.id < 24)
                || (this.type == 97 && this.id < 24)
                || (this.type == 98 && this.id < 24)
                || (this.type == 99 && this.id < 12)
                || (this.type == 100 && this.id < 12))
    }
}
