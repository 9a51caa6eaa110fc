/*
 * Sends verification requests for a session to two endpoints, built with the inherited
 * createRequest, and turns each reply into a callback result or error. For each request,
 * createRequest and execute run first; the returned promise's success handler parses the JSON and
 * its failure handler forwards the throwable. Each outcome, including an IOException raised while
 * building or executing the request, reaches the caller through mainHandler, so callbacks run on
 * the Android main thread. Each path shown posts one notification per request. The shared state is
 * the main-thread Handler, which this object holds and never replaces.
 */
package nl.galtatia.iddoc.connector.model

import android.os.Handler
import android.os.Looper

import java.io.IOException

import org.json.JSONObject

import nl.galtatia.iddoc.connector.api.ConnectorConfiguration
import nl.galtatia.iddoc.connector.api.VerifyOnfidoCallback
import nl.galtatia.iddoc.connector.api.orchestration.VerifyVeriffCallback
import nl.galtatia.iddoc.connector.data.OnfidoCheck
import nl.galtatia.iddoc.connector.data.OnfidoReport
import nl.galtatia.iddoc.connector.data.orchestration.ErrorResponse
import nl.galtatia.iddoc.connector.data.orchestration.ErrorResponseError
import nl.galtatia.iddoc.connector.data.orchestration.OrchestrationResult
import nl.galtatia.iddoc.connector.data.orchestration.VeriffResponse
import nl.galtatia.iddoc.connector.data.orchestration.VeriffResponse.VeriffVerification
import nl.galtatia.iddoc.connector.data.orchestration.VerifyVeriffResponse
import nl.galtatia.iddoc.connector.http.response.HttpResponse
import nl.galtatia.iddoc.connector.http.response.JsonHttpResponse
import nl.galtatia.mrtd.model.ReadIDSession

internal object VerificationResponseHandler : AbstractSessionFactory() {

    /**
     * Bound to the main looper, so whatever thread the promise calls its handlers on, every
     * callback method below runs on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    fun verifyOnfido(callback: VerifyOnfidoCallback, readIDSession: ReadIDSession,
                     connectorConfiguration: ConnectorConfiguration) {
        try {
            // The endpoint name is followed by the session id, so a session id of abc gives the
            // path verifyOnfido/abc.
            val httpRequest = createRequest("verifyOnfido/" + readIDSession.sessionId, null, connectorConfiguration)
            val promise = httpRequest.execute()

            // The success handler parses on the promise's thread and posts only the finished
            // result; the failure handler posts the throwable unchanged.
            promise.setCallbacks(
                { response -> handleOnfidoResponse(callback, response) },
                { exception -> postOnfidoError(callback, exception)},
                false
            )
        } catch (e: IOException) {
            // An IOException thrown here is still posted rather than delivered inline, so the
            // caller sees the error asynchronously on the main thread, as it would for a failed
            // promise.
            mainHandler.post { notifyOnfidoIoError(callback, e) }
        }
    }

    private fun handleOnfidoResponse(callback: VerifyOnfidoCallback, response: HttpResponse) {
        // Any response that is not JSON is reported as an error with the message Unknown response.
        if (response is JsonHttpResponse) {
            val json = response.json
            val check = json.optJSONObject("check")
            val report = json.optJSONObject("report")

            // optJSONObject yields null both for an absent key and for a value that is not an
            // object; a missing check or report gives the same Unknown response error as a
            // non-JSON reply.
            if (check == null || check === JSONObject.NULL || report == null || report === JSONObject.NULL) {
                mainHandler.post { notifyOnfidoMissingData(callback) }
            } else {
                // The four strings are read here, before posting, so the posted lambda captures
                // plain values rather than the JSON objects.
                val checkStatus = getStatus(check)
                val checkResult = getResult(check)
                val reportStatus = getStatus(report)
                val reportResult = getResult(report)
                mainHandler.post { notifyOnfidoResult(callback, checkStatus, checkResult, reportStatus, reportResult) }
            }
        } else {
            mainHandler.post { notifyOnfidoUnknownResponse(callback) }
        }
    }

    private fun notifyOnfidoIoError(callback: VerifyOnfidoCallback, e: IOException) {
        callback.onVerifyOnfidoError(e)
    }

    private fun notifyOnfidoUnknownResponse(callback: VerifyOnfidoCallback) {
        callback.onVerifyOnfidoError(IllegalStateException("Unknown response"))
    }

    private fun notifyOnfidoMissingData(callback: VerifyOnfidoCallback) {
        callback.onVerifyOnfidoError(IllegalStateException("Unknown response"))
    }

    private fun notifyOnfidoError(callback: VerifyOnfidoCallback, t: Throwable) {
        callback.onVerifyOnfidoError(t)
    }

    private fun notifyOnfidoResult(callback: VerifyOnfidoCallback, checkStatus: String?, checkResult: String?,
            reportStatus: String?, reportResult: String?) {
        callback.onVerifyOnfidoResult(OnfidoCheck(checkStatus, checkResult), OnfidoReport(reportStatus, reportResult))
    }

    private fun postOnfidoError(callback: VerifyOnfidoCallback, t: Throwable) {
        mainHandler.post { notifyOnfidoError(callback, t) }
    }

    private fun getStatus(json: JSONObject): String? {
        // isNull is true for an absent key or a JSON null, so both give null instead of
        // optString's empty string; {"status":"complete"} gives complete, {"status":null} gives
        // null.
        return if (json.isNull("status")) null else json.optString("status")
    }

    private fun getResult(json: JSONObject): String? {
        return if (json.isNull("result")) null else json.optString("result")
    }

    fun verifyVeriff(callback: VerifyVeriffCallback, readIDSession: ReadIDSession,
                     connectorConfiguration: ConnectorConfiguration) {
        try {
            val httpRequest = createRequest("verifyVeriff/" + readIDSession.sessionId, null, connectorConfiguration)
            val promise = httpRequest.execute()

            promise.setCallbacks(
                { response -> handleVeriffResponse(callback, response) },
                { exception -> postVeriffError(callback, exception) },
                false
            )
        } catch (e: IOException) {
            mainHandler.post { notifyVeriffIoError(callback, e) }
        }
    }

    private fun handleVeriffResponse(callback: VerifyVeriffCallback, response: HttpResponse) {
        if (response is JsonHttpResponse) {
            val json = response.json

            // A missing state rejects the whole response, even if the other parts are present.
            val stateName = JsonUtils.readString(json, "state")
            if (stateName == null) {
                mainHandler.post { notifyVeriffInvalidResponse(callback) }
                return
            }

            // An unrecognised state name is reported as an error, like a missing state.
            val state = try {
                // valueOf needs an exact, case-sensitive match with a constant name of the enum.
                OrchestrationResult.State.valueOf(stateName)
            } catch (e: IllegalArgumentException) {
                mainHandler.post { notifyVeriffInvalidResponse(callback) }
                return
            }

            val veriffResponse: VeriffResponse?
            val veriffResponseJsonObject = json.optJSONObject("veriffResponse")
            // The veriffResponse block is optional: when absent the result carries null, and when
            // present each field, including the nested verification object, may still be null.
            veriffResponse = if (veriffResponseJsonObject != null) {
                val status = JsonUtils.readString(veriffResponseJsonObject, "status")
                val code = JsonUtils.readInteger(veriffResponseJsonObject, "code")
                val message = JsonUtils.readString(veriffResponseJsonObject, "message")
                val verification: VeriffVerification?
                val verificationJsonObject = veriffResponseJsonObject.optJSONObject("verification")
                verification = if (verificationJsonObject != null) {
                    val verificationStatus = JsonUtils.readString(verificationJsonObject, "status")
                    val reasonCode = JsonUtils.readInteger(verificationJsonObject, "reasonCode")
                    val reason = JsonUtils.readString(verificationJsonObject, "reason")
                    VeriffVerification(verificationStatus, reasonCode, reason)
                } else null
                VeriffResponse(status, code, message, verification)
            } else null

            var errorResponse: ErrorResponse? = null
            val errorResponseJsonObject = json.optJSONObject("error")
            // The error object is optional, but when it is present it must carry an integer code;
            // without one the whole response is rejected even though the state was valid.
            if (errorResponseJsonObject != null) {
                val code = JsonUtils.readInteger(errorResponseJsonObject, "code")

                if (code == null) {
                    mainHandler.post { notifyVeriffMissingErrorCode(callback) }
                    return
                }

                // optString returns an empty string when the message is absent, so message is
                // never null here.
                val message = errorResponseJsonObject.optString("message")
                val errors = emptyList<ErrorResponseError>()
                errorResponse = ErrorResponse(
                    code, message, errors
                )
            }

            // The result combines the parsed state with whichever optional parts were present;
            // each may independently be null.
            mainHandler.post { notifyVeriffResult(callback, state, veriffResponse, errorResponse) }
        } else {
            // A reply that is not JSON gets the same Invalid response message as a missing state
            // or a missing error code, so callers cannot tell these cases apart by message.
            mainHandler.post { notifyVeriffMissingData(callback) }
        }
    }

    private fun notifyVeriffIoError(callback: VerifyVeriffCallback, e: IOException) {
        callback.onVerifyVeriffError(e)
    }

    private fun notifyVeriffInvalidResponse(callback: VerifyVeriffCallback) {
        callback.onVerifyVeriffError(IllegalStateException("Invalid response"))
    }

    private fun notifyVeriffMissingData(callback: VerifyVeriffCallback) {
        callback.onVerifyVeriffError(IllegalStateException("Invalid response"))
    }

    private fun notifyVeriffMissingErrorCode(callback: VerifyVeriffCallback) {
        callback.onVerifyVeriffError(IllegalStateException("Invalid response"))
    }

    private fun notifyVeriffError(callback: VerifyVeriffCallback, t: Throwable) {
        callback.onVerifyVeriffError(t)
    }

    /**
     * Runs on the main thread via mainHandler; it only wraps the three parsed values into one
     * response object for the callback.
     */
    private fun notifyVeriffResult(callback: VerifyVeriffCallback, state: OrchestrationResult.State,
            veriffResponse: VeriffResponse?, errorResponse: ErrorResponse?) {
        callback.onVerifyVeriffResult(VerifyVeriffResponse(state, veriffResponse, errorResponse))
    }

    /**
     * Called from the promise's failure handler; the throwable is passed through as is, so it may
     * be any kind, not only an IOException.
     */
    private fun postVeriffError(callback: VerifyVeriffCallback, t: Throwable) {
        mainHandler.post { notifyVeriffError(callback, t) }
    }
}
