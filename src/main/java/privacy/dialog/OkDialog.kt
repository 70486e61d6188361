/*
 * Shows a full-screen, non-cancellable message dialog with a title, a description and a single OK
 * button, recolouring the system bars when a colour is given. The constructor does all setup: it
 * configures the window, sets the inflated binding as content, hides the Cancel button of the
 * layout and applies texts, the caller's font and the button colour. The OK click dismisses, which
 * clears the binding, and then calls the optional listener.
 */
package privacy.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.os.Build
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import androidx.core.content.ContextCompat
import com.liveramp.mobilesdk.R
import consent.Logger
import ui.binding.DialogBinding
import ui.applyCustomFont
import ui.isLightColor
import ui.setTextColorHex

/**
 * Full screen dialog with only an ok button,
 * which also colors the android status and navigation bars
 */
internal class OkDialog(
    context: Context,
    title: String?,
    description: String?,
    ok: String?,
    okTextColor: String?,
    statusBarColor: String?,
    regularFont: String,
    private val listener: OnOkListener?
) : Dialog(context) {

    private var _binding: DialogBinding? = null
    private val binding get() = _binding!!
    init {
        window?.setBackgroundDrawable(ContextCompat.getDrawable(context,
                R.drawable.dim_background))

        _binding = DialogBinding.inflate(LayoutInflater.from(context))
        setContentView(binding.root)
        // Back press and outside touches are ignored, so the user can leave only through OK unless
        // code calls dismiss.
        setCancelable(false)

        // Define dialog layout parameters
        window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)

        //gravity of dialog set to center
        window?.setGravity(Gravity.CENTER)

        // Set the color of the status bar
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                if(!statusBarColor.isNullOrBlank()) {
                    window?.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                    window?.statusBarColor = Color.parseColor(statusBarColor)
                    // Both bars get the same parsed colour; a malformed string throws
                    // IllegalArgumentException, caught below, possibly after the flag was already
                    // added.
                    window?.navigationBarColor = Color.parseColor(statusBarColor)
                }

                // Use dark status bar icons on a light status bar color
                if(statusBarColor.isLightColor)
                    window?.decorView?.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            } catch (iae: IllegalArgumentException) {
                Logger.log(this, "Status bar color error: $iae")
            } catch (npe: NullPointerException) {
                Logger.log(this, "Status bar color null: $npe")
            }
        }

        binding.apply {
            pmDialogTitleTv.text = title
            // The font comes straight from the constructor argument, with no lookup in the global
            // configuration.
            pmDialogTitleTv.applyCustomFont(regularFont)
            pmDialogDescTv.text = description
            pmDialogDescTv.applyCustomFont(regularFont)
            // The layout also holds a Cancel button, which this dialog removes from the layout
            // entirely.
            pmDialogCancelBtn.visibility = View.GONE
            pmDialogOkBtn.setTextColorHex(okTextColor)
            pmDialogOkBtn.applyCustomFont(regularFont)
            pmDialogOkBtn.text = ok

            pmDialogOkBtn.setOnClickListener {
                dismiss()
                listener?.onOkClicked()
            }
        }
    }

    override fun dismiss() {
        super.dismiss()
        _binding = null
    }

    fun interface OnOkListener {
        fun onOkClicked()
    }
}
