package nl.galtatia.iddoc.connector.api

import nl.galtatia.mrtd.model.ReadIDSession

/**
 * Handler that is called when the commit has successfully completed.
 */
fun interface CompletionHandler {
    /**
     * Called when the request succeeded.
     * @param session informative ReadID session
     */
    fun requestSucceeded(session: ReadIDSession?)
}
