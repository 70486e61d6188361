/*
 * Fills a title row: the heading as plain text and the intro as HTML with clickable links, each
 * coloured and set in the given font.
 */
package privacy.vendorlist

import android.text.method.LinkMovementMethod
import androidx.core.text.HtmlCompat
import com.liveramp.mobilesdk.model.configuration.UiConfig
import ui.applyCustomFont
import ui.applyLinkColor
import ui.setTextColorHex

/**
 * TitleRowBinder  —  binds a title row (heading + description text).
 */
internal object TitleRowBinder {

    fun bindTitle(
        titleText: String?,
        introText: String?,
        holder: TitleViewHolder,
        fontName: String?,
        themeData: UiConfig?
    ) {
        // A null intro renders as empty text; LinkMovementMethod below makes its links respond to
        // taps.
        holder.descriptionView.text = HtmlCompat.fromHtml(introText ?: "", HtmlCompat.FROM_HTML_MODE_LEGACY)
        holder.descriptionView.movementMethod = LinkMovementMethod.getInstance()
        holder.titleView.text = titleText
        holder.titleView.setTextColorHex(themeData?.tabTitleFontColor)
        holder.titleView.applyCustomFont(fontName)
        holder.descriptionView.setTextColorHex(themeData?.paragraphFontColor)
        // Without an accent colour the links get a fixed fallback colour.
        holder.descriptionView.applyLinkColor(themeData?.accentFontColor ?: "#ff8b00")
        holder.descriptionView.applyCustomFont(fontName)
    }
}
