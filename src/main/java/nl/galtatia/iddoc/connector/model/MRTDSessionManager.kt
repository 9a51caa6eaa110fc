/*
 * Builds a ReadIDSession through two chained server calls. newSession fetches the client
 * configuration, and its success handler then fetches one challenge. That handler checks the
 * configuration's certificate against the pinned keys before creating a ClientServerReadIDSession.
 * Each step starts the next one only on success, so the order is fixed: config, then challenge,
 * then pin check. Every failure goes to the caller's ErrorHandler, whether it is thrown by
 * execute(), reported to an error callback or found in a response. Results and errors alike are
 * posted to the main thread through handler.
 */
package nl.galtatia.iddoc.connector.model

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.io.IOException
import java.net.MalformedURLException
import java.net.URL
import java.text.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import nl.galtatia.iddoc.connector.api.CompletionHandler
import nl.galtatia.iddoc.connector.api.ConnectorConfiguration
import nl.galtatia.iddoc.connector.http.HttpRequest
import nl.galtatia.iddoc.connector.http.response.JsonHttpResponse
import nl.galtatia.mrtd.model.ReadIDSession
import nl.galtatia.mrtd.util.ErrorHandler

/**
 * Class for managing [ReadIDSession]s.
 */
internal class MRTDSessionManager(private val connectorConfiguration: ConnectorConfiguration) {
    /**
     * Main-thread handler shared by notifyCompletionHandler and notifyErrorHandler.
     */
    private val handler = Handler(Looper.getMainLooper())

    private fun createHttpRequest(requestName: String): HttpRequest {
        var url = connectorConfiguration.baseURL
        try {
            // Resolves requestName against the base URL by URL's relative rules: a base path
            // ending in a slash gets the name appended, otherwise its last segment is replaced. If
            // resolution fails, the request goes to the bare base URL.
            url = URL(url, requestName)
        } catch (e: MalformedURLException) {
            //
            // This should not happen - we cannot create the URL if the setting base URL is invalid,
            // and thus we shouldn't have been able to get this far
            //
            Log.e(TAG, "We should not be able to reach this point with a bad base URL", e)
        }
        return HttpRequest(url, connectorConfiguration)
    }

    /*
	 * Calculates the offset between the device time and the server time. The server provides
	 * its current time via response header X-Galtatia-Date.
	 */
    private fun getServerTimeOffset(headers: Map<String, List<String>>): Long {
        // Returns device time minus server time in milliseconds, so a positive value means the
        // device clock is ahead. For example, a header of 12:00:00 UTC read at device time
        // 12:00:05 UTC gives 5000. A missing header, an empty header or an unparseable value gives
        // 0, so the clocks are treated as equal.
        if (headers.containsKey("X-Galtatia-Date")) {
            val dateArray = headers["X-Galtatia-Date"]
            if (dateArray != null && dateArray.isNotEmpty()) {
                val date = dateArray[0]
                val serverTime: Calendar
                serverTime = Calendar.getInstance()
                val format: DateFormat =
                    SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ROOT)
                format.timeZone = TimeZone.getTimeZone("UTC")
                try {
                    serverTime.time = requireNotNull(format.parse(date))
                    return System.currentTimeMillis() - serverTime.timeInMillis
                } catch (e: ParseException) {
                    Log.w(TAG, "Could not parse X-Galtatia-Date: $date")
                }
            } else {
                Log.w(TAG, "Response header X-Galtatia-Date is null or empty!")
            }
        } else {
            Log.w(TAG, "Response header does not contain X-Galtatia-Date!")
        }
        return 0
    }

    private fun notifyCompletionHandler(
        completionHandler: CompletionHandler,
        readIDSession: ReadIDSession
    ) {
        // Posting keeps the completion callback on the main thread, whichever thread produced the
        // session.
        handler.post { completionHandler.requestSucceeded(readIDSession) }
    }

    private fun notifyErrorHandler(errorHandler: ErrorHandler, throwable: Throwable) {
        handler.post { errorHandler.onError(throwable) }
    }

    private fun requestChallenge(
        context: Context,
        completionHandler: CompletionHandler,
        errorHandler: ErrorHandler,
        clientConfiguration: ClientConfiguration
    ) {
        Log.d(TAG, "Requesting challenge...")
        try {
            createHttpRequest(GET_CHALLENGES_REST_PATH)
                .execute()
                .andThen({ response ->
                    Log.d(TAG, "Got challenge response")
                    if (response is JsonHttpResponse) {
                        val timeOffset = getServerTimeOffset(response.headers)
                        val challenge: ActiveAuthChallenges? =
                            ActiveAuthChallenges.parse(response.json, timeOffset)
                        // A null result or an empty challenge list is reported the same way as a
                        // non-JSON response.
                        if (challenge == null || challenge.challenges.isEmpty()) {
                            notifyErrorHandler(
                                errorHandler,
                                IllegalArgumentException(
                                    "Challenge response is not a valid JSON response!"
                                )
                            )
                        } else {
                            // Verify the server certificate against the pinned keys
                            validatePinWithCertificate(
                                challenge,
                                clientConfiguration,
                                errorHandler,
                                context,
                                completionHandler
                            )
                        }
                    } else {
                        notifyErrorHandler(
                            errorHandler,
                            IllegalArgumentException(
                                "Challenge response is not a valid JSON response!"
                            )
                        )
                    }
                }, { throwable ->
                    Log.e(TAG, "requestChallenge error: ${throwable.message}", throwable)
                    // Errors reported by the request itself are passed on unchanged.
                    notifyErrorHandler(errorHandler, throwable)
                })
        } catch (e: IOException) {
            // Covers a failure thrown by execute() itself, as opposed to one reported to the error
            // callback above.
            Log.e(TAG, "requestChallenge error: ${e.message}", e)
            notifyErrorHandler(errorHandler, e)
        }
    }

    private fun requestConfig(
        context: Context,
        completionHandler: CompletionHandler,
        errorHandler: ErrorHandler
    ) {
        Log.d(TAG, "Requesting config...")
        try {
            createHttpRequest(GET_CONFIG_REST_PATH)
                .execute()
                .andThen({ response ->
                    Log.d(TAG, "Got config response")
                    if (response is JsonHttpResponse) {
                        try {
                            // An IllegalArgumentException from parsing goes to the error handler
                            // rather than escaping the callback. Only a parsed configuration leads
                            // on to the challenge request.
                            val configuration: ClientConfiguration =
                                ClientConfiguration.parse(response.json)
                            Log.d(TAG, "Parsed config")
                            requestChallenge(
                                context,
                                completionHandler,
                                errorHandler,
                                configuration
                            )
                        } catch (exception: IllegalArgumentException) {
                            notifyErrorHandler(errorHandler, exception)
                        }
                    } else {
                        notifyErrorHandler(
                            errorHandler,
                            IllegalArgumentException("Config response is not a valid JSON response!")
                        )
                    }
                }, { throwable ->
                    Log.e(TAG, "requestConfig error: ${throwable.message}", throwable)
                    notifyErrorHandler(errorHandler, throwable)
                })
        } catch (e: IOException) {
            Log.e(TAG, "requestConfig error: ${e.message}", e)
            notifyErrorHandler(errorHandler, e)
        }
    }

    private fun validatePinWithCertificate(
        activeAuthenticationChallenges: ActiveAuthChallenges,
        clientConfiguration: ClientConfiguration,
        errorHandler: ErrorHandler,
        context: Context,
        completionHandler: CompletionHandler
    ) {
        // Only the first challenge is used, which matches the request for one. The list is
        // non-empty here because requestChallenge checks it, and the cast throws
        // ClassCastException if the parsed challenge has another type.
        val challenge = activeAuthenticationChallenges.challenges[0] as ActiveAuthChallengeImpl
        Log.d(TAG, "Parsed challenge")
        val serverCertificate = clientConfiguration.certificate
        val serverPins = connectorConfiguration.applicationLevelTransportPins
        // When pins are configured, a missing certificate is rejected at once rather than passed
        // to the pin match.
        if (serverPins.isNotEmpty() && serverCertificate == null) {
            notifyErrorHandler(
                errorHandler,
                UntrustedServerException(
                    "Not creating ReadIDSession, server did not send certificate in client " +
                            "configuration"
                )
            )
            return
        }
        val validCertificate = MimeRequestCryptoUtil.matchesPinnedKey(serverCertificate, serverPins)
        if (!validCertificate) {
            notifyErrorHandler(
                errorHandler,
                UntrustedServerException(
                    "Not creating ReadIDSession, no valid pin for server certificate found"
                )
            )
        } else {
            // Only a certificate that matches a pin yields a session, which carries the challenge
            // and its jwtToken.
            notifyCompletionHandler(
                completionHandler,
                ClientServerReadIDSession(
                    context,
                    connectorConfiguration,
                    challenge,
                    clientConfiguration,
                    challenge.jwtToken
                )
            )
        }
    }

    /**
     * Starts a new [ReadIDSession].
     *
     * @param context [Context] needed for starting services
     * @param completionHandler Called when the session has been created
     * @param errorHandler Called when an error occurs
     */
    fun newSession(
        context: Context,
        completionHandler: CompletionHandler,
        errorHandler: ErrorHandler
    ) {
        // Only the application context travels down the request chain and into the session, so the
        // caller's context is not held.
        val appContext = context.applicationContext
        requestConfig(appContext, completionHandler, errorHandler)
    }

    companion object {
        /**
         * Asks for exactly one challenge; validatePinWithCertificate uses only the first.
         */
        private const val GET_CHALLENGES_REST_PATH = "getChallenges(number=1)"
        private const val GET_CONFIG_REST_PATH = "getConfig()"
        private const val TAG = "MRTDSessionManager"
    }
}
