/*
 * Runs four polling flows against a remote service that either fetch a facial verify token for a
 * session or validate one. Two older flows answer a FacialCallback and two newer iproov flows
 * answer their own retrieve and validate callbacks. Each public entry point hands the first poll
 * to a background executor; the poll builds a JSON body, creates and executes a request, and
 * registers success and error handlers that run off the UI thread. A success handler either sleeps
 * and calls the same poll again with the attempt count lowered by one, or parses the final JSON
 * into a result. Every callback method is reached only through mainHandler.post, so callers always
 * hear back on the main thread.
 */
package nl.galtatia.iddoc.connector.model

import android.os.Handler
import android.os.Looper
import android.util.Log
import nl.galtatia.iddoc.connector.api.ConnectorConfiguration
import nl.galtatia.iddoc.connector.api.FacialCallback
import nl.galtatia.iddoc.connector.api.orchestration.RetrieveIProovVerifyTokenCallback
import nl.galtatia.iddoc.connector.api.orchestration.ValidateIProovVerifyTokenCallback
import nl.galtatia.iddoc.connector.data.VerifyToken
import nl.galtatia.iddoc.connector.data.VerifyTokenValidation
import nl.galtatia.iddoc.connector.data.orchestration.ErrorResponse
import nl.galtatia.iddoc.connector.data.orchestration.ErrorResponseError
import nl.galtatia.iddoc.connector.data.orchestration.IProovResult
import nl.galtatia.iddoc.connector.data.orchestration.OrchestrationResult
import nl.galtatia.iddoc.connector.data.orchestration.RetrieveIProovVerifyTokenResponse
import nl.galtatia.iddoc.connector.data.orchestration.ValidateIProovVerifyTokenResponse
import nl.galtatia.iddoc.connector.http.NoResultException
import nl.galtatia.iddoc.connector.http.response.HttpResponse
import nl.galtatia.iddoc.connector.http.response.JsonHttpResponse
import nl.galtatia.mrtd.model.ReadIDSession
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Polls the facial verification endpoints on a background executor and delivers
 * the results to the callbacks on the main thread.
 */
internal object FacialVerifyTokenClient : AbstractSessionFactory() {

    /**
     * Upper bound on requests per flow. With 10, a flow sends at most ten requests; after the
     * tenth empty answer, the poll at count 0 reports a NoResultException without sending
     * anything.
     */
    private const val POLL_RETRY_COUNT = 10
    /**
     * Sleep between an empty answer and the next request. With 10 attempts of 1000 ms, giving up
     * takes about ten seconds of sleeping plus the time of ten requests.
     */
    private const val POLL_RETRY_DELAY_MS = 1000

    /**
     * Runs only the first poll of each flow. Later retries run on whatever thread delivers the
     * call's success handler, not on this pool.
     */
    private val executor: ExecutorService = Executors.newFixedThreadPool(2)
    /**
     * Bound to the main looper. Every callback invocation in this object goes through post on this
     * handler, so listeners run on the UI thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Starts polling for a verify token of the session with the default 10 attempts and 1000 ms
     * delay. It returns at once, and the outcome arrives later on the main thread through
     * onVerifyTokenResult or onVerifyTokenError.
     */
    @Deprecated(message = "")
    fun requestFacialVerifyToken(
        callback: FacialCallback,
        readIdSession: ReadIDSession,
        connectorConfiguration: ConnectorConfiguration
    ) {
        executor.submit {
            pollFacialVerifyToken(
                callback,
                readIdSession,
                POLL_RETRY_COUNT,
                POLL_RETRY_DELAY_MS,
                connectorConfiguration
            )
        }
    }

    /**
     * Works like the deprecated verify token request but against the iproov v2 endpoint, whose
     * replies carry an orchestration state. The outcome reaches onRetrieveIProovVerifyTokenResult
     * or onRetrieveIProovVerifyTokenError.
     */
    fun retrieveIProovVerifyToken(
        callback: RetrieveIProovVerifyTokenCallback,
        readIdSession: ReadIDSession,
        connectorConfiguration: ConnectorConfiguration
    ) {
        executor.submit {
            pollRetrieveIProovVerifyToken(
                callback,
                readIdSession,
                POLL_RETRY_COUNT,
                POLL_RETRY_DELAY_MS,
                connectorConfiguration
            )
        }
    }

    /**
     * Polls for the validation of a token already obtained. The session ID and token value both
     * come from the VerifyToken, so no ReadIDSession is needed. Results go to
     * onVerifyTokenValidationResult or onVerifyTokenValidationError.
     */
    @Deprecated(message = "")
    fun validateFacialVerifyToken(
        callback: FacialCallback,
        verifyToken: VerifyToken,
        connectorConfiguration: ConnectorConfiguration
    ) {
        executor.submit {
            pollFacialValidateToken(
                callback,
                verifyToken,
                POLL_RETRY_COUNT,
                POLL_RETRY_DELAY_MS,
                connectorConfiguration
            )

        }
    }

    /**
     * Validates a raw token string against the session's ID through the iproov v2 validate
     * endpoint. The readIdSession and token are carried through every retry, so each attempt sends
     * the same body.
     */
    fun validateIProovVerifyToken(
        callback: ValidateIProovVerifyTokenCallback,
        readIdSession: ReadIDSession,
        verifyToken: String,
        connectorConfiguration: ConnectorConfiguration
    ) {
        executor.submit {
            pollValidateIProovVerifyToken(
                callback,
                readIdSession,
                verifyToken,
                POLL_RETRY_COUNT,
                POLL_RETRY_DELAY_MS,
                connectorConfiguration
            )
        }
    }

    // MARK: - Private APIs

    /**
     * @param count The number of attempts before giving up (e.g. 10 is default)
     * @param delay The delay between attempts in milliseconds (e.g. 1000 is default)
     */
    @Deprecated(message = "")
    private fun pollFacialVerifyToken(
        callback: FacialCallback,
        readIdSession: ReadIDSession,
        count: Int,
        delay: Int,
        connectorConfiguration: ConnectorConfiguration
    ) {
        // Checked before any request, so count 0 ends the flow. It is reached only after the last
        // allowed attempt came back empty, and it reports NoResultException instead of sending
        // another request.
        if (count == 0) {
            mainHandler.post { notifyVerifyTokenNoResult(callback) }
            return
        }

        // The body is rebuilt on each attempt from the session, in the form {"sessionID": id}.
        val sessionId = readIdSession.getSessionId()
        val requestBody = buildSessionJson(sessionId)

        try {
            // An IOException thrown while creating or executing the request is caught below and
            // posted as the error. Once setCallbacks is reached, failures arrive through
            // errorHandler instead.
            val request = createRequest(
                actionPath = "verifyToken",
                postData = requestBody,
                connectorConfiguration = connectorConfiguration
            )
            val call = request.execute()
            // callOnUiThread = false keeps the success handler off the main thread. This matters
            // because that handler may sleep for the poll delay and then send the next request
            // itself.
            call.setCallbacks(
                successHandler = { response ->
                    onFacialPollResponse(
                        delay,
                        callback,
                        readIdSession,
                        count,
                        connectorConfiguration,
                        response
                    )
                },
                errorHandler = { throwable ->
                    postVerifyTokenError(
                        callback,
                        throwable
                    )
                },
                callOnUiThread = false
            )
        } catch (e: IOException) {
            mainHandler.post { notifyVerifyTokenIOError(callback, e) }
        }
    }

    /**
     * @param count The number of attempts before giving up (e.g. 10 is default)
     * @param delay The delay between attempts in milliseconds (e.g. 1000 is default)
     */
    private fun pollRetrieveIProovVerifyToken(
        callback: RetrieveIProovVerifyTokenCallback,
        readIdSession: ReadIDSession,
        count: Int,
        delay: Int,
        connectorConfiguration: ConnectorConfiguration
    ) {
        // This is the same zero-count end as the deprecated flow, reported through
        // onRetrieveIProovVerifyTokenError with a NoResultException.
        if (count == 0) {
            mainHandler.post { notifyRetrieveIProovNoResult(callback) }
            return
        }

        val sessionId = readIdSession.getSessionId()
        val requestBody = buildSessionJson(sessionId)

        try {
            // Takes the same session body as the deprecated verify token call. The reply holds a
            // state, an optional error object and an iproovResponse object, all parsed in
            // onRetrieveIProovPollResponse.
            val request = createRequest(
                actionPath = "iproov/api/v2/verifyToken",
                postData = requestBody,
                connectorConfiguration = connectorConfiguration
            )
            val call = request.execute()
            call.setCallbacks(
                successHandler = { response ->
                    onRetrieveIProovPollResponse(
                        delay,
                        callback,
                        readIdSession,
                        count,
                        connectorConfiguration,
                        response
                    )
                },
                errorHandler = { throwable ->
                    postRetrieveIProovError(
                        callback,
                        throwable
                    )
                },
                callOnUiThread = false
            )
        } catch (e: IOException) {
            mainHandler.post { notifyRetrieveIProovIOError(callback, e) }
        }
    }

    /**
     * @param count The number of attempts before giving up (e.g. 10 is default)
     * @param delay The delay between attempts in milliseconds (e.g. 1000 is default)
     */
    @Deprecated(message = "")
    private fun pollFacialValidateToken(
        callback: FacialCallback,
        verifyToken: VerifyToken,
        count: Int,
        delay: Int,
        connectorConfiguration: ConnectorConfiguration
    ) {
        // When the attempts run out, the flow reports onVerifyTokenValidationError with a
        // NoResultException rather than a failed validation result.
        if (count == 0) {
            mainHandler.post { notifyValidationNoResult(callback) }
            return
        }

        // Both request fields come from the passed VerifyToken, so validation targets the session
        // that token was built for.
        val sessionId = verifyToken.getSessionId()
        val verifyTokenValue = verifyToken.getVerifyToken()
        val requestBody = buildValidateJson(sessionId, verifyTokenValue)

        try {
            val request = createRequest(
                "validateVerifyToken",
                requestBody,
                connectorConfiguration
            )
            val call = request.execute()
            call.setCallbacks(
                successHandler = { response ->
                    onFacialValidatePollResponse(
                        delay,
                        callback,
                        verifyToken,
                        count,
                        connectorConfiguration,
                        response
                    )
                },
                errorHandler = { throwable ->
                    postValidationError(
                        callback,
                        throwable
                    )
                },
                callOnUiThread = false
            )
        } catch (e: IOException) {
            mainHandler.post { notifyValidationIOError(callback, e) }
        }
    }

    /**
     * @param count The number of attempts before giving up (e.g. 10 is default)
     * @param delay The delay between attempts in milliseconds (e.g. 1000 is default)
     */
    private fun pollValidateIProovVerifyToken(
        callback: ValidateIProovVerifyTokenCallback,
        readIdSession: ReadIDSession,
        verifyToken: String,
        count: Int,
        delay: Int,
        connectorConfiguration: ConnectorConfiguration
    ) {
        // When the attempts run out, the flow reports onValidateIProovVerifyTokenError with a
        // NoResultException.
        if (count == 0) {
            mainHandler.post { notifyValidateIProovNoResult(callback) }
            return
        }

        val sessionId = readIdSession.getSessionId()
        // The caller's token string is sent unchanged on every attempt, together with the session
        // ID.
        val requestBody = buildValidateJson(sessionId, verifyToken)

        try {
            val request = createRequest(
                "iproov/api/v2/validateVerifyToken",
                requestBody,
                connectorConfiguration
            )
            val call = request.execute()
            call.setCallbacks(
                successHandler = { response ->
                    onValidateIProovPollResponse(
                        delay,
                        callback,
                        readIdSession,
                        verifyToken,
                        count,
                        connectorConfiguration,
                        response
                    )
                },
                errorHandler = { throwable ->
                    postValidateIProovError(
                        callback,
                        throwable
                    )
                },
                callOnUiThread = false
            )
        } catch (e: IOException) {
            mainHandler.post { notifyValidateIProovIOError(callback, e) }
        }
    }


    /**
     * Handles one reply of the deprecated verify token poll. A JSON reply with a non-empty
     * verifyToken ends the flow with a VerifyToken result, and a JSON reply without one sleeps and
     * polls again with count - 1. Any non-JSON reply reports an IllegalAccessException. Example:
     * {"verifyToken":"t","riskProfile":"r"} gives a result with attemptsLeft 0, because optInt
     * falls back to 0 for a missing key.
     */
    private fun onFacialPollResponse(
        delay: Int,
        callback: FacialCallback,
        readIdSession: ReadIDSession,
        count: Int,
        connectorConfiguration: ConnectorConfiguration,
        httpResponse: HttpResponse
    ) {
        if (httpResponse is JsonHttpResponse) {
            val json = httpResponse.json

            // A missing key yields the empty fallback, which counts as "not ready yet" rather than
            // as an error.
            val verifyToken = json.optString("verifyToken", "")
            if (verifyToken.isEmpty()) {
                // No result
                // Retry
                try {
                    // This sleep runs on the thread that delivered the response, because enqueue
                    // was asked for callOnUiThread = false; it must never move to the main
                    // thread, which would freeze the UI for the whole delay.
                    Thread.sleep(delay.toLong())
                } catch (ignored: InterruptedException) {
                }
                // Recursing here means each retry keeps the delivering thread busy through the
                // sleep. Only the decreasing count passed down stops the chain.
                pollFacialVerifyToken(
                    callback,
                    readIdSession,
                    count - 1,
                    delay,
                    connectorConfiguration
                )
                // Returning here keeps a retried reply from also being reported as a result.
                return
            }

            // Receive the verifyToken response
            val verifyTokenResponse = json.optString("verifyToken")
            // optString and optInt without a fallback give "" and 0 for missing keys, so a partial
            // reply still produces a result rather than an error.
            val riskProfile = json.optString("riskProfile")
            val attemptsLeft = json.optInt("attemptsLeft")
            mainHandler.post {
                notifyVerifyTokenResult(
                    callback,
                    readIdSession,
                    verifyTokenResponse,
                    riskProfile,
                    attemptsLeft
                )
            }
        } else {
            // Unexpected response type
            mainHandler.post { notifyVerifyTokenUnknown(callback) }
        }
    }

    /**
     * Handles one reply of the iproov retrieve poll and checks its parts in order. A missing state
     * reports an invalid response, ERROR reports the parsed error, and an empty or absent
     * iproovResponse.verifyToken causes a retry. Anything else builds the result. A non-JSON reply
     * reports IllegalStateException("Invalid response").
     */
    private fun onRetrieveIProovPollResponse(
        delay: Int,
        callback: RetrieveIProovVerifyTokenCallback,
        readIdSession: ReadIDSession,
        count: Int,
        connectorConfiguration: ConnectorConfiguration,
        httpResponse: HttpResponse
    ) {
        if (httpResponse is JsonHttpResponse) {
            val json = httpResponse.json

            // Parse the state
            val stateResponse = JsonUtils.readString(json, "state")
            // A null state ends the flow at once; unlike an empty token, it is not retried.
            if (stateResponse == null) {
                // Irregular response
                mainHandler.post { notifyRetrieveIProovInvalidResponse(callback) }
                return
            }

            // The state string must exactly match a constant name, because Enum.valueOf throws
            // IllegalArgumentException otherwise. For example, "ERROR" maps to State.ERROR.
            val state = OrchestrationResult.State.valueOf(stateResponse)

            // Parse the error (if there is any)
            val jsonError = json.optJSONObject("error")
            // The error is parsed before the state test because an ERROR reply needs it. It is
            // null when the object is missing or parseErrorResponse rejects it.
            val error = jsonError?.let { parseErrorResponse(it) }

            // Enum constants are singletons, so this identity comparison behaves like ==.
            if (state === OrchestrationResult.State.ERROR) {
                mainHandler.post { notifyRetrieveIProovResultError(error, callback, state) }
                return
            }

            val jsonIProov = json.optJSONObject("iproovResponse")
            // This is null when there is no iproovResponse object and "" when that object lacks
            // verifyToken. isNullOrEmpty below treats both as not ready.
            val verifyToken = jsonIProov?.optString("verifyToken", "")
            if (verifyToken.isNullOrEmpty()) {
                // No result
                // Retry in a sec
                try {
                    // An interrupt cuts the delay short and is swallowed, so polling continues at
                    // once with the next attempt.
                    Thread.sleep(delay.toLong())
                } catch (ignored: InterruptedException) {
                }
                // Retries start over with a fresh request, so a later ERROR state can still end
                // the flow before the count runs out.
                pollRetrieveIProovVerifyToken(
                    callback,
                    readIdSession,
                    count - 1,
                    delay,
                    connectorConfiguration
                )
                return
            }

            // Receive the verifyToken response
            val resultAttemptsLeft = jsonIProov.optInt("attemptsLeft")
            val resultRiskProfile = jsonIProov.optString("riskProfile")
            // pod is read from the top-level reply, not from iproovResponse; a missing key gives
            // "".
            val resultPod = json.optString("pod")
            val retrieveIProovVerifyTokenResponse = RetrieveIProovVerifyTokenResponse(
                verifyToken,
                resultAttemptsLeft,
                resultRiskProfile,
                resultPod
            )
            mainHandler.post {
                notifyRetrieveIProovResult(
                    callback,
                    state,
                    retrieveIProovVerifyTokenResponse
                )
            }
        } else {
            // Unexpected response type
            mainHandler.post { notifyRetrieveIProovInvalid(callback) }
        }
    }

    /**
     * Handles one reply of the deprecated validate poll. A missing or false checked causes a
     * retry, and checked true builds a VerifyTokenValidation from the top-level fields. A non-JSON
     * reply reports an IllegalAccessException. Example:
     * {"checked":true,"passed":false,"reason":"x"} yields verifyToken "", attemptsLeft 0,
     * frameAvailable false, passed false and reason "x".
     */
    private fun onFacialValidatePollResponse(
        delay: Int,
        callback: FacialCallback,
        verifyToken: VerifyToken,
        count: Int,
        connectorConfiguration: ConnectorConfiguration,
        httpResponse: HttpResponse
    ) {
        if (httpResponse is JsonHttpResponse) {
            val json = httpResponse.json

            // Only checked decides readiness. passed is read only after checked is true, so a
            // finished check that did not pass still ends the flow as a result, not an error.
            val checked = json.optBoolean("checked", false)
            if (!checked) {
                // No result
                // Retry in a sec
                try {
                    Thread.sleep(delay.toLong())
                } catch (ignored: InterruptedException) {
                }
                // The same VerifyToken is passed down, so every retry sends an identical body.
                pollFacialValidateToken(
                    callback,
                    verifyToken,
                    count - 1,
                    delay,
                    connectorConfiguration
                )
                return
            }

            // Receive the validation response
            val verifyTokenResponse = json.optString("verifyToken")
            val attemptsLeft = json.optInt("attemptsLeft")
            val frameAvailable = json.optBoolean("frameAvailable")
            val passed = json.optBoolean("passed")
            val reason = json.optString("reason")
            mainHandler.post {
                notifyValidationResult(
                    callback, verifyTokenResponse,
                    attemptsLeft, frameAvailable, passed, reason
                )
            }
        } else {
            // Unexpected response type
            mainHandler.post { notifyValidationUnknownResponse(callback) }
        }
    }

    /**
     * Mirrors onRetrieveIProovPollResponse in its handling of state and error, then reads
     * readiness and the validation fields from iproovResponse. A missing state reports "Invalid
     * response", and a non-JSON reply reports "Unknown response".
     */
    private fun onValidateIProovPollResponse(
        delay: Int,
        callback: ValidateIProovVerifyTokenCallback,
        readIdSession: ReadIDSession,
        verifyToken: String,
        count: Int, connectorConfiguration: ConnectorConfiguration,
        httpResponse: HttpResponse
    ) {
        if (httpResponse is JsonHttpResponse) {
            val json = httpResponse.json

            // Parse the state
            val stateResponse = JsonUtils.readString(json, "state")
            // As in the retrieve flow, a missing state is not retried; it ends the flow through
            // onValidateIProovVerifyTokenError.
            if (stateResponse == null) {
                // Irregular response
                mainHandler.post { notifyValidateIProovInvalid(callback) }
                return
            }

            val state = OrchestrationResult.State.valueOf(stateResponse)

            // Parse the error (if there is any)
            val jsonError = json.optJSONObject("error")
            val error = jsonError?.let { parseErrorResponse(it) }

            if (state === OrchestrationResult.State.ERROR) {
                mainHandler.post { notifyValidateIProovResultError(error, callback, state) }
                return
            }

            val jsonValidate = json.optJSONObject("iproovResponse")
            // This is null when iproovResponse is absent. With the test below, an absent object
            // and a false checked both lead to a retry.
            val checked = jsonValidate?.optBoolean("checked", false)
            if (checked == null || !checked) {
                // No result
                // Retry
                try {
                    Thread.sleep(delay.toLong())
                } catch (ignored: InterruptedException) {
                }
                pollValidateIProovVerifyToken(
                    callback,
                    readIdSession,
                    verifyToken,
                    count - 1,
                    delay,
                    connectorConfiguration
                )
                return
            }

            // Receive the validation response
            val verifyTokenResponse = jsonValidate.optString("verifyToken")
            val attemptsLeft = jsonValidate.optInt("attemptsLeft")
            val frameAvailable = jsonValidate.optBoolean("frameAvailable")
            val passed = jsonValidate.optBoolean("passed")
            val reason = jsonValidate.optString("reason")
            val validateIProovVerifyTokenResponse =
                ValidateIProovVerifyTokenResponse(
                    verifyTokenResponse, attemptsLeft,
                    frameAvailable, passed, checked, reason
                )
            // Unlike the retrieve flow, a non-ERROR state keeps any parsed error, so one result
            // can carry both a response and an ErrorResponse.
            mainHandler.post {
                notifyValidateIProovResult(
                    callback,
                    state,
                    validateIProovVerifyTokenResponse,
                    error
                )
            }
        } else {
            // Unexpected response type
            mainHandler.post { notifyValidateIProovUnknown(callback) }
        }
    }

    /**
     * Builds the body for both verify token endpoints: {"sessionID": sessionId}. If put throws,
     * the failure is only logged and the object is returned without the key.
     */
    private fun buildSessionJson(sessionId: String): JSONObject {
        val request = JSONObject()
        try {
            request.put("sessionID", sessionId)
        } catch (ignored: JSONException) {
            Log.e("FacialSessionFactory", "Should not happen")
        }
        return request
    }

    /**
     * Builds the body for both validate endpoints. The keys are put in order, so if the second put
     * throws, the body holds sessionID but no verifyToken.
     */
    private fun buildValidateJson(sessionId: String, verifyToken: String): JSONObject {
        val request = JSONObject()
        try {
            request.put("sessionID", sessionId)
            request.put("verifyToken", verifyToken)
        } catch (ignored: JSONException) {
            Log.e("FacialSessionFactory", "Should not happen")
        }
        return request
    }

    // MARK: - Notify

    private fun notifyVerifyTokenNoResult(callback: FacialCallback) {
        callback.onVerifyTokenError(NoResultException("No result while polling verify token"))
    }

    private fun notifyVerifyTokenResult(
        callback: FacialCallback,
        readIdSession: ReadIDSession,
        verifyToken: String, riskProfile: String,
        attemptsLeft: Int
    ) {
        // The session ID comes from the ReadIDSession, not from the reply.
        // validateFacialVerifyToken can later read it back with getSessionId.
        val verifyTokenError = VerifyToken(
            readIdSession.getSessionId(),
            verifyToken, riskProfile,
            attemptsLeft
        )
        callback.onVerifyTokenResult(verifyTokenError)
    }

    private fun notifyVerifyTokenUnknown(callback: FacialCallback) {
        // A non-JSON verify token reply is reported with this exception type, while running out of
        // attempts uses NoResultException.
        callback.onVerifyTokenError(IllegalAccessException("Unknown response"))
    }

    private fun notifyVerifyTokenIOError(callback: FacialCallback, e: IOException) {
        callback.onVerifyTokenError(e)
    }

    private fun notifyRetrieveIProovNoResult(callback: RetrieveIProovVerifyTokenCallback) {
        callback.onRetrieveIProovVerifyTokenError(
            NoResultException("No result while polling verify token")
        )
    }

    /**
     * Used when the JSON reply lacks a state; notifyRetrieveIProovInvalid sends the same message
     * for a non-JSON reply.
     */
    private fun notifyRetrieveIProovInvalidResponse(callback: RetrieveIProovVerifyTokenCallback) {
        callback.onRetrieveIProovVerifyTokenError(IllegalStateException("Invalid response"))
    }

    private fun notifyRetrieveIProovInvalid(callback: RetrieveIProovVerifyTokenCallback) {
        callback.onRetrieveIProovVerifyTokenError(IllegalStateException("Invalid response"))
    }

    private fun notifyRetrieveIProovResult(
        callback: RetrieveIProovVerifyTokenCallback,
        state: OrchestrationResult.State,
        retrieveIProovVerifyTokenResponse: RetrieveIProovVerifyTokenResponse
    ) {
        // The error slot is always null here, even when the reply carried an error object
        // alongside a non-ERROR state.
        val result = IProovResult(
            state,
            retrieveIProovVerifyTokenResponse,
            null
        )
        callback.onRetrieveIProovVerifyTokenResult(result)
    }

    private fun notifyRetrieveIProovResultError(
        error: ErrorResponse?,
        callback: RetrieveIProovVerifyTokenCallback,
        state: OrchestrationResult.State
    ) {
        // An ERROR state with no usable error object cannot be described as a result, so it falls
        // back to an exception.
        if (error != null) {
            val result = IProovResult<RetrieveIProovVerifyTokenResponse>(
                state,
                null,
                error
            )
            callback.onRetrieveIProovVerifyTokenResult(result)
        } else {
            callback.onRetrieveIProovVerifyTokenError(IllegalStateException("Invalid response"))
        }
    }

    private fun notifyRetrieveIProovError(
        callback: RetrieveIProovVerifyTokenCallback,
        throwable: Throwable
    ) {
        callback.onRetrieveIProovVerifyTokenError(throwable)
    }

    private fun notifyRetrieveIProovIOError(
        callback: RetrieveIProovVerifyTokenCallback,
        e: IOException
    ) {
        callback.onRetrieveIProovVerifyTokenError(e)
    }

    private fun notifyValidationNoResult(callback: FacialCallback) {
        callback.onVerifyTokenValidationError(
            NoResultException("No result while polling validate verify token")
        )
    }

    private fun notifyValidationResult(
        callback: FacialCallback, verifyToken: String, attemptsLeft: Int,
        frameAvailable: Boolean, passed: Boolean, reason: String
    ) {
        // Every field passed in was read from the reply's top level, with the fallbacks applied
        // when keys were missing.
        val verifyTokenValidation = VerifyTokenValidation(
            verifyToken,
            attemptsLeft, frameAvailable,
            passed, reason
        )
        callback.onVerifyTokenValidationResult(verifyTokenValidation)
    }

    private fun notifyValidationUnknownResponse(callback: FacialCallback) {
        callback.onVerifyTokenValidationError(IllegalAccessException("Unknown response"))
    }

    private fun notifyValidationIOError(callback: FacialCallback, e: IOException) {
        callback.onVerifyTokenValidationError(e)
    }

    private fun notifyValidateIProovNoResult(callback: ValidateIProovVerifyTokenCallback) {
        callback.onValidateIProovVerifyTokenError(
            NoResultException("No result while polling validate verify token")
        )
    }

    private fun notifyValidateIProovResult(
        callback: ValidateIProovVerifyTokenCallback,
        state: OrchestrationResult.State,
        validateIProovVerifyTokenResponse: ValidateIProovVerifyTokenResponse,
        error: ErrorResponse?
    ) {
        // The state and any error parsed from the reply travel together with the response, so
        // listeners must check the state and the error as well as the fields.
        val result = IProovResult(
            state,
            validateIProovVerifyTokenResponse,
            error
        )
        callback.onValidateIProovVerifyTokenResult(result)
    }

    private fun notifyValidateIProovResultError(
        error: ErrorResponse?,
        callback: ValidateIProovVerifyTokenCallback,
        state: OrchestrationResult.State
    ) {
        // As in the retrieve flow, an ERROR state without a parsable error becomes an
        // IllegalStateException rather than a result.
        if (error != null) {
            val result = IProovResult<ValidateIProovVerifyTokenResponse>(
                state,
                null,
                error
            )
            callback.onValidateIProovVerifyTokenResult(result)
        } else {
            callback.onValidateIProovVerifyTokenError(IllegalStateException("Invalid response"))
        }
    }

    private fun notifyValidateIProovUnknown(callback: ValidateIProovVerifyTokenCallback) {
        // Used for a non-JSON reply; a JSON reply without a state goes to
        // notifyValidateIProovInvalid instead.
        callback.onValidateIProovVerifyTokenError(IllegalStateException("Unknown response"))
    }

    private fun notifyValidateIProovInvalid(callback: ValidateIProovVerifyTokenCallback) {
        callback.onValidateIProovVerifyTokenError(IllegalStateException("Invalid response"))
    }

    private fun notifyValidateIProovError(
        callback: ValidateIProovVerifyTokenCallback,
        throwable: Throwable
    ) {
        callback.onValidateIProovVerifyTokenError(throwable)
    }

    private fun notifyValidateIProovIOError(
        callback: ValidateIProovVerifyTokenCallback,
        e: IOException
    ) {
        callback.onValidateIProovVerifyTokenError(e)
    }

    // MARK: - Post errors

    private fun postVerifyTokenError(callback: FacialCallback, throwable: Throwable) {
        // Error handlers run with callOnUiThread false, so the throwable is re-posted to the main
        // thread before it reaches the callback.
        mainHandler.post { notifyVerifyTokenError(callback, throwable) }
    }

    private fun postRetrieveIProovError(
        callback: RetrieveIProovVerifyTokenCallback,
        throwable: Throwable
    ) {
        mainHandler.post { notifyRetrieveIProovError(callback, throwable) }
    }

    private fun notifyVerifyTokenError(callback: FacialCallback, throwable: Throwable) {
        callback.onVerifyTokenError(throwable)
    }

    private fun postValidationError(callback: FacialCallback, throwable: Throwable) {
        mainHandler.post { notifyValidationError(callback, throwable) }
    }

    private fun notifyValidationError(callback: FacialCallback, throwable: Throwable) {
        callback.onVerifyTokenValidationError(throwable)
    }

    private fun postValidateIProovError(
        callback: ValidateIProovVerifyTokenCallback,
        throwable: Throwable
    ) {
        mainHandler.post { notifyValidateIProovError(callback, throwable) }
    }

    /**
     * Builds an ErrorResponse from {"code":..,"message":..,"errors":[...]}. It returns null when
     * JsonUtils finds no code or no message, and a missing errors array gives an empty list.
     * Example: {"code":400,"message":"Bad","errors":[{"reason":"r"}]} gives ErrorResponse(400,
     * "Bad", [ErrorResponseError("r", "")]).
     */
    private fun parseErrorResponse(jsonError: JSONObject): ErrorResponse? {
        val code = JsonUtils.readInteger(jsonError, "code")
        if (code != null) {
            // A missing message returns null even when the code was present, so the caller sees
            // the same null as for a missing code. In an ERROR reply this leads to
            // IllegalStateException.
            val message = JsonUtils.readString(jsonError, "message") ?: return null

            val jsonErrors = jsonError.optJSONArray("errors")
            // The sequence is consumed at once by toList, so all elements are read here, in array
            // order.
            val errors = jsonErrors?.let {
                sequence {
                    for (i in 0 until it.length()) {
                        // getJSONObject throws JSONException when an element is not an object,
                        // which ends the parse. A missing reason or message inside an element
                        // falls back to "".
                        val jsonErrorsError = it.getJSONObject(i)
                        val reason =
                            jsonErrorsError.optString("reason", "")
                        val errorMessage =
                            jsonErrorsError.optString("message", "")
                        yield(ErrorResponseError(reason, errorMessage))
                    }
                }.toList()
            } ?: emptyList()

            return ErrorResponse(code, message, errors)
        }
        return null
    }

}
