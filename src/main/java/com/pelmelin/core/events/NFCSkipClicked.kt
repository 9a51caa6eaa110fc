/*
 * Event with only the base name and timestamp, no extra attributes.
 */
package com.pelmelin.core.events

class NFCSkipClicked : ReadIDEvent(NAME) {

    companion object {
        const val NAME: String = "nfc_skip_clicked"
    }

}
