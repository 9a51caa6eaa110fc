/*
 * Single-method receiver through which a built event is passed to a tracker.
 */
package com.pelmelin.core.events

interface ReadIDTracker {

    fun trackEvent(readIDEvent: ReadIDEvent)

}
