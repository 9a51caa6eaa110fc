/*
 * Event with only the base name and timestamp, no extra attributes.
 */
package com.pelmelin.core.events

class NFCTagFound : ReadIDEvent(NAME) {

    companion object {
        const val NAME: String = "nfc_tag_found"
    }

}
