/*
 * Defines the viz_manual_input_started event, which adds no attributes of its own.
 */
package com.pelmelin.core.events

class VIZManualInputStarted : ReadIDEvent(NAME) {
    companion object {
        const val NAME = "viz_manual_input_started"
    }
}
