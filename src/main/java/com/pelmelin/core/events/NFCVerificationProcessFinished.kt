/*
 * Event with both result and method required; each is stored under its own key and read back with
 * a non-null assertion.
 */
package com.pelmelin.core.events

class NFCVerificationProcessFinished(result: String, method: String) : ReadIDEvent(NAME) {

    val method: String
        get() = getAttribute(KEY_METHOD)!!

    val result: String
        get() = getAttribute(KEY_RESULT)!!

    init {
        addAttribute(KEY_RESULT, result)
        addAttribute(KEY_METHOD, method)
    }

    companion object {
        const val NAME: String = "nfc_verification_process_finished"
    }

}
