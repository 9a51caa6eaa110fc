/*
 * Event with only the base name and timestamp, no extra attributes.
 */
package com.pelmelin.core.events

class DocumentSelectionStarted : ReadIDEvent(NAME) {

    companion object {
        const val NAME: String = "document_selection_started"
    }

}
