/*
 * Shows consent notice titles in a RecyclerView and forwards taps to an ItemClickListener.
 * setNotices swaps in a new list and redraws everything. onBindViewHolder then styles each title
 * with the configured text colour and bold font. It puts the notice's icon at the start and an
 * arrow at the end, and tints both with the configured paragraph font colour.
 */
package disclosure.ui

import android.graphics.Color
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.graphics.drawable.DrawableCompat
import androidx.recyclerview.widget.RecyclerView

import app.config.ConsentConfigHolder
import consent.Logger

import com.liveramp.mobilesdk.R
import com.liveramp.mobilesdk.model.ConsentNotice

import ui.applyCustomFont
import ui.setCompoundDrawablesIntrinsic
import ui.setTextColorHex
import ui.tintEndIcon

import java.util.ArrayList

/**
 * Lists consent notice titles with a leading icon and a trailing arrow. A tap reports the notice's
 * own position, category and id to the listener.
 */
class ConsentNoticeAdapter(
    private val textColor: String?,
    private val listener: ItemClickListener,
    private val boldFontName: String
) : RecyclerView.Adapter<ConsentNoticeAdapter.TopicViewHolder>() {

    /**
     * Replaced wholesale by setNotices and starts empty, so the list shows no rows until the first
     * call.
     */
    private var notices: List<ConsentNotice> = ArrayList()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TopicViewHolder {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.lr_privacy_manager_item_group_child_topics, parent, false)
        return TopicViewHolder(v)
    }

    override fun getItemCount(): Int = notices.size

    /**
     * Keeps the caller's list reference rather than a copy. Later changes to that list appear only
     * after another notify call.
     */
    fun setNotices(list: List<ConsentNotice>) {
        notices = list
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: TopicViewHolder, position: Int) {
        // Indexing throws if position is out of range. The nullable type lets a null element
        // render as an empty title with no icon change and a click that does nothing.
        val notice: ConsentNotice? = notices[position]

        // Lets link spans inside the title respond to taps.
        holder.titleView.movementMethod = LinkMovementMethod.getInstance()
        holder.titleView.setTextColorHex(textColor)
        holder.titleView.text = notice?.title
        holder.titleView.applyCustomFont(boldFontName)
        // Icons are set only for a non-null notice; the notice's own icon goes at the start and
        // the arrow at the end.
        notice?.let {
            holder.titleView.setCompoundDrawablesIntrinsic(
                it.iconResource,
                R.drawable.lr_privacy_manager_ic_arrow_right
            )
        }
        if (holder.titleView.compoundDrawables.isNotEmpty()) {
            // Index 0 of compoundDrawables is the left drawable, which is the notice icon.
            holder.titleView.compoundDrawables[0]?.let {
                // Tints only when a colour is configured. A string Color.parseColor cannot parse,
                // such as one missing the leading #, is skipped.
                if (ConsentConfigHolder.uiConfig?.paragraphFontColor.isNullOrBlank().not()) try {
                    DrawableCompat.setTint(
                        DrawableCompat.wrap(it), Color.parseColor(ConsentConfigHolder.uiConfig?.paragraphFontColor)
                    )
                } catch (e: IllegalArgumentException) {
                    Logger.d(this, "Icon color error: $e")
                }
            }
            // The end arrow is tinted separately with the same configured colour, whether or not
            // the start icon was tinted.
            holder.titleView.tintEndIcon(ConsentConfigHolder.uiConfig?.paragraphFontColor)
        }

        holder.titleView.setOnClickListener { notice?.let { listener.onItemClicked(it.position, it.category, it.id)} }
    }

    class TopicViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        /**
         * The single TextView carries the title, the start icon and the end arrow.
         */
        val titleView: TextView = v.findViewById(R.id.tvGroupName)
    }

    interface ItemClickListener {
        fun onItemClicked(position: Int, category: Int, id: Int)
    }
}
