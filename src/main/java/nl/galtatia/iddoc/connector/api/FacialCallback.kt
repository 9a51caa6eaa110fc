/*
 * Receives the outcome of retrieving a verify token and of validating it, with its own error
 * method for each of the two requests.
 */
package nl.galtatia.iddoc.connector.api

import nl.galtatia.iddoc.connector.data.VerifyToken
import nl.galtatia.iddoc.connector.data.VerifyTokenValidation

interface FacialCallback {
    fun onVerifyTokenResult(verifyToken: VerifyToken)
    fun onVerifyTokenValidationResult(verifyTokenValidation: VerifyTokenValidation)

    fun onVerifyTokenError(throwable: Throwable)
    fun onVerifyTokenValidationError(throwable: Throwable)
}
