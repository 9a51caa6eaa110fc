package com.wellenix.mjcs.util

import android.app.Activity
import android.app.Dialog

/** A dialog may be shown only while the activity is neither finishing nor destroyed. */
internal fun Activity.isSafeToShow(): Boolean = !isFinishing && !isDestroyed

/**
 * A null dialog counts as not visible.
 */
internal fun isProgressDialogVisible(dialog: Dialog?): Boolean = dialog?.isShowing == true
