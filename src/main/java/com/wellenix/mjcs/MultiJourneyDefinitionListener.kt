package com.wellenix.mjcs

import com.renvovo.idscan.bento.enterprice.response.data.JourneyDefinition

/**
 * Set by a host that lets the journey start from one of several definitions: it gets the
 * definitions the server offers and returns the id of the one to run.
 */
interface MultiJourneyDefinitionListener {
    /**
     * Called on the main thread. The id returned replaces the configured definition id for this
     * journey.
     */
    fun onList(list: List<JourneyDefinition>): String
}
