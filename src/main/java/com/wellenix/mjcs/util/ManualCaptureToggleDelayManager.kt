/*
 * Picks the delay before the manual capture toggle, dropping it to zero when that toggle is
 * enabled and accessibility touch exploration is on.
 */
package com.wellenix.mjcs.util

import android.view.accessibility.AccessibilityManager

internal object ManualCaptureToggleDelayManager {
    fun calculateDelay(
        accessibilityManager: AccessibilityManager?,
        isManualCaptureToggleEnabled: Boolean,
        manualCaptureToggleDelay: Long
    ): Long {
        var returnVal = manualCaptureToggleDelay

        // A null manager keeps the given delay unchanged.
        if (accessibilityManager != null) {
            if (isManualCaptureToggleEnabled && accessibilityManager.isEnabled && accessibilityManager.isTouchExplorationEnabled) {
                returnVal = 0
            }
        }

        return returnVal
    }
}
