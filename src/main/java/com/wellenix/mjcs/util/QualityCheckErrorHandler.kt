package com.wellenix.mjcs.util

import android.os.Handler
import android.os.Looper
import com.wellenix.mjcs.performer.ImageQualityIssue

/**
 * Keeps a quality error on screen for [qualityIssueDisplayDuration]: the same issue found again
 * while it shows is not shown twice, another issue replaces it, and the view is hidden once the
 * time is up.
 */
object QualityCheckErrorHandler {
    /**
     * A new value only applies to issues shown after the change.
     */
    var qualityIssueDisplayDuration: Long = 1500L

    private val handler = Handler(Looper.getMainLooper())
    @Volatile
    private var shownIssue: ImageQualityIssue? = null

    fun onQualityIssue(issue: ImageQualityIssue, show: (ImageQualityIssue) -> Unit, hide: () -> Unit) {
        // Seeing the shown issue again does not restart the timer, so its display is not extended.
        if (shownIssue == issue) return
        shownIssue = issue
        // Removes the pending hide of the previous issue so it cannot hide this one early.
        handler.removeCallbacksAndMessages(null)
        show(issue)
        handler.postDelayed({
            // Cleared first so the same issue can be shown again after it has been hidden.
            shownIssue = null
            hide()
        }, qualityIssueDisplayDuration)
    }

    /**
     * hide() is not called; whatever is on screen stays.
     */
    fun destroy() {
        handler.removeCallbacksAndMessages(null)
        shownIssue = null
    }
}
