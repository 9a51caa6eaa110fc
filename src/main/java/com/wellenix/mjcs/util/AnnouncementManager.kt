package com.wellenix.mjcs.util

import android.os.Handler
import android.os.Looper
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityManager

/**
 * Reads texts out through the screen reader. Announcements are queued briefly so that a burst of
 * them is read as the last one only; cancel drops what is queued and stops the reading.
 */
object AnnouncementManager {
    /**
     * Announcements wait this many ms; any announcement queued within that time replaces the
     * pending one.
     */
    private const val ANNOUNCEMENT_DELAY = 300L
    private val handler = Handler(Looper.getMainLooper())
    private var manager: AccessibilityManager? = null

    fun announce(accessibilityManager: AccessibilityManager?, text: String) {
        // Without a screen reader nothing is queued, and an announcement already pending is left
        // as it is.
        if (accessibilityManager?.isEnabled != true) return
        // Kept so that cancel() can interrupt the reading.
        manager = accessibilityManager
        // Drops every pending post on this handler, so only the newest text is read.
        handler.removeCallbacksAndMessages(null)
        handler.postDelayed({
            val event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_ANNOUNCEMENT)
            event.text.add(text)
            accessibilityManager.sendAccessibilityEvent(event)
        }, ANNOUNCEMENT_DELAY)
    }

    fun cancel() {
        handler.removeCallbacksAndMessages(null)
        // interrupt() throws IllegalStateException when accessibility is off, so it is only called
        // while enabled.
        manager?.takeIf { it.isEnabled }?.interrupt()
        manager = null
    }
}
