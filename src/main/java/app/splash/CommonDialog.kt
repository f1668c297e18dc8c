package app.splash

import android.content.Context
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import res.R

/** The app's alert dialogs. Each button reports its DialogInterface.BUTTON_* to the listener. */
class CommonDialog(private val context: Context) {

    /** One confirm button. */
    fun showMessageDialog(title: String?, message: String, listener: DialogInterface.OnClickListener?) {
        AlertDialog.Builder(context)
            .setTitle(title)
            .setMessage(message)
            .setCancelable(false)
            .setPositiveButton(R.string.confirmLabel, listener)
            .show()
    }

    /** Confirm and cancel. */
    fun showTitledDialog(title: String?, message: String, listener: DialogInterface.OnClickListener?) {
        showDualButtonDialog(title, message, null, null, listener)
    }

    /** Two buttons with the given texts (confirm and cancel by default). */
    fun showDualButtonDialog(
        title: String?,
        message: String,
        positiveText: String?,
        negativeText: String?,
        listener: DialogInterface.OnClickListener?,
    ) {
        AlertDialog.Builder(context)
            .setTitle(title)
            .setMessage(message)
            .setCancelable(false)
            .setPositiveButton(positiveText ?: context.getString(R.string.confirmLabel), listener)
            .setNegativeButton(negativeText ?: context.getString(R.string.cancelLabel), listener)
            .show()
    }
}
