package nl.galtatia.iddoc.connector.api.orchestration

import nl.galtatia.iddoc.connector.data.orchestration.IProovResult
import nl.galtatia.iddoc.connector.data.orchestration.ValidateIProovVerifyTokenResponse

/**
 * Exactly one of these methods is expected per validation request; the response arrives wrapped in
 * IProovResult.
 */
interface ValidateIProovVerifyTokenCallback {
    /**
     * Called when token validation request finished successfully.
     *
     * @param iProovResult Wrapped Token validation result response.
     */
    fun onValidateIProovVerifyTokenResult(iProovResult: IProovResult<ValidateIProovVerifyTokenResponse>)

    /**
     * Called when token validation request fails.
     *
     * @param throwable Error that occur during token validation request.
     */
    fun onValidateIProovVerifyTokenError(throwable: Throwable)
}
