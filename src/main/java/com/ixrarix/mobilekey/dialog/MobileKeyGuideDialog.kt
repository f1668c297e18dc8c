/*
 * Shows a modal guide dialog with a transparent window background. The user's choice is reported
 * through a Boolean callback. Each show call inflates a fresh binding into the same Dialog.
 */
package com.ixrarix.mobilekey.dialog

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import androidx.appcompat.app.AppCompatActivity
import app.ui.binding.MobileKeyGuideBinding
import res.R
import com.ixrarix.util.Preferences

class MobileKeyGuideDialog(private val context: AppCompatActivity) {

    private val dialog = Dialog(context, R.style.DialogTheme)
    private lateinit var binding: MobileKeyGuideBinding
    fun show(callback: (Boolean) -> Unit) {
        binding = MobileKeyGuideBinding.inflate(context.layoutInflater)

        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.setContentView(binding.root)
        // Because the dialog is not cancelable, back presses and outside touches do nothing. The
        // two buttons are the only way to close it, which guarantees the callback runs exactly
        // once per close.
        dialog.setCancelable(false)

        binding.btnNotShowAgain.setOnClickListener {
            // Only this button persists anything: it stores true under "mobileKeyGuide" and then
            // reports true. Close reports false and writes nothing.
            Preferences.shared.putBoolean("mobileKeyGuide", true)
            dialog.dismiss()
            callback.invoke(true)
        }
        binding.btnClose.setOnClickListener {
            dialog.dismiss()
            callback.invoke(false)
        }
        dialog.show()
    }
}
