/*
 * Tracks one AlertDialog at a time in the alertDialog field, which all three methods share.
 * showDialog hides any tracked dialog before building and showing a new one, and hideDialog
 * dismisses it and drops the reference.
 */
package com.pelmelin.core.utils

import android.app.Activity
import android.content.DialogInterface
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import com.pelmelin.core.R

internal class ReadIDDialogManager {

    private var alertDialog: AlertDialog? = null

    fun hideDialog(activity: Activity?) {
        alertDialog?.let {
            // A null activity makes the isDestroyed check false, so nothing is dismissed, yet the
            // reference is still cleared below.
            if (it.isShowing && activity?.isDestroyed == false && !activity.isFinishing) {
                it.dismiss()
            }
        }
        alertDialog = null
    }

    fun isDialogShowing(): Boolean {
        return alertDialog?.isShowing == true
    }

    fun showDialog(
        activity: Activity?,
        title: String?,
        message: String?,
        @StringRes positiveButtonTextId: Int,
        positiveOnClickListener: DialogInterface.OnClickListener?,
        @StringRes negativeButtonTextId: Int = 0,
        negativeOnClickListener: DialogInterface.OnClickListener? = null,
        @StringRes neutralButtonTextId: Int = 0,
        neutralOnClickListener: DialogInterface.OnClickListener? = null,
        cancelable: Boolean = false,
        cancelOnClickListener: DialogInterface.OnCancelListener? = null
    ) {
        // A null activity does nothing; otherwise the work runs on the UI thread and stops if the
        // activity is finishing or destroyed.
        activity?.runOnUiThread {
            if (activity.isFinishing || activity.isDestroyed) {
                return@runOnUiThread
            }
            hideDialog(activity)

            alertDialog = AlertDialog.Builder(activity, R.style.readid_dialog_theme)
                .setTitle(title)
                .setMessage(message)
                .apply {
                    // A text id of 0 omits that button, which is how the defaults leave out the
                    // negative and neutral buttons.
                    if (positiveButtonTextId != 0) {
                        setPositiveButton(positiveButtonTextId, positiveOnClickListener)
                    }
                    if (neutralButtonTextId != 0) {
                        setNeutralButton(neutralButtonTextId, neutralOnClickListener)
                    }
                    if (negativeButtonTextId != 0) {
                        setNegativeButton(
                            negativeButtonTextId,
                            negativeOnClickListener
                        )
                    }

                    setCancelable(cancelable)
                    // The cancel listener is attached only when the dialog is cancelable, since
                    // otherwise it cannot be cancelled.
                    if (cancelable) {
                        setOnCancelListener(cancelOnClickListener)
                    }
                }.show()
        }
    }
}
