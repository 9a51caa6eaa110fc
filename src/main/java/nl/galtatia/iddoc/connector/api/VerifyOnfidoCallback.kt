/*
 * Receives an Onfido verification as a check and report pair, or the error that stopped it.
 */
package nl.galtatia.iddoc.connector.api

import nl.galtatia.iddoc.connector.data.OnfidoCheck
import nl.galtatia.iddoc.connector.data.OnfidoReport

interface VerifyOnfidoCallback {
    fun onVerifyOnfidoResult(onfidoCheck: OnfidoCheck, onfidoReport: OnfidoReport)

    fun onVerifyOnfidoError(throwable: Throwable)
}
