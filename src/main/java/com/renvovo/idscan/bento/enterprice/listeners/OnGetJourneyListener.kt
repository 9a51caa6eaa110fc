/*
 * Callback pair for journey/get: the parsed journey, which may be null, or an error code and
 * message.
 */
package com.renvovo.idscan.bento.enterprice.listeners

import com.renvovo.idscan.bento.enterprice.response.ResponseJourney

/**
 * Receives the answer of journey/get.
 */
interface OnGetJourneyListener {
    fun onGetJourney(response: ResponseJourney?)
    fun onError(code: Int, message: String)
}
