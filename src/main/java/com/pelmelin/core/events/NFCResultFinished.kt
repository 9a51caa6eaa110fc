/*
 * Event storing one result string under KEY_RESULT, read back through a non-null getter.
 */
package com.pelmelin.core.events

class NFCResultFinished(result: String) : ReadIDEvent(NAME) {

    val result: String
        get() = getAttribute(KEY_RESULT)!!

    init {
        addAttribute(KEY_RESULT, result)
    }

    companion object {
        const val NAME: String = "nfc_result_finished"
    }

}
