package nl.galtatia.iddoc.connector.api

import nl.galtatia.logging.data.LogMessage

/**
 * Describes analytics sender class
 */
interface AnalyticsSender {
    /**
     * Sends analytics message
     * @param logMessage analytics, which has to be sent
     */
    fun sendAnalytics(logMessage: LogMessage)
}
