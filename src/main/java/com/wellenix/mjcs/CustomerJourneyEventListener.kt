package com.wellenix.mjcs

import com.renvovo.idscan.bento.enterprice.journey.Action
import com.renvovo.idscan.bento.enterprice.response.ResponseJourney
import com.renvovo.idscan.bento.enterprice.response.data.ResponseVersionInfo
import com.wellenix.mjcs.customerJourney.CustomerJourneyError
import com.wellenix.mjcs.customerJourney.EnterpriseRequestModifier

/**
 * The host's view of a customer journey: it may add data to each upload, and it learns how the
 * journey ended.
 */
interface CustomerJourneyEventListener {
    /** Called before each upload of [requiredAction]; the returned modifier's data goes with it. */
    fun onEnterpriseRequest(modifier: EnterpriseRequestModifier, requiredAction: Action): EnterpriseRequestModifier
    /**
     * Receives the server's final journey response.
     */
    fun onJourneyCompleted(journeyResponse: ResponseJourney)
    fun onJourneyFailed(cause: CustomerJourneyError)
    /**
     * Carries the server version and API version from versioninfo/get.
     */
    fun onServerInfo(info: ResponseVersionInfo)
    /**
     * Both ending callbacks carry a CustomerJourneyError; cancellation has its own method.
     */
    fun onJourneyCanceled(cause: CustomerJourneyError)
}
