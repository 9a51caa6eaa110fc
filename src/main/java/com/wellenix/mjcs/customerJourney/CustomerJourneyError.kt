package com.wellenix.mjcs.customerJourney

/**
 * Why a journey ended without a result: the journey's id, the SDK's error code and a message.
 */
data class CustomerJourneyError(val journeyId: String, val code: Int, val message: String)
