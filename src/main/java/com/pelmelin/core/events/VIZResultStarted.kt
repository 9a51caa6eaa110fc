/*
 * Defines the viz_result_started event, which adds no attributes of its own.
 */
package com.pelmelin.core.events

class VIZResultStarted : ReadIDEvent(NAME) {
    companion object {
        const val NAME = "viz_result_started"
    }
}
