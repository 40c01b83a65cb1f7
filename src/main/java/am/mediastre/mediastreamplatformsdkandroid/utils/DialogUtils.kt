/*
 * Shows a two-button alert dialog in one call and passes each click to the caller's lambda.
 */
package am.mediastre.mediastreamplatformsdkandroid.utils

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface

/**
 * Shows a two-button dialog. Each button runs its lambda with the dialog, which the button
 * dismisses.
 */
fun showAlertDialog(
    context: Context,
    title: String,
    message: String,
    positiveText: String,
    negativeText: String,
    onPositive: (DialogInterface) -> Unit,
    onNegative: (DialogInterface) -> Unit,
    cancelable: Boolean
) {
    // The built dialog is not returned, so callers reach it only inside the lambdas. With
    // cancelable false, back and outside taps leave it open.
    AlertDialog.Builder(context)
        .setTitle(title)
        .setMessage(message)
        .setPositiveButton(positiveText) { dialog, _ -> onPositive(dialog) }
        .setNegativeButton(negativeText) { dialog, _ -> onNegative(dialog) }
        .setCancelable(cancelable)
        .show()
}
