/*
 * Reuses CustomerJourneyActivity as is and adds no members of its own.
 */
package com.wellenix.mjcs.customerJourney

class TranslucentCustomerJourneyActivity : CustomerJourneyActivity()
