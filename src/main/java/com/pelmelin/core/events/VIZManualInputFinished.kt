/*
 * Builds the viz_manual_input_finished event, storing the given result under the result key for
 * the getter.
 */
package com.pelmelin.core.events

class VIZManualInputFinished(result: String) : ReadIDEvent(NAME) {
    init {
        addAttribute("result", result)
    }

    val result: String
        get() = getAttribute("result")!!

    companion object {
        const val NAME = "viz_manual_input_finished"
    }
}
