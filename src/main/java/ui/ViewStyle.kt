/*
 * Extension functions style text views, views, switches and shape drawables from colour strings
 * held in configuration, and each colour setter is skipped for null or blank input. Each one
 * parses the string with Color.parseColor and logs any failure through Logger, leaving the view's
 * current style unchanged. Font and purpose-filtering helpers read the shared ConsentConfigHolder
 * configuration each time they are called, so that configuration must be loaded first for its
 * flags to apply. A few small helpers handle dark-mode detection, pressed-state colour lists and
 * URL normalisation.
 */
package ui

import android.content.Context
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.os.Build
import android.view.View
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.text.HtmlCompat

import app.config.ConsentConfigHolder
import com.liveramp.mobilesdk.R
import com.liveramp.mobilesdk.model.Purpose
import com.liveramp.mobilesdk.util.Constants
import consent.Logger

/*
 * View and drawable styling helpers.
 */

// region Text styling

/**
 * Applies a colour to TextView's text, dynamically create pressed state color.
 */
fun TextView.applyTextColor(colorHex: String?) {
    // Null or blank input leaves the text colour untouched, and an unparsable string is logged and
    // ignored. A valid colour becomes a two-state list whose pressed state is more transparent.
    colorHex?.let {
        try {
            if (it.isNotBlank()) {
                setTextColor(createPressedColorStateList(Color.parseColor(it)))
            }
        } catch (e: IllegalArgumentException) {
            Logger.d(this, "Text color error: $e")
        } catch (e: Exception) {
            Logger.d(this, "Error occurred during setting color.")
        }
    }
}

/**
 * Tints the end compound drawable with the given color string.
 */
fun TextView.tintEndIcon(colorHex: String?) {
    if (compoundDrawables.isEmpty()) return
    // compoundDrawables is ordered left, top, right, bottom, so index 2 is the end-side icon.
    val endIcon = compoundDrawables[2] // drawableEnd
    if (endIcon != null && !colorHex.isNullOrBlank()) {
        try {
            val wrappedIcon = DrawableCompat.wrap(endIcon)
            // The tint goes onto the drawable returned by DrawableCompat.wrap, which keeps tinting
            // working on older API levels.
            DrawableCompat.setTint(wrappedIcon, Color.parseColor(colorHex))
        } catch (e: Exception) {
            Logger.d(this, "Error occurred during setting color for icon.")
        }
    }
}

fun TextView.applyLinkColor(colorHex: String?) {
    colorHex?.let {
        try {
            if (it.isNotBlank()) {
                // Only the colour of link spans changes. Plain text keeps its current colour.
                setLinkTextColor(Color.parseColor(it))
            }
        } catch (e: IllegalArgumentException) {
            Logger.d(this, "Text color error: $e")
        } catch (e: Exception) {
            Logger.d(this, "Error occurred during setting text color.")
        }
    }
}

fun TextView.setTextColorHex(colorHex: String?) {
    colorHex?.let {
        try {
            if (it.isNotBlank()) {
                setTextColor(Color.parseColor(it))
            }
        } catch (e: IllegalArgumentException) {
            Logger.d(this, "Text color error: $e")
        } catch (e: Exception) {
            Logger.d(this, "Error occurred during setting text color.")
        }
    }
}

fun TextView.applyUnderlinedHtml(html: String?) {
    html?.let {
        // The string is wrapped in u tags before HTML parsing, so the whole text is underlined
        // while other markup in it is still honoured.
        text = HtmlCompat.fromHtml(underline(it), HtmlCompat.FROM_HTML_MODE_LEGACY)
    }
}

fun View.applyBackgroundColor(colorHex: String?) {
    colorHex?.let {
        try {
            if (it.isNotBlank()) {
                setBackgroundColor(Color.parseColor(it))
            }
        } catch (e: IllegalArgumentException) {
            Logger.d(this, "Background color error: $e")
        } catch (e: Exception) {
            Logger.d(this, "Error occurred during setting background color.")
        }
    }
}

fun TextView.applyCustomFont(fontName: String?) {
    // A missing configuration counts as the flag being off, and in that case the current typeface
    // is kept.
    val useCustomFont = ConsentConfigHolder.configuration?.uiConfig?.globalUiConfig?.androidCustomFont?.useCustomProvidedFont == true
    if (useCustomFont && !fontName.isNullOrEmpty()) {
        try {
            // fontName is a path inside the app's assets folder. If loading fails, the error is
            // logged and the typeface stays as it was.
            typeface = Typeface.createFromAsset(context.assets, fontName)
        } catch (e: RuntimeException) {
            Logger.d(this, e.toString())
        } catch (e: java.io.FileNotFoundException) {
            Logger.d(this, "Falling back to default font. $e")
        } catch (e: Exception) {
            Logger.d(this, "Error occurred during applying custom font. $e")
        }
    }
}

fun TextView.setCompoundDrawablesByKey(startKey: String?, endKey: String?) {
    // Both keys must resolve in Constants.iconResources(). If the start key is unknown the
    // function returns at once, and if only the end key is unknown nothing is applied.
    val startDrawableRes = Constants.iconResources()[startKey] ?: return
    val endDrawableRes = Constants.iconResources()[endKey]

    if (endDrawableRes != null) {
        this.setCompoundDrawablesWithIntrinsicBounds(startDrawableRes, 0, endDrawableRes, 0)
    }
}

fun TextView.setCompoundDrawablesIntrinsic(left: Int, right: Int) {
    // Top and bottom are passed as 0, so any existing top or bottom drawables are cleared.
    setCompoundDrawablesWithIntrinsicBounds(left, 0, right, 0)
}

fun TextView.setEndDrawableTinted(drawable: Drawable?, colorHex: String?) {
    val startDrawable = compoundDrawables[0]
    // The current start drawable is kept, while top and bottom are cleared. The new drawable must
    // be set before tintEndIcon runs, because that function tints whatever sits at the end slot.
    setCompoundDrawablesWithIntrinsicBounds(startDrawable, null, drawable, null)
    tintEndIcon(colorHex)
}

// endregion

// region Misc styling / state helpers

internal val String?.isLightColor: Boolean
    get() {
        if (this.isNullOrBlank()) return false
        val color = Color.parseColor(this)
        // Weighted perceived brightness on a 0 to 255 scale. For example, #FFFFFF gives 255 and
        // counts as light, #808080 gives exactly 128 and still counts as light, and #000080 gives
        // 14 and counts as dark.
        val brightness = (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000
        return brightness >= 128
    }

internal fun isDarkMode(context: Context): Boolean {
    // Masking uiMode keeps only the night bits, so only UI_MODE_NIGHT_YES reports dark mode.
    val currentNightMode = context.resources.configuration.uiMode and
            Configuration.UI_MODE_NIGHT_MASK
    return when (currentNightMode) {
        Configuration.UI_MODE_NIGHT_NO -> false // Night mode is not active, we're in day
        Configuration.UI_MODE_NIGHT_YES -> true // Night mode is active, we're at night
        Configuration.UI_MODE_NIGHT_UNDEFINED -> false // We don't know what mode we're in
        else -> false
    }
}

fun SwitchCompat.applySwitchStyle(darkMode: Boolean, ctx: Context) {
    // The track drawable depends on the darkMode flag, while the same thumb drawable is used for
    // both modes.
    val trackRes = when {
        darkMode -> R.drawable.lr_privacy_manager_switch_track_dark_green
        else -> R.drawable.lr_privacy_manager_switch_track_light_green
    }

    val thumbRes = R.drawable.lr_privacy_manager_switch_thumb_green

    if (trackRes != 0 && thumbRes != 0) {
        trackDrawable = ContextCompat.getDrawable(ctx, trackRes)
        thumbDrawable = ContextCompat.getDrawable(ctx, thumbRes)
    }
}

fun View.toggleVisibility() {
    // Only VISIBLE switches to GONE. Both GONE and INVISIBLE become VISIBLE.
    visibility = if (visibility == View.VISIBLE) View.GONE else View.VISIBLE
}

internal fun GradientDrawable.setShapeColor(colorHex: String?) {
    // Set shape color if available
    colorHex?.let {
        try {
            if (it.isNotBlank()) {
                setColor(Color.parseColor(it))
            }
        } catch (e: IllegalArgumentException) {
            // Unlike the view helpers, this function logs at warn and error level rather than
            // debug.
            Logger.warn(this, "Shape color error: $e")
        } catch (e: Exception) {
            Logger.error(this, "Error occurred during setting shape background color.")
        }
    }
}

fun View.setElevationIfEnabled(isEnabled: Boolean) {
    // View.elevation needs API 21. The 8f value is in pixels, not dp, and passing false never
    // resets an elevation that was already set.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && isEnabled) {
        elevation = 8f
        // set default elevation for layout content
    }
}
// endregion

// region Helpers

fun View.applyRippleColor(color: String?) {
    val rippleColor = color ?: ""
    // View.foreground needs API 23. Null or empty input leaves the existing foreground as it is.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        if (rippleColor.isNotEmpty()) {
            val rippleDrawable = foreground as RippleDrawable
            // The colour is mapped only to the enabled state, and an alpha of 60 out of 255 makes
            // the ripple translucent.
            val states = arrayOf(intArrayOf(android.R.attr.state_enabled))
            try {
                val colors = intArrayOf(Color.parseColor(rippleColor))
                val colorStateList = ColorStateList(states, colors)
                rippleDrawable.setAlpha(60)
                rippleDrawable.setColor(colorStateList)
                foreground = rippleDrawable
            } catch (e: IllegalArgumentException) {
                Logger.d(this, "Ripple color error: $e")
            }
        }
    }
}


// Drops purpose id 1 when purposeOneTreatment is enabled in the configuration.
fun filterPurposeIds(purposeIds: List<Int>?): List<Int>? {
    if (purposeIds == null) return null
    // The configuration is read for each element. When it is missing, purpose 1 is kept, and a
    // null list is returned as null.
    return purposeIds.filterNot { it == 1 && ConsentConfigHolder.configuration?.consentDataConfig?.purposeOneTreatment == true }
}

// Drops the purpose with id 1 when purposeOneTreatment is enabled in the configuration.
fun filterPurposes(purposes: List<Purpose>?, tag: String): List<Purpose>? {
    if (purposes == null) return null
    // Filtering works the same way as in filterPurposeIds, matching on Purpose.id instead of a raw
    // id.
    return purposes.filterNot { it.id == 1 && ConsentConfigHolder.configuration?.consentDataConfig?.purposeOneTreatment == true }
}

fun underline(text: String): String = "<u>${text}</u>"

fun createPressedColorStateList(color: Int): ColorStateList {
    // ColorStateList takes the first matching state, so the pressed entry must come before the
    // not-pressed one.
    val states = arrayOf(
        intArrayOf(android.R.attr.state_pressed),
        intArrayOf(-android.R.attr.state_pressed)
    )
    val colors = intArrayOf(
        ColorUtils.setAlphaComponent(color, 90), // alpha 90 when pressed
        color                        // full color otherwise
    )
    return ColorStateList(states, colors)
}

internal fun String.normalizeUrlToHttps(): String {
    return when {
        this.isNotEmpty() && !this.startsWith("https://") && !this.startsWith("http://") ->
            "https://$this"
        this.startsWith("http://") -> this.replace("http://", "https://")
        else -> this
    }
}

// endregion
