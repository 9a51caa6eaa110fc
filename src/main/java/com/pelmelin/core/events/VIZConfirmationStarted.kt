/*
 * Defines the viz_confirmation_started event, which adds no attributes of its own.
 */
package com.pelmelin.core.events

class VIZConfirmationStarted : ReadIDEvent(NAME) {
    companion object {
        const val NAME = "viz_confirmation_started"
    }
}
