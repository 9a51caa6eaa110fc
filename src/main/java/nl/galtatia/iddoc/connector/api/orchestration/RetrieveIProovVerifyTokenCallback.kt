package nl.galtatia.iddoc.connector.api.orchestration

import nl.galtatia.iddoc.connector.data.orchestration.IProovResult
import nl.galtatia.iddoc.connector.data.orchestration.RetrieveIProovVerifyTokenResponse

/**
 * Exactly one of these methods is expected per retrieve Token request; the result arrives wrapped
 * in IProovResult.
 */
interface RetrieveIProovVerifyTokenCallback {
    /**
     * Called when retrieve Token request finished successfully.
     *
     * @param iProovResult Wrapped Token result of retrieve Token request.
     */
    fun onRetrieveIProovVerifyTokenResult(iProovResult: IProovResult<RetrieveIProovVerifyTokenResponse>)

    /**
     * Called when retrieve Token request fails.
     *
     * @param throwable Error that occur during retrieve Token request.
     */
    fun onRetrieveIProovVerifyTokenError(throwable: Throwable)
}
