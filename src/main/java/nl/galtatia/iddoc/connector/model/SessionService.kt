/*
 * Fetches per-session metadata from a remote service (a device's NFC location and ICAO or EDL
 * document information) and sends analytics log events. Each fetch first consults a cache map
 * stored in the session's internal state under its own key, then refuses to go to the network for
 * a session that is no longer uncommitted. Otherwise it builds a request body, encrypted when a
 * transport certificate was supplied, adds the bearer header and executes asynchronously. The
 * response handlers record timing and timeout flags on the session's API metadata, cache the
 * result keyed by the request object, and finally invoke the caller's success or error handler.
 */
package nl.galtatia.iddoc.connector.model

import android.util.Log

import java.io.IOException
import java.io.Serializable
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.SocketTimeoutException
import java.net.URL
import java.security.cert.Certificate

import nl.galtatia.iddoc.connector.api.Committable
import nl.galtatia.iddoc.connector.api.ConnectorConfiguration
import nl.galtatia.iddoc.connector.dto.DeviceNfcLocationRequest
import nl.galtatia.iddoc.connector.dto.EdlDocumentInfoRequest
import nl.galtatia.iddoc.connector.dto.IcaoDocumentInfoRequest
import nl.galtatia.iddoc.connector.http.HttpException
import nl.galtatia.iddoc.connector.http.HttpRequest
import nl.galtatia.iddoc.connector.http.request.LogMessageBody
import nl.galtatia.iddoc.connector.http.request.MimeRequestPart
import nl.galtatia.iddoc.connector.http.request.ObjectBody
import nl.galtatia.iddoc.connector.http.response.ByteArrayResponse
import nl.galtatia.iddoc.connector.http.response.HttpResponse
import nl.galtatia.iddoc.connector.http.response.TextHttpResponse
import nl.galtatia.logging.data.LogMessage
import nl.galtatia.mrtd.model.API
import nl.galtatia.mrtd.model.ReadIDSession
import nl.galtatia.mrtd.model.ReadIDSessionInternalStateProxy
import nl.galtatia.mrtd.model.api.APICall
import nl.galtatia.mrtd.model.api.Metadata
import nl.galtatia.mrtd.util.ErrorHandler
import nl.galtatia.mrtd.util.SuccessHandler

/**
 * Subclasses can override createRequest to change how requests are built. A null
 * transportCertificate means request bodies are sent as plain ObjectBody parts.
 */
open class SessionService
internal constructor(
    private val configuration: ConnectorConfiguration,
    private val transportCertificate: Certificate? = null
) {

    // Fire-and-forget: the execute result is never observed and every exception is logged and
    // swallowed, so the caller gets no signal of delivery or failure.
    fun sendAnalyticsLog(jwtToken: String, logMessage: LogMessage) {
        try {
            val httpRequest = createRequest(
                "analytics/events",
                LogMessageBody(logMessage),
                "application/json"
            )
            // The JWT is wrapped by HttpRequest.createBearerValue into the session authorization
            // header, the same way as on every metadata call below.
            httpRequest.addHeader(
                "X-Galtatia-Session-Authorization",
                httpRequest.createBearerValue(jwtToken)
            )
            httpRequest.execute()
        } catch (e: Exception) {
            Log.e("SessionService", "Unable to post analytics log message", e)
        }
    }

    // Uses containsCacheEntry rather than a null check because a stored null is meaningful: it
    // records an earlier 404, which is answered as success(null) without a new request.
    fun fetchDeviceLocation(
        readIDSession: ClientServerReadIDSession,
        jwtToken: String,
        deviceNFCLocationRequest: DeviceNfcLocationRequest,
        successCallback: SuccessHandler<Int?>,
        errorCallback: ErrorHandler
    ) {
        if (containsCacheEntry(readIDSession, PARAMETER_LOCATION_FETCHED_CACHE,
                deviceNFCLocationRequest)
        ) {
            successCallback.onSuccess(getCachedValue(readIDSession,
                PARAMETER_LOCATION_FETCHED_CACHE, deviceNFCLocationRequest))
            return
        }

        // The cache is checked before the commit state, so results fetched earlier are still
        // served after the session is committed; only new network fetches are refused.
        if (isCommitted(readIDSession)) {
            errorCallback.onError(IllegalStateException("Unable to get metadata for committed session"))
            return
        }

        try {
            // The unencrypted DTO is kept separately because it, not the encrypted part, is the
            // cache key used once the response arrives.
            var nfcLocationRequestPart: MimeRequestPart = ObjectBody(deviceNFCLocationRequest)
            if (transportCertificate != null) {
                nfcLocationRequestPart = MimeRequestCryptoUtil.encrypt(
                    nfcLocationRequestPart, transportCertificate)
            }

            postDeviceNfcLocation(nfcLocationRequestPart, jwtToken, readIDSession,
                successCallback, errorCallback, deviceNFCLocationRequest)
        } catch (ex: Exception) {
            // Exceptions thrown while building or encrypting the request, or while starting it,
            // reach the error handler instead of the caller.
            errorCallback.onError(ex)
        }
    }

    fun fetchIcaoDocument(
        icaoReadIDSession: ClientServerReadIDSession,
        jwtToken: String,
        documentRequest: IcaoDocumentInfoRequest,
        successCallback: SuccessHandler<ByteArray>,
        errorCallback: ErrorHandler
    ) {
        // Byte-array results are only cached when a response body was received, so null here is
        // treated as a cache miss.
        val cachedBytes: ByteArray? = getCachedValue(
            icaoReadIDSession, PARAMETER_ICAO_DOCUMENT_CACHE, documentRequest)
        if (cachedBytes != null) {
            successCallback.onSuccess(cachedBytes)
            return
        }

        if (isCommitted(icaoReadIDSession)) {
            errorCallback.onError(IllegalStateException("Unable to get metadata for committed session"))
            return
        }

        try {
            var mimeRequestPart: MimeRequestPart = ObjectBody(documentRequest)
            val certificate = transportCertificate
            if (certificate != null) {
                mimeRequestPart = MimeRequestCryptoUtil.encrypt(mimeRequestPart, certificate)
            }
            val request = createRequest("metadata/document/icao/information", mimeRequestPart,
                "application/octet-stream")

            // Only the ICAO and EDL document requests set custom timeouts; the device location
            // request does not.
            request.setCustomTimeout(500, 1500)
            request.addHeader(
                "X-Galtatia-Session-Authorization",
                request.createBearerValue(jwtToken)
            )

            // Taken just before execute so the response handler can store the elapsed wall-clock
            // time as the call duration.
            val startTime = System.currentTimeMillis()
            // The first lambda handles a completed response and the second handles any failure,
            // including timeouts and HTTP errors.
            request.execute().andThen(
                { httpResponse: HttpResponse ->
                    onIcaoDocumentResponse(
                        icaoReadIDSession,
                        startTime,
                        documentRequest,
                        successCallback,
                        errorCallback,
                        httpResponse
                    )
                },
                { exception: Throwable ->
                    onIcaoDocumentError(
                        icaoReadIDSession,
                        errorCallback,
                        exception
                    )
                })
        } catch (e: Exception) {
            errorCallback.onError(e)
        }
    }

    // Mirrors fetchIcaoDocument but caches under its own key, while sharing the same document-info
    // APICall, so an EDL fetch overwrites timing recorded by an ICAO fetch and vice versa.
    fun fetchEdlDocument(
        edlReadIDSession: ClientServerReadIDSession,
        jwtToken: String,
        documentRequest: EdlDocumentInfoRequest,
        successCallback: SuccessHandler<ByteArray>,
        errorCallback: ErrorHandler
    ) {
        val cachedBytes: ByteArray? = getCachedValue(
            edlReadIDSession, PARAMETER_EDL_DOCUMENT_CACHE, documentRequest)
        if (cachedBytes != null) {
            successCallback.onSuccess(cachedBytes)
            return
        }

        if (isCommitted(edlReadIDSession)) {
            errorCallback.onError(IllegalStateException("Unable to get metadata for committed session"))
            return
        }

        try {
            var mimeRequestPart: MimeRequestPart = ObjectBody(documentRequest)
            // The let block reassigns the captured local var, replacing the plain body with its
            // encrypted form.
            transportCertificate?.let { cert ->
                mimeRequestPart = MimeRequestCryptoUtil.encrypt(mimeRequestPart, cert)
            }
            val request: HttpRequest = createRequest("metadata/document/edl/information", mimeRequestPart,
                "application/octet-stream")

            request.setCustomTimeout(500, 1500)
            request.addHeader(
                "X-Galtatia-Session-Authorization",
                request.createBearerValue(jwtToken)
            )

            val startTime = System.currentTimeMillis()
            request.execute().andThen(
                { httpResponse: HttpResponse ->
                    onEdlDocumentResponse(
                        edlReadIDSession,
                        startTime,
                        documentRequest,
                        successCallback,
                        errorCallback,
                        httpResponse
                    )
                }
            ) { exception: Throwable ->
                onEdlDocumentError(
                    edlReadIDSession,
                    errorCallback,
                    exception
                )
            }
        } catch (e: Exception) {
            errorCallback.onError(e)
        }
    }

    // Expects a text/plain response carrying an integer; both the possibly encrypted body and the
    // raw request are passed so the handlers can cache by the raw request.
    @Throws(IOException::class)
    private fun postDeviceNfcLocation(
        deviceNFCLocationRequestPart: MimeRequestPart,
        jwtToken: String,
        readIDSession: ClientServerReadIDSession,
        successCallback: SuccessHandler<Int?>,
        errorCallback: ErrorHandler,
        deviceNFCLocationRequest: DeviceNfcLocationRequest
    ) {
        val request: HttpRequest = createRequest("metadata/device/nfclocation",
            deviceNFCLocationRequestPart, "text/plain")
        request.addHeader(
            "X-Galtatia-Session-Authorization",
            request.createBearerValue(jwtToken)
        )

        val startTime = System.currentTimeMillis()
        request.execute().andThen(
            { text: HttpResponse ->
                onDeviceLocationResponse(
                    readIDSession,
                    startTime,
                    deviceNFCLocationRequest,
                    successCallback,
                    errorCallback,
                    text
                )
            }
        ) { exception: Throwable ->
            onDeviceLocationError(
                readIDSession, deviceNFCLocationRequest,
                successCallback, errorCallback, exception
            )
        }
    }

    // Resolves path against the configured base URL using java.net.URL resolution: a base ending
    // in "/api/" yields ".../api/analytics/events", while a base ending in "/api" drops the "api"
    // segment. If resolution throws, the error is only logged and the request goes to the base URL
    // itself.
    @Throws(IOException::class)
    protected open fun createRequest(
        path: String,
        postData: MimeRequestPart?,
        responseContentType: String
    ): HttpRequest {
        val baseUrl = configuration.baseURL
        var url = baseUrl
        try {
            url = URL(baseUrl, path)
        } catch (e: MalformedURLException) {
            Log.e(
                "SessionService",
                "We should not be able to reach this point with a bad base URL",
                e
            )
        }
        return HttpRequest(url, configuration, postData, arrayOf(responseContentType))
    }

    // Returns null both for a missing entry and for an entry stored as null; callers that must
    // tell these apart use containsCacheEntry.
    private fun <K, V> getCachedValue(readIDSession: ReadIDSession, cacheKey: String, cacheSubkey: K): V? {
        val cacheMap = getCacheMap<K, V?>(readIDSession, cacheKey)
        return cacheMap[cacheSubkey]
    }

    private fun <K, V> putCachedValue(readIDSession: ReadIDSession, cacheKey: String, cacheSubkey: K, cachedValue: V) {
        val cacheMap = getCacheMap<K, V>(readIDSession, cacheKey)
        cacheMap[cacheSubkey] = cachedValue
    }

    // Returns the HashMap already stored under cacheKey; when none is stored, or the stored value
    // is not a HashMap, a new empty map is created and stored in its place. Lookups rely on
    // HashMap equality, so request DTOs serve as keys through their equals and hashCode.
    private fun <K, V> getCacheMap(readIDSession: ReadIDSession, cacheKey: String): HashMap<K, V> {
        val cacheMap: Serializable? = ReadIDSessionInternalStateProxy.getInternalState(readIDSession, cacheKey)
        if (cacheMap is HashMap<*, *>) {
            return cacheMap as HashMap<K, V>
        } else {
            val newCacheMap: HashMap<K, V> = HashMap<K, V>()
            ReadIDSessionInternalStateProxy.setInternalState(readIDSession, cacheKey, newCacheMap)
            return newCacheMap
        }
    }

    // True even when the stored value is null, which is how a remembered 404 location is detected.
    private fun <K> containsCacheEntry(readIDSession: ReadIDSession, cacheKey: String, cacheSubkey: K): Boolean {
        val cacheMap = getCacheMap<K, Any?>(readIDSession, cacheKey)
        return cacheMap.containsKey(cacheSubkey)
    }

    // Any status other than UNCOMMITTED counts as committed, so fetches are refused in every other
    // commit state, not just the final one.
    private fun isCommitted(readIDSession: ClientServerReadIDSession): Boolean {
        return readIDSession.commitStatus != Committable.CommitStatus.UNCOMMITTED
    }

    // ICAO and EDL fetches both record into this one APICall; it is created lazily, as are the
    // Metadata and API objects above it.
    private fun getDocumentInfoCall(readIDSession: ClientServerReadIDSession): APICall {
        val metadata = getSessionMetadata(readIDSession)
        if (metadata.getDocumentInfo == null) {
            metadata.getDocumentInfo = APICall()
        }

        return metadata.getDocumentInfo
    }

    private fun getDeviceInfoCall(readIDSession: ClientServerReadIDSession): APICall {
        val metadata = getSessionMetadata(readIDSession)
        if (metadata.getDeviceInfo == null) {
            metadata.getDeviceInfo = APICall()
        }

        return metadata.getDeviceInfo
    }

    private fun getSessionMetadata(readIDSession: ClientServerReadIDSession): Metadata {
        val api = getSessionApi(readIDSession)
        if (api.getMetadata() == null) {
            api.setMetadata(Metadata())
        }

        return api.getMetadata()
    }

    // Bottom of the lazy chain: creates and attaches an API object on first use so the metadata
    // accessors never see null.
    private fun getSessionApi(readIDSession: ClientServerReadIDSession): API {
        if (readIDSession.getApi() == null) {
            readIDSession.setApi(API())
        }

        return readIDSession.getApi()
    }

    private fun onDeviceLocationResponse(
        readIDSession: ClientServerReadIDSession,
        startTime: Long,
        deviceNFCLocationRequest: DeviceNfcLocationRequest,
        successCallback: SuccessHandler<Int?>,
        errorCallback: ErrorHandler,
        httpResponse: HttpResponse
    ) {
        // Duration is written only on this response path; the error handlers set at most the
        // timeout flag, leaving any earlier duration in place.
        val apiCall = getDeviceInfoCall(readIDSession)
        apiCall.duration = System.currentTimeMillis() - startTime
        apiCall.timeout = false

        if (httpResponse is TextHttpResponse) {
            val text = httpResponse.text
            try {
                // A body of "42" is cached and delivered as 42; non-numeric or empty text throws
                // NumberFormatException, nothing is cached and an error is reported.
                val iso3166: Int = Integer.parseInt(text)
                putCachedValue(
                    readIDSession,
                    PARAMETER_LOCATION_FETCHED_CACHE,
                    deviceNFCLocationRequest,
                    iso3166
                )
                successCallback.onSuccess(iso3166)
            } catch (e: NumberFormatException) {
                errorCallback.onError(IllegalStateException("Unexpected response: expected integer text"))
            }
        } else {
            errorCallback.onError(IllegalStateException("Unexpected response: expected text"))
        }
    }

    private fun onDeviceLocationError(
        readIDSession: ClientServerReadIDSession,
        deviceNFCLocationRequest: DeviceNfcLocationRequest,
        successCallback: SuccessHandler<Int?>,
        errorCallback: ErrorHandler,
        throwable: Throwable
    ) {
        // Only a SocketTimeoutException marks the call as timed out; a successful later response
        // resets the flag to false.
        if (throwable is SocketTimeoutException) {
            getDeviceInfoCall(readIDSession).timeout = true
        }

        // Failures that are not HttpException map to 0, so only a real HTTP 404 takes the
        // cached-null path.
        val responseCode = if ((throwable is HttpException)) throwable.getResponseCode() else 0
        if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
            // Caching null makes later requests for the same DTO return success(null) immediately,
            // without asking the server again.
            putCachedValue(
                readIDSession,
                PARAMETER_LOCATION_FETCHED_CACHE,
                deviceNFCLocationRequest,
                null
            )
            successCallback.onSuccess(null)
        } else {
            // Every other failure, including timeouts and non-404 HTTP errors, goes to the error
            // handler uncached, so a later call retries.
            errorCallback.onError(throwable)
        }
    }

    private fun onIcaoDocumentResponse(
        readIDSession: ClientServerReadIDSession,
        startTime: Long,
        icaoDocumentRequest: IcaoDocumentInfoRequest,
        successCallback: SuccessHandler<ByteArray>,
        errorCallback: ErrorHandler,
        httpResponse: HttpResponse
    ) {
        val apiCall = getDocumentInfoCall(readIDSession)
        apiCall.duration = System.currentTimeMillis() - startTime
        apiCall.timeout = false

        // The duration is recorded even when the body has the wrong type; in that case nothing is
        // cached and an error is reported.
        if (httpResponse is ByteArrayResponse) {
            val encodedBytes = httpResponse.body

            putCachedValue(
                readIDSession,
                PARAMETER_ICAO_DOCUMENT_CACHE,
                icaoDocumentRequest,
                encodedBytes
            )

            successCallback.onSuccess(encodedBytes)
        } else {
            errorCallback.onError(IllegalStateException("Response is not a byte array"))
        }
    }

    // Failures are never cached for ICAO documents, so each later fetch for the same request tries
    // the network again.
    private fun onIcaoDocumentError(
        readIDSession: ClientServerReadIDSession,
        errorCallback: ErrorHandler,
        throwable: Throwable
    ) {
        if (throwable is SocketTimeoutException) {
            getDocumentInfoCall(readIDSession).timeout = true
        }

        errorCallback.onError(throwable)
    }

    private fun onEdlDocumentResponse(
        readIDSession: ClientServerReadIDSession,
        startTime: Long,
        edlDocumentRequest: EdlDocumentInfoRequest,
        successCallback: SuccessHandler<ByteArray>,
        errorCallback: ErrorHandler,
        httpResponse: HttpResponse
    ) {
        val apiCall = getDocumentInfoCall(readIDSession)
        apiCall.duration = System.currentTimeMillis() - startTime
        apiCall.timeout = false

        // Same rule as the ICAO handler: only a byte-array response is cached and delivered, under
        // the EDL cache key.
        if (httpResponse is ByteArrayResponse) {
            val encodedBytes = httpResponse.body

            putCachedValue(
                readIDSession,
                PARAMETER_EDL_DOCUMENT_CACHE,
                edlDocumentRequest,
                encodedBytes
            )

            successCallback.onSuccess(encodedBytes)
        } else {
            errorCallback.onError(IllegalStateException("Response is not a byte array"))
        }
    }

    // Records the timeout on the shared document-info call, the same object the ICAO error handler
    // updates.
    private fun onEdlDocumentError(
        readIDSession: ClientServerReadIDSession,
        errorCallback: ErrorHandler,
        throwable: Throwable
    ) {
        if (throwable is SocketTimeoutException) {
            getDocumentInfoCall(readIDSession).timeout = true
        }

        errorCallback.onError(throwable)
    }

    // These strings are the keys under which each cache map is kept in the session's internal
    // state, so each cache needs a distinct value.
    companion object {
        private const val PARAMETER_LOCATION_FETCHED_CACHE = "DeviceLocationCache"
        private const val PARAMETER_ICAO_DOCUMENT_CACHE = "ICAODocumentCache"
        private const val PARAMETER_EDL_DOCUMENT_CACHE = "EDLDocumentCache"

    }
}
