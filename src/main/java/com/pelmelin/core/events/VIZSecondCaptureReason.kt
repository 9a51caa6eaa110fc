/*
 * Builds the viz_second_capture_reason event, storing the reason string as an attribute that the
 * reason getter returns.
 */
package com.pelmelin.core.events

class VIZSecondCaptureReason(reason: String) : ReadIDEvent(NAME) {
    init {
        addAttribute("reason", reason)
    }

    val reason: String
        get() = getAttribute("reason")!!

    companion object {
        const val NAME = "viz_second_capture_reason"
    }
}
