/*
 * Shows a full-screen dialog over a dim background with a title, a description and OK and Cancel
 * buttons, optionally recolouring the system bars. The constructor does all setup: window, content
 * view, texts, fonts, colours and click listeners. The binding lives until dismiss clears it, and
 * OK closes the dialog before notifying the optional confirm listener.
 */
package privacy.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.os.Build
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS
import androidx.core.content.ContextCompat
import app.config.ConsentConfigHolder
import com.liveramp.mobilesdk.R
import consent.Logger
import ui.binding.DialogBinding
import ui.applyCustomFont
import ui.isLightColor
import ui.setTextColorHex

/****
 * A dialog with title, description, ok and cancel buttons
 */
internal class OkCancelDialog(
    context: Context,
    title: String?,
    description: String?,
    ok: String?,
    cancel: String?,
    buttonTextColor: String?,
    statusBarColor: String?,
    regularFont: String,
    private val confirmListener: OnConfirmListener?
) : Dialog(context) {

    private var _binding: DialogBinding? = null
    /**
     * Non-null access to the binding; reading it after dismiss throws.
     */
    private val binding get() = _binding!!
    init {

        window?.setBackgroundDrawable(ContextCompat.getDrawable(context,
            R.drawable.dim_background))

        _binding = DialogBinding.inflate(LayoutInflater.from(context))
        setContentView(binding.root)
        // Back press or an outside touch closes the dialog without calling the confirm listener.
        setCancelable(true)

        // Define dialog layout parameters
        window?.setLayout(MATCH_PARENT, MATCH_PARENT)

        //gravity of dialog set to center
        window?.setGravity(Gravity.CENTER)

        // Set the color of the status bar
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                // A null or blank colour leaves the bars untouched; otherwise one colour is used
                // for both the status and navigation bars.
                if(!statusBarColor.isNullOrBlank()) {
                    window?.addFlags(FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                    window?.statusBarColor = Color.parseColor(statusBarColor)
                    window?.navigationBarColor = Color.parseColor(statusBarColor)
                }

                // Use dark status bar icons on a light status bar color
                if(statusBarColor.isLightColor)
                    // This replaces all other system UI visibility flags with the light-status-bar
                    // one.
                    window?.decorView?.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            } catch (iae: IllegalArgumentException) {
                // Color.parseColor throws IllegalArgumentException for an unknown colour string;
                // the rest of the block is skipped and the error is only logged, so the dialog
                // still shows.
                Logger.log(this, "Status bar color error: $iae")
            } catch (npe: NullPointerException) {
                Logger.log(this, "Status bar color null: $npe")
            }
        }

        // The font name is read from the global configuration, or is the caller's when none is set.
        val customFont = ConsentConfigHolder.configuration?.uiConfig?.globalUiConfig?.androidCustomFont?.androidRegularFontName?:regularFont
        binding.apply {
            pmDialogTitleTv.text = title
            pmDialogTitleTv.applyCustomFont(customFont)
            pmDialogDescTv.text = description
            pmDialogDescTv.applyCustomFont(customFont)
            pmDialogOkBtn.setTextColorHex(buttonTextColor)
            pmDialogOkBtn.applyCustomFont(customFont)
            pmDialogOkBtn.text = ok
            pmDialogCancelBtn.setTextColorHex(buttonTextColor)
            pmDialogCancelBtn.applyCustomFont(customFont)
            pmDialogCancelBtn.text = cancel

            // With a null or empty cancel label, clicking Cancel does nothing.
            pmDialogCancelBtn.setOnClickListener { if (cancel?.isNotEmpty() == true) dismiss() }
            pmDialogOkBtn.setOnClickListener {
                // Dismissing first means the dialog is closed, and its binding cleared, by the
                // time the listener runs.
                dismiss()
                confirmListener?.onConfirmed()
            }
        }
    }

    override fun dismiss() {
        super.dismiss()
        _binding = null
    }

    fun interface OnConfirmListener {
        fun onConfirmed()
    }
}
