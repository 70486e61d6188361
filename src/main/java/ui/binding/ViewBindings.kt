/*
 * Wraps each inflated consent-screen layout in a holder whose fields point at the root and at the
 * views found by id beneath it. Each companion's inflate builds the view through the file-private
 * helper and then passes it to bind. The helper always inflates without attaching, then adds the
 * view to the parent itself only when attachToParent is true and a parent is given. bind on its
 * own wraps a view that already exists. DisclosureItemBinding nests an ExpandableTitleBinding
 * bound on its included title view. Several bindings cast the root, so bind needs a root of the
 * layout's own class.
 */
package ui.binding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.liveramp.mobilesdk.R

/*
 * View bindings of the consent screens' layouts, written as view binding generates them: the
 * root and each view with an id, by inflating or binding the layout.
 */

private fun inflate(inflater: LayoutInflater, layout: Int, parent: ViewGroup?, attachToParent: Boolean): View =
    inflater.inflate(layout, parent, false).also { if (attachToParent) parent?.addView(it) }

class DialogBinding private constructor(
    val root: View,
    val pmDialogTitleTv: TextView,
    val pmDialogDescTv: TextView,
    val pmDialogOkBtn: TextView,
    val pmDialogCancelBtn: TextView
) {
    companion object {
        /**
         * Inflates with no parent, so the dialog root takes no layout params from a container and
         * stays unattached.
         */
        fun inflate(inflater: LayoutInflater) = bind(inflate(inflater, R.layout.dialog, null, false))
        /**
         * Each field is looked up from the root in constructor order, so the ids must resolve
         * beneath this root.
         */
        fun bind(root: View) = DialogBinding(
            root, root.findViewById(R.id.pmDialogTitleTv), root.findViewById(R.id.pmDialogDescTv),
            root.findViewById(R.id.pmDialogOkBtn), root.findViewById(R.id.pmDialogCancelBtn)
        )
    }
}

class DisclosureItemBinding private constructor(
    val root: ConstraintLayout,
    val clDisclosureItem: ConstraintLayout,
    val tvIdentifier: TextView,
    val tvStorageType: TextView,
    val tvMaxStorageDuration: TextView,
    val tvRefreshCookie: TextView,
    val tvHost: TextView,
    val disclosureExpandableTitle: ExpandableTitleBinding,
    val rvPurposesGroup: RecyclerView
) {
    companion object {
        /**
         * The helper inflates against the parent with attach off, so the root still gets the
         * parent's layout params. With attachToParent true and a null parent, the view is inflated
         * but attached nowhere.
         */
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            bind(inflate(inflater, R.layout.disclosure_item, parent, attachToParent))
        /**
         * The cast throws ClassCastException unless the root is a ConstraintLayout. After the cast
         * the root is smart-cast, so the same view fills both root and clDisclosureItem. The title
         * binding is bound on the view with that id, so its tvExpandTitle is searched only inside
         * that view.
         */
        fun bind(root: View) = DisclosureItemBinding(
            root as ConstraintLayout, root, root.findViewById(R.id.tvIdentifier), root.findViewById(R.id.tvStorageType),
            root.findViewById(R.id.tvMaxStorageDuration), root.findViewById(R.id.tvRefreshCookie), root.findViewById(R.id.tvHost),
            ExpandableTitleBinding.bind(root.findViewById(R.id.disclosureExpandableTitle)), root.findViewById(R.id.rvPurposesGroup)
        )
    }
}

class ExpandableTitleBinding private constructor(val root: View, val tvExpandTitle: TextView) {
    companion object {
        /**
         * There is no inflate here, so this only wraps a title view that sits inside another
         * layout, as DisclosureItemBinding.bind uses it.
         */
        fun bind(root: View) = ExpandableTitleBinding(root, root.findViewById(R.id.tvExpandTitle))
    }
}

class GroupHeaderItemBinding private constructor(val root: View, val pmTitleTv: TextView, val pmTitleDescTv: TextView) {
    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            bind(inflate(inflater, R.layout.group_header_item, parent, attachToParent))
        fun bind(root: View) = GroupHeaderItemBinding(root, root.findViewById(R.id.pmTitleTv), root.findViewById(R.id.pmTitleDescTv))
    }
}

class VendorGroupParentBinding private constructor(val root: View, val lrGroupHeader: View, val tvGroupTitle: TextView) {
    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            bind(inflate(inflater, R.layout.vendor_group_parent, parent, attachToParent))
        fun bind(root: View) = VendorGroupParentBinding(root, root.findViewById(R.id.lrGroupHeader), root.findViewById(R.id.tvGroupTitle))
    }
}

class SwitchItemBinding private constructor(
    val root: View,
    val lrVendorRow: View,
    val tvVendorName: TextView,
    val tvVendorStatus: TextView,
    val swVendor: SwitchCompat
) {
    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            bind(inflate(inflater, R.layout.switch_item, parent, attachToParent))
        fun bind(root: View) = SwitchItemBinding(
            root, root.findViewById(R.id.lrVendorRow), root.findViewById(R.id.tvVendorName),
            root.findViewById(R.id.tvVendorStatus), root.findViewById(R.id.swVendor)
        )
    }
}

class SwitchGroupItemBinding private constructor(
    val root: ConstraintLayout,
    val layoutParentGroup: ConstraintLayout,
    val tvGroupName: TextView,
    val tvGroupSwitch: TextView,
    val swGroup: SwitchCompat
) {
    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            bind(inflate(inflater, R.layout.switch_group_item, parent, attachToParent))
        /**
         * As in DisclosureItemBinding, the cast root and layoutParentGroup are one and the same
         * ConstraintLayout.
         */
        fun bind(root: View) = SwitchGroupItemBinding(
            root as ConstraintLayout, root, root.findViewById(R.id.tvGroupName),
            root.findViewById(R.id.tvGroupSwitch), root.findViewById(R.id.swGroup)
        )
    }
}

class PurposeItemBinding private constructor(val root: TextView, val tvPurposeItem: TextView) {
    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            bind(inflate(inflater, R.layout.purpose_item, parent, attachToParent))
        /**
         * The layout's root is the text view itself, so root and tvPurposeItem are one view; a
         * root of any other class throws ClassCastException.
         */
        fun bind(root: View) = PurposeItemBinding(root as TextView, root)
    }
}

class NoteItemBinding private constructor(val root: TextView, val tvNote: TextView) {
    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            bind(inflate(inflater, R.layout.note_item, parent, attachToParent))
        /**
         * Same shape as PurposeItemBinding: the root TextView is also tvNote.
         */
        fun bind(root: View) = NoteItemBinding(root as TextView, root)
    }
}

class ShowHideItemBinding private constructor(val root: TextView, val tvShowHide: TextView) {
    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            bind(inflate(inflater, R.layout.show_hide_item, parent, attachToParent))
        /**
         * Same shape again: the root TextView doubles as tvShowHide.
         */
        fun bind(root: View) = ShowHideItemBinding(root as TextView, root)
    }
}
