/*
 * Event with only the base name and timestamp, no extra attributes.
 */
package com.pelmelin.core.events

class NFCAnimationStarted : ReadIDEvent(NAME) {

    companion object {
        const val NAME: String = "nfc_animation_started"
    }

}
