package com.renvovo.idscan.bento.enterprice.listeners

import com.renvovo.idscan.bento.enterprice.response.data.JourneyDefinition

/**
 * Receives the journey definitions the credentials may use.
 */
interface OnJourneyDefinitionCallback {
    /**
     * The list is non-null but may be empty.
     */
    fun onSuccess(definitions: List<JourneyDefinition>)
    fun onError(code: Int, message: String)
}
