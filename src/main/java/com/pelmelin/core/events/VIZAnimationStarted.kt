/*
 * Defines the viz_animation_started event, which adds no attributes of its own.
 */
package com.pelmelin.core.events

class VIZAnimationStarted : ReadIDEvent(NAME) {
    companion object {
        const val NAME = "viz_animation_started"
    }
}
