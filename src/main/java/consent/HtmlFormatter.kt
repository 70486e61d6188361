package consent

import androidx.core.text.HtmlCompat

/**
 * Turns a text with HTML markup (links, breaks, emphasis) into styled text; null gives "".
 */
object HtmlFormatter {
    fun format(text: String?): CharSequence = HtmlCompat.fromHtml(text ?: "", HtmlCompat.FROM_HTML_MODE_LEGACY)
}
