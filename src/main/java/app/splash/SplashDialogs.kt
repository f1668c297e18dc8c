package app.splash

import android.content.Context
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import res.R

/** The onboarding dialogs of the main screen's first start. */
class SplashDialogs(private val context: Context) {

    /** The app guide: start (positive) or the rewards login (neutral). */
    fun showGuideDialog(listener: DialogInterface.OnClickListener) {
        AlertDialog.Builder(context)
            .setTitle(R.string.guideTitle)
            .setMessage(R.string.guideMessage)
            .setCancelable(false)
            .setPositiveButton(R.string.guideStart, listener)
            .setNeutralButton(R.string.guideRewards, listener)
            .show()
    }

    /** The permission guide, with one close button. */
    fun showCloseDialog(listener: DialogInterface.OnClickListener) {
        AlertDialog.Builder(context)
            .setTitle(R.string.permissionGuideTitle)
            .setMessage(R.string.permissionGuideMessage)
            .setCancelable(false)
            .setPositiveButton(R.string.closeDescription, listener)
            .show()
    }

    /** Push consent: reports (info, marketing) as chosen when confirmed. */
    fun showPushConsentDialog(onResult: (Boolean, Boolean) -> Unit) {
        val checked = booleanArrayOf(false, false)
        val items = arrayOf(context.getString(R.string.pushConsentInfo), context.getString(R.string.pushConsentMarketing))
        AlertDialog.Builder(context)
            .setTitle(R.string.pushConsentTitle)
            .setCancelable(false)
            .setMultiChoiceItems(items, checked) { _, which, isChecked -> checked[which] = isChecked }
            .setPositiveButton(R.string.confirmLabel) { _, _ -> onResult(checked[0], checked[1]) }
            .show()
    }
}
