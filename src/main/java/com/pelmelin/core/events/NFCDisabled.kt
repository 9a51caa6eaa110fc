/*
 * Event with no attributes beyond the base name and timestamp.
 */
package com.pelmelin.core.events

class NFCDisabled : ReadIDEvent(NAME) {

    companion object {
        const val NAME: String = "nfc_disabled"
    }

}
