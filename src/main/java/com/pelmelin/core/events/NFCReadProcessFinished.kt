/*
 * Event with a required result and an optional reason; JvmOverloads also exposes a result-only
 * constructor to Java callers.
 */
package com.pelmelin.core.events

class NFCReadProcessFinished @JvmOverloads constructor(result: String, reason: String? = null) : ReadIDEvent(NAME) {

    val reason: String?
        get() = getAttribute(KEY_REASON)

    val result: String
        get() = getAttribute(KEY_RESULT)!!

    init {
        addAttribute(KEY_RESULT, result)
        // A null reason leaves the key absent, so the reason getter returns null.
        if (reason != null) {
            addAttribute(KEY_REASON, reason)
        }
    }

    companion object {
        const val NAME: String = "nfc_read_process_finished"
    }

}
