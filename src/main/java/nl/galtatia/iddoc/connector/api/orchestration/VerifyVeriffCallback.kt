/*
 * Receives a Veriff verification response, or the error that made the request fail.
 */
package nl.galtatia.iddoc.connector.api.orchestration

import nl.galtatia.iddoc.connector.data.orchestration.VerifyVeriffResponse

interface VerifyVeriffCallback {
    fun onVerifyVeriffResult(verifyVeriffResponse: VerifyVeriffResponse)

    fun onVerifyVeriffError(throwable: Throwable)
}
