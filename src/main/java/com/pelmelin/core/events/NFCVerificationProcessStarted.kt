/*
 * Event storing one required method string under KEY_METHOD, read back non-null.
 */
package com.pelmelin.core.events

class NFCVerificationProcessStarted(method: String) : ReadIDEvent(NAME) {

    val method: String
        get() = getAttribute(KEY_METHOD)!!

    init {
        addAttribute(KEY_METHOD, method)
    }

    companion object {
        const val NAME: String = "nfc_verification_process_started"
    }

}
