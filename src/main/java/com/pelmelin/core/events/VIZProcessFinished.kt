/*
 * Defines the viz_process_finished event, which adds no attributes of its own.
 */
package com.pelmelin.core.events

class VIZProcessFinished : ReadIDEvent(NAME) {
    companion object {
        const val NAME = "viz_process_finished"
    }
}
