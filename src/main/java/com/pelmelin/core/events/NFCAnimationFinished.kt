/*
 * Event with a required result and an optional method; JvmOverloads also gives Java callers a
 * result-only constructor.
 */
package com.pelmelin.core.events

class NFCAnimationFinished @JvmOverloads constructor(result: String, method: String? = null) : ReadIDEvent(NAME) {

    val method: String?
        get() = getAttribute(KEY_METHOD)

    val result: String
        get() = getAttribute(KEY_RESULT)!!

    init {
        addAttribute(KEY_RESULT, result)
        // A null method leaves the key absent, so the method getter then returns null.
        if (method != null) {
            addAttribute(KEY_METHOD, method)
        }
    }

    companion object {
        const val NAME: String = "nfc_animation_finished"
    }

}
