/*
 * Defines the viz_scan_started event, which adds no attributes of its own.
 */
package com.pelmelin.core.events

class VIZScanStarted : ReadIDEvent(NAME) {
    companion object {
        const val NAME = "viz_scan_started"
    }
}
