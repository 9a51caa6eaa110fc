/*
 * Builds the viz_result_finished event, storing the result string under the result key for the
 * getter.
 */
package com.pelmelin.core.events

class VIZResultFinished(result: String) : ReadIDEvent(NAME) {
    init {
        addAttribute("result", result)
    }

    val result: String
        get() = getAttribute("result")!!

    companion object {
        const val NAME = "viz_result_finished"
    }
}
