/*
 * Defines the viz_torch_clicked event, which adds no attributes of its own.
 */
package com.pelmelin.core.events

class VIZTorchClicked : ReadIDEvent(NAME) {
    companion object {
        const val NAME = "viz_torch_clicked"
    }
}
