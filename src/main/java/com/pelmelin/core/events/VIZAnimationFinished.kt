/*
 * Builds the viz_animation_finished event with a required result attribute and an optional method
 * attribute.
 */
package com.pelmelin.core.events

class VIZAnimationFinished @JvmOverloads constructor(
    result: String,
    method: String? = null,
) : ReadIDEvent(NAME) {
    init {
        addAttribute("result", result)
        // A null method adds no attribute, so the method getter returns null.
        method?.let { addAttribute("method", it) }
    }

    val result: String
        get() = getAttribute("result")!!

    val method: String?
        get() = getAttribute("method")

    companion object {
        const val NAME = "viz_animation_finished"
    }
}
