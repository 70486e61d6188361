/*
 * Fills the asterisk note row with the localized IAB note, the paragraph colour and the given
 * font, bold when asked.
 */
package privacy.vendorlist

import android.content.Context
import android.graphics.Typeface
import app.config.ConsentConfigHolder
import com.liveramp.mobilesdk.model.configuration.UiConfig
import ui.applyCustomFont
import ui.setTextColorHex

/**
 * NoteBinder  —  binds the note explaining the asterisk after IAB vendor names.
 */
internal object NoteBinder {

    fun bind(holder: NoteViewHolder, context: Context, fontName: String?, uiConfig: UiConfig?, isBold: Boolean) {
        holder.noteView.text = ConsentConfigHolder.localization?.iabNote
        holder.noteView.setTextColorHex(uiConfig?.paragraphFontColor)
        holder.noteView.applyCustomFont(fontName)
        // Runs after applyCustomFont, so the bold or normal style is laid over whichever typeface
        // is then set.
        holder.noteView.setTypeface(holder.noteView.typeface, if (isBold) Typeface.BOLD else Typeface.NORMAL)
    }
}
