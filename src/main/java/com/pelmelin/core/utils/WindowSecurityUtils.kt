/*
 * Toggles FLAG_SECURE on a window, which blocks screenshots and display on non-secure outputs;
 * only that flag bit changes.
 */
package com.pelmelin.core.utils

import android.view.Window
import android.view.WindowManager

internal fun Window.setScreenSecure(secure: Boolean) {
    if (secure)
        setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE
        )
    else
        clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
}
