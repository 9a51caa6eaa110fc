/*
 * Builds, commits and queries an identity-document reading session against a remote connector
 * service. The public constructor seeds the session from a new NFC session, a per-install instance
 * id, the app package name and the device's Android id. commit packs the session JSON and any
 * captured VIZ and MRZ images into one multipart batch, posts it, and turns the first response
 * part into a new session object through readContent. commitStatus moves from UNCOMMITTED to
 * SENDING to COMMITTED, or back to UNCOMMITTED on failure, and commit may only start from
 * UNCOMMITTED. Analytics and document-info calls go through a lazily created SessionService and
 * need a non-null JWT, while facial and third-party verification calls are handed to helper
 * clients.
 */
package nl.galtatia.iddoc.connector.model

import android.content.Context
import android.provider.Settings
import android.util.Log
import com.google.gson.Gson
import java.io.IOException
import java.io.OutputStream
import java.io.OutputStreamWriter
import java.net.MalformedURLException
import java.net.URL
import java.util.UUID
import nl.galtatia.iddoc.connector.api.ActiveAuthenticationChallenge
import nl.galtatia.iddoc.connector.api.AnalyticsSender
import nl.galtatia.iddoc.connector.api.Committable
import nl.galtatia.iddoc.connector.api.CompletionHandler
import nl.galtatia.iddoc.connector.api.ConnectorConfiguration
import nl.galtatia.iddoc.connector.api.FacialCallback
import nl.galtatia.iddoc.connector.api.MetadataRetriever
import nl.galtatia.iddoc.connector.api.VerifyOnfidoCallback
import nl.galtatia.iddoc.connector.api.orchestration.RetrieveIProovVerifyTokenCallback
import nl.galtatia.iddoc.connector.api.orchestration.ValidateIProovVerifyTokenCallback
import nl.galtatia.iddoc.connector.api.orchestration.VerifyVeriffCallback
import nl.galtatia.iddoc.connector.data.VerifyToken
import nl.galtatia.iddoc.connector.dto.DeviceNfcLocationRequest
import nl.galtatia.iddoc.connector.dto.EdlDocumentInfoRequest
import nl.galtatia.iddoc.connector.dto.IcaoDocumentInfoRequest
import nl.galtatia.iddoc.connector.http.HttpException
import nl.galtatia.iddoc.connector.http.HttpRequest
import nl.galtatia.iddoc.connector.http.request.HttpRequestPart
import nl.galtatia.iddoc.connector.http.request.MimeRequestPart
import nl.galtatia.iddoc.connector.http.request.MultipartBody
import nl.galtatia.iddoc.connector.http.request.StreamBody
import nl.galtatia.iddoc.connector.http.response.HttpResponse
import nl.galtatia.iddoc.connector.http.response.JsonHttpResponse
import nl.galtatia.iddoc.connector.http.response.MultipartResponse
import nl.galtatia.iddoc.connector.http.response.WrappedHttpResponse
import nl.galtatia.logging.data.LogMessage
import nl.galtatia.logging.data.VIZCapture
import nl.galtatia.mrtd.model.NFCSession
import nl.galtatia.mrtd.model.OCRSession
import nl.galtatia.mrtd.model.ReadIDSession
import nl.galtatia.mrtd.model.SessionType
import nl.galtatia.mrtd.util.ErrorHandler
import nl.galtatia.mrtd.util.SuccessHandler
import org.json.JSONException
import org.json.JSONObject

/**
 * [ReadIDSession] implementation using an external service for processing the MRTD data as
 * well as performing Active Authentication.
 *
 *
 * This class maintains a link to a remote Client Service API. It uses
 * this link to commit the session information and to perform additional operations
 * on the session state.
 */
class ClientServerReadIDSession : ReadIDSession, Committable, AnalyticsSender, MetadataRetriever {
    companion object {
        private const val TAG = "ClientServerSession"
        /**
         * The backslash keeps the dollar sign literal instead of starting a Kotlin string
         * template; createHttpRequest resolves this segment against the connector base URL.
         */
        private const val ODATA_BATCH_PATH = "\$batch"
        private const val NEW_SESSION_ACTION_PATH = "newSession"
        /**
         * Each of these paths holds the %sessionId% placeholder, which createMultipartMimeRequest
         * replaces with this session's id before using the path in a batch part.
         */
        const val VIZ_FRONT_PATH = "Sessions('%sessionId%')/vizSession/frontImage/image"
        const val VIZ_BACK_PATH = "Sessions('%sessionId%')/vizSession/backImage/image"
        const val VIZ_IMAGES_FRONT_PATH = "Sessions('%sessionId%')/vizImages/vizFront/image/image"
        const val VIZ_IMAGES_BACK_PATH = "Sessions('%sessionId%')/vizImages/vizBack/image/image"
        const val VIZ_IMAGES_CUSTOM_PATH = "Sessions('%sessionId%')/vizImages/vizCustom/image/image"
        const val OCR_PATH = "Sessions('%sessionId%')/ocrSession/mrzImage/image"
        /**
         * Versions the Java-serialized form of the session.
         */
        private const val serialVersionUID = 1L
        /**
         * Returns the Settings.Secure ANDROID_ID, which becomes deviceId; it can be null.
         */
        private fun readAndroidId(context: Context): String? {
            return Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        }

        /**
         * Gives a stable id per app install: the first call stores a random UUID under instanceId
         * in the private preferences file, and later calls return that stored value.
         */
        private fun loadOrCreateInstanceId(context: Context): String? {
            val prefs = context.getSharedPreferences("identifier", Context.MODE_PRIVATE)
            if (!prefs.contains("instanceId")) {
                val edit = prefs.edit()
                edit.putString("instanceId", UUID.randomUUID().toString())
                // apply writes to disk in the background, but the in-memory preferences change at
                // once, so the getString below already sees the new UUID.
                edit.apply()
            }
            return prefs.getString("instanceId", null)
        }
    }

    /**
     * Get the session commit status.
     *
     * @return the commit status
     */
    override var commitStatus: Committable.CommitStatus = Committable.CommitStatus.UNCOMMITTED
            /**
             * Only commit changes the status, so callers can read it but can't move it by hand.
             */
            private set
    private val connectorConfiguration: ConnectorConfiguration
    private val clientConfiguration: ClientConfiguration
    /**
     * Nullable; sendAnalytics does nothing while it is null, and the three document-info methods
     * report a NullPointerException to their error handler instead of calling the service.
     */
    private val jwtToken: String?
    @Transient
    private var sessionService: SessionService? = null

    /**
     * Creates a new Client Server Session.
     *
     * @param context                        the Application context
     * @param connectorConfiguration         the Connector Service configuration
     * @param activeAuthenticationChallenge  the Active Authentication challenge
     * @param clientConfiguration            the Client Service configuration
     * @param jwtToken the JSON Web Token passed along with the session service calls
     */
    constructor(
        context: Context,
        connectorConfiguration: ConnectorConfiguration,
        activeAuthenticationChallenge: ActiveAuthenticationChallenge,
        clientConfiguration: ClientConfiguration,
        jwtToken: String?
    ) : super() {
        commitStatus = Committable.CommitStatus.UNCOMMITTED
        val certificate = clientConfiguration.certificate
        // The NFC session is built first because its sessionId becomes this session's id. It gets
        // the same data-group list that is stored in icaoDgsFilter below.
        val newNfcSession = ClientServerNfcSession(
            activeAuthenticationChallenge,
            connectorConfiguration,
            clientConfiguration.getDataGroups(),
            certificate
        )
        this.connectorConfiguration = connectorConfiguration
        this.clientConfiguration = clientConfiguration
        this.jwtToken = jwtToken
        sessionId = newNfcSession.sessionId
        // Reuses the install's stored instance id, so every session from one install carries the
        // same value.
        instanceId = loadOrCreateInstanceId(context)
        // Uses the application context's package name, so clientId is the same whatever Context is
        // passed in.
        clientId = context.applicationContext.packageName
        deviceId = readAndroidId(context)
        nfcSession = newNfcSession
        sessionType = clientConfiguration.sessionType
        icaoDgsFilter = clientConfiguration.getDataGroups()
    }

    /**
     * Used only by readContent to build the session parsed from a commit response. It carries over
     * the configurations, JWT and current commit status, and creates the SessionService at once
     * rather than on first use. Session fields such as sessionId are filled in afterwards by
     * readContent.
     */
    private constructor(
        connectorConfiguration: ConnectorConfiguration,
        clientConfiguration: ClientConfiguration,
        jwtToken: String?,
        commitStatus: Committable.CommitStatus
    ) : super() {
        this.connectorConfiguration = connectorConfiguration
        this.clientConfiguration = clientConfiguration
        this.commitStatus = commitStatus
        this.jwtToken = jwtToken
        sessionService = SessionService(connectorConfiguration)
    }

    /**
     * Returns true when the NFC session is not a client-server one, when already committed, or
     * when isAaChallengeValid does not hold.
     */
    fun isExpired(): Boolean {
        // Copied into a local so the smart cast to ClientServerNfcSession holds for the
        // isAaChallengeValid check. A session still in SENDING counts as not expired.
        val nfcSession: NFCSession? = nfcSession
        return nfcSession !is ClientServerNfcSession ||
            commitStatus == Committable.CommitStatus.COMMITTED ||
            !nfcSession.isAaChallengeValid
    }

    /**
     * Retrieve an iProov verify token.
     *
     * @param callback callback interface containing the handler methods for the response.
     * @see validateIProovVerifyToken
     */
    fun retrieveIProovVerifyToken(callback: RetrieveIProovVerifyTokenCallback) {
        // Delegates to FacialVerifyTokenClient with this session and the connector configuration;
        // the result arrives only through the callback.
        FacialVerifyTokenClient.retrieveIProovVerifyToken(callback, this, connectorConfiguration)
    }

    /**
     * Retrieve a verify token.
     *
     * @param callback callback interface containing the handler methods for the response.
     * @see validateVerifyToken
     * @deprecated This method has been deprecated in favor of the iProov specific flavor,
     * i.e. [retrieveIProovVerifyToken].
     */
    @Deprecated("Use {@link #retrieveIProovVerifyToken(RetrieveIProovVerifyTokenCallback)}.")
    fun retrieveVerifyToken(callback: FacialCallback) {
        // Deprecated path; same delegation as the iProov variant, but the result comes back
        // through a FacialCallback.
        FacialVerifyTokenClient.requestFacialVerifyToken(
            callback,
            this,
            connectorConfiguration
        )
    }

    /**
     * Builds the batch body for commit. The first part is a POST to the new-session action
     * carrying the session JSON. PUT parts follow for each image that has bytes: VIZ session front
     * and back and VIZ images front, back and custom, only when isVizCommit is set; and the MRZ
     * image when isOcrCommit is set and an OCR session exists. Example: a VIZ session with only a
     * front image plus an OCR MRZ image, with both flags on, gives three parts.
     */
    private fun createMultipartMimeRequest(): MimeRequestPart {
        // create request body
        val multipart = MultipartBody()

        // create session
        val sessionBody: MimeRequestPart =
            object : MimeRequestPart {
                override fun getHeaders(): Map<String, String> {
                    return mapOf(
                        "Content-Type" to "application/json"
                    )
                }

                // Serializes the session only when the part is written out, so the JSON reflects
                // the session state at that moment rather than when the part was created.
                @Throws(IOException::class)
                override fun writeTo(outputStream: OutputStream) {
                    try {
                        val writer = OutputStreamWriter(outputStream)
                        writer.write(
                            ReadIDSessionSerializer.readIDSessionToJson(
                                this@ClientServerReadIDSession,
                                clientConfiguration,
                                connectorConfiguration
                            )
                                .toString()
                        )
                        // The writer buffers its output, so flush is needed to push the JSON into
                        // the stream. The writer is not closed, which leaves the underlying stream
                        // open for the code writing the other parts.
                        writer.flush()
                    } catch (e: JSONException) {
                        // JSONException is wrapped in IOException because writeTo may only throw
                        // IOException.
                        Log.e(TAG, "Unable to serialize to JSON", e)
                        throw IOException("Error writing JSON", e)
                    }
                }
            }
        // Added first, so the session-creating POST comes before the PUT parts that address
        // sub-paths of the same session id.
        multipart.addPart(HttpRequestPart("POST", NEW_SESSION_ACTION_PATH, sessionBody))
        // VIZ images are sent only when the client configuration allows it. Any missing level
        // (session, image or its bytes) skips that single part without raising an error.
        if (clientConfiguration.isVizCommit) {
            val vizSession = vizSession
            if (vizSession != null) {
                val vizFrontImage = vizSession.frontImage
                if (vizFrontImage != null) {
                    val vizFrontImageBytes = vizFrontImage.imageData
                    if (vizFrontImageBytes != null) {
                        // Example: for session id abc the path becomes
                        // Sessions('abc')/vizSession/frontImage/image.
                        val path = VIZ_FRONT_PATH.replace("%sessionId%", sessionId)
                        val vizFront: MimeRequestPart = StreamBody(vizFrontImageBytes)
                        multipart.addPart(HttpRequestPart("PUT", path, vizFront))
                    }
                }
                val vizBackImage = vizSession.backImage
                if (vizBackImage != null) {
                    val vizBackImageBytes = vizBackImage.imageData
                    if (vizBackImageBytes != null) {
                        val path = VIZ_BACK_PATH.replace("%sessionId%", sessionId)
                        val vizBack: MimeRequestPart = StreamBody(vizBackImageBytes)
                        multipart.addPart(HttpRequestPart("PUT", path, vizBack))
                    }
                }
            }
            // vizImages is a separate model from vizSession and gets its own paths, so both sets
            // can appear in one batch.
            val viz = vizImages
            if (viz != null) {
                val frontVizImage = viz.frontVizImage
                if (frontVizImage != null) {
                    val frontImage = frontVizImage.image
                    if (frontImage != null) {
                        val vizFrontImageBytes = frontImage.imageData
                        if (vizFrontImageBytes != null) {
                            val path = VIZ_IMAGES_FRONT_PATH.replace("%sessionId%", sessionId)
                            val vizFront: MimeRequestPart = StreamBody(vizFrontImageBytes)
                            multipart.addPart(HttpRequestPart("PUT", path, vizFront))
                        }
                    }
                }
                val backVizImage = viz.backVizImage
                if (backVizImage != null) {
                    val backImage = backVizImage.image
                    if (backImage != null) {
                        val vizBackImageBytes = backImage.imageData
                        if (vizBackImageBytes != null) {
                            val path = VIZ_IMAGES_BACK_PATH.replace("%sessionId%", sessionId)
                            val vizBack: MimeRequestPart = StreamBody(vizBackImageBytes)
                            multipart.addPart(HttpRequestPart("PUT", path, vizBack))
                        }
                    }
                }
                val customVizImage = viz.customVizImage
                if (customVizImage != null) {
                    val customImage = customVizImage.image
                    if (customImage != null) {
                        val vizCustomImageBytes = customImage.imageData
                        if (vizCustomImageBytes != null) {
                            val path = VIZ_IMAGES_CUSTOM_PATH.replace("%sessionId%", sessionId)
                            val customViz: MimeRequestPart = StreamBody(vizCustomImageBytes)
                            multipart.addPart(HttpRequestPart("PUT", path, customViz))
                        }
                    }
                }
            }

        }
        val ocrSession: OCRSession? = ocrSession
        // The MRZ image upload depends on isOcrCommit only, not on isVizCommit.
        if (ocrSession != null && clientConfiguration.isOcrCommit) {
            val mrzImage = ocrSession.mrzImage
            if (mrzImage != null) {
                val mrzImageBytes = mrzImage.imageData
                if (mrzImageBytes != null) {
                    val path = OCR_PATH.replace("%sessionId%", sessionId)
                    val mrzImageRequestPart: MimeRequestPart = StreamBody(mrzImageBytes)
                    multipart.addPart(HttpRequestPart("PUT", path, mrzImageRequestPart))
                }
            }
        }

        // The finished multipart body and the client certificate are handed to
        // MimeRequestCryptoUtil.encrypt, and its result is the request body that commit sends.
        return MimeRequestCryptoUtil.encrypt(multipart, clientConfiguration.certificate)
    }

    @Throws(IOException::class)
    private fun createHttpRequest(postData: MimeRequestPart): HttpRequest {
        // Standard URL resolution applies: a base path ending in a slash gets the batch segment
        // appended, while one without a trailing slash has its last segment replaced.
        var ocdpUrl: URL = connectorConfiguration.baseURL
        try {
            ocdpUrl = URL(ocdpUrl, ODATA_BATCH_PATH)
        } catch (e: MalformedURLException) {
            Log.e(
                TAG,
                "We should not be able to reach this point with a bad base URL",
                e
            )
        }
        // The request is built here but not sent; commit calls execute on it.
        return HttpRequest(ocdpUrl, connectorConfiguration, postData)
    }

    /**
     * Maps the batch response to a handler call and looks only at the first part. A wrapped part
     * with no embedded content and status 201 succeeds with null. A JSON embedded body is parsed
     * into a new session and passed to the completion handler. Any other wrapped part becomes an
     * HttpException with the part's status. Responses that are not multipart, have no parts, or
     * whose first part is not a wrapped response go to the error handler as
     * IllegalArgumentException.
     */
    private fun processMultipartMimeResponse(
        result: HttpResponse, completionHandler: CompletionHandler,
        errorHandler: ErrorHandler
    ) {
        if (result is MultipartResponse) {
            val preparedResponseParts = result
            val responseParts = preparedResponseParts.parts
            if (responseParts.isNotEmpty()) {
                val responsePart = responseParts[0]
                if (responsePart is WrappedHttpResponse) {
                    val content = responsePart.embeddedPart
                    // Checked before the JSON case, so an empty 201 part counts as success. An
                    // empty part with any other status ends in the HttpException branch.
                    if (content == null && responsePart.statusCode == 201) {
                        completionHandler.requestSucceeded(null)
                    } else if (content is JsonHttpResponse) {
                        try {
                            val clientServerReadIDSession = readContent(
                                content.json
                            )
                            completionHandler.requestSucceeded(clientServerReadIDSession)
                        } catch (e: JSONException) {
                            Log.e(TAG, "Error parsing response: " + e.message, e)
                            errorHandler.onError(e)
                        } catch (e: IllegalArgumentException) {
                            Log.e(TAG, "Error parsing response: " + e.message, e)
                            errorHandler.onError(e)
                        }
                    } else {
                        errorHandler.onError(
                            HttpException(
                                responsePart.statusCode,
                                responsePart.statusMessage
                            )
                        )
                    }
                } else {
                    errorHandler.onError(
                        IllegalArgumentException(
                            "Unexpected content in multipart response," +
                                    " expected wrapped HTTP response"
                        )
                    )
                }
            } else {
                errorHandler.onError(
                    IllegalArgumentException(
                        "MultipartMimeResponsePart does not contain any MIME parts"
                    )
                )
            }
        } else {
            errorHandler.onError(
                IllegalArgumentException("Response is not a MultipartMimeResponsePart")
            )
        }
    }

    /**
     * Builds a new session from the server's JSON and does not change this one. Missing keys leave
     * the matching fields unset. sessionId is assigned before the VIZ, OCR and VIZ images parsers
     * because they receive it.
     */
    @Throws(JSONException::class)
    private fun readContent(content: JSONObject): ClientServerReadIDSession {
        val readIDSession = ClientServerReadIDSession(
            connectorConfiguration,
            this.clientConfiguration,
            jwtToken,
            commitStatus
        )
        readIDSession.sessionId = DocumentFactory.getStringOrNull(content, "sessionId")
        readIDSession.instanceId = DocumentFactory.getStringOrNull(content, "instanceId")
        readIDSession.clientId = DocumentFactory.getStringOrNull(content, "clientId")
        readIDSession.deviceId = DocumentFactory.getStringOrNull(content, "deviceId")
        readIDSession.opaqueId = DocumentFactory.getStringOrNull(content, "opaqueId")
        readIDSession.customerApplicationReference =
            DocumentFactory.getStringOrNull(content, "customerApplicationReference")
        // An unknown name makes valueOf throw IllegalArgumentException, and an absent value is
        // checked explicitly. Both give STANDARD; for example "FOO" or a missing key yields
        // STANDARD.
        readIDSession.sessionType = try {
            val sessionTypeString = DocumentFactory.getStringOrNull(content, "sessionType")
            if (sessionTypeString != null) SessionType.valueOf(sessionTypeString) else SessionType.STANDARD
        } catch (e: IllegalArgumentException) {
            SessionType.STANDARD
        } catch (e: NullPointerException) {
            SessionType.STANDARD
        }
        // optBoolean returns false when the key is missing, so the filter is read only when the
        // server marks it enabled.
        val dgsFilterEnabled = content.optBoolean("dgsFilterEnabled")
        if (dgsFilterEnabled) {
            readIDSession.icaoDgsFilter =
                JsonUtils.readDgFilter(content, "icaoDgsFilter")
        }
        // The same local is reused for expiryDate below; each date is assigned only when readDate
        // returns non-null.
        var creationDate = JsonUtils.readDate(content, "creationDate")
        if (creationDate != null) {
            readIDSession.creationDate = creationDate
        }
        creationDate = JsonUtils.readDate(content, "expiryDate")
        if (creationDate != null) {
            readIDSession.expiryDate = creationDate
        }
        // Document content parsing also receives the connector configuration, unlike the NFC, app,
        // chip, device info and lib parsers below, which get only their JSON object.
        val documentContent = content.optJSONObject("documentContent")
        if (documentContent != null) {
            readIDSession.documentContent = DocumentFactory.parseDocumentContent(
                readIDSession.connectorConfiguration,
                documentContent
            )
        }
        val consolidatedIdentityData = content.optJSONObject("consolidatedIdentityData")
        if (consolidatedIdentityData != null) {
            readIDSession.consolidatedIdentityData =
                DocumentFactory.parseConsolidatedIdentityData(consolidatedIdentityData)
        }
        val vizSession = content.optJSONObject("vizSession")
        if (vizSession != null) {
            readIDSession.vizSession = DocumentFactory.parseVizSession(
                readIDSession.connectorConfiguration,
                readIDSession.sessionId, vizSession
            )
        }
        val ocrSession = content.optJSONObject("ocrSession")
        if (ocrSession != null) {
            readIDSession.ocrSession = DocumentFactory.parseOcrSession(
                readIDSession.connectorConfiguration, readIDSession.sessionId,
                ocrSession
            )
        }
        val vizImages = content.optJSONObject(
            "vizImages"
        )
        if (vizImages != null) {
            readIDSession.vizImages = DocumentFactory.parseVizImages(
                readIDSession.connectorConfiguration, readIDSession.sessionId,
                vizImages
            )
        }
        val nfcSession = content.optJSONObject("nfcSession")
        if (nfcSession != null) {
            readIDSession.nfcSession = DocumentFactory.parseNfcSession(nfcSession)
        }
        val app = content.optJSONObject("app")
        if (app != null) {
            readIDSession.app = DocumentFactory.parseApp(app)
        }
        val chip = content.optJSONObject("chip")
        if (chip != null) {
            readIDSession.chip = DocumentFactory.parseChip(chip)
        }
        val deviceInfo = content.optJSONObject("deviceInfo")
        if (deviceInfo != null) {
            readIDSession.deviceInfo = DocumentFactory.parseDeviceInfo(deviceInfo)
        }
        val lib = content.optJSONObject("lib")
        if (lib != null) {
            readIDSession.lib = DocumentFactory.parseLib(lib)
        }
        return readIDSession
    }

    /**
     * Verify a Document against Onfido.
     *
     * @param callback callback interface containing the handler methods for the response.
     */
    fun verifyOnfido(callback: VerifyOnfidoCallback) {
        // Delegates to VerificationResponseHandler; the outcome arrives only through the callback.
        VerificationResponseHandler.verifyOnfido(callback, this, connectorConfiguration)
    }

    /**
     * Send analytics to analytics endpoint.
     */
    override fun sendAnalytics(logMessage: LogMessage) {
        // Posts only when analytics posting is enabled and a JWT exists; otherwise the message is
        // dropped without any callback or error.
        if (clientConfiguration.isAnalyticsPostingEnabled
            && jwtToken != null
        ) {
            var message = logMessage
            if (clientConfiguration.isExcludeVizAndDataGroupsData) {
                // The Gson round trip produces a new LogMessage object, so stripping fields below
                // does not change the caller's message.
                val gson = Gson()
                val json = gson.toJson(message)
                message = gson.fromJson(json, LogMessage::class.java)
                analyticsExcludeVizAndDataGroupsData(message)
            }
            // Sends the original message, or the stripped copy when exclusion is configured.
            getSessionService().sendAnalyticsLog(jwtToken, message)
        }
    }

    /**
     * Clears the MRZ OCR result, the OCR result of each VIZ capture that exists (front, back,
     * custom), the listed ICAO and EDL data groups, and all sixteen data-group hashes plus the raw
     * data of the SOD. Fields that are already null are skipped by the null checks.
     */
    private fun analyticsExcludeVizAndDataGroupsData(logMessage: LogMessage) {
        logMessage.setMRZOCR(null)
        val capture = logMessage.viz
        if (capture != null) {
            val front: VIZCapture? = capture.front
            if (front != null) {
                val captureResult = front.result
                captureResult?.ocrResult = null
            }
            val back: VIZCapture? = capture.back
            if (back != null) {
                val captureResult = back.result
                captureResult?.ocrResult = null
            }
            val custom: VIZCapture? = capture.custom
            if (custom != null) {
                val captureResult = custom.result
                captureResult?.ocrResult = null
            }
        }
        val docModel = logMessage.document
        if (docModel != null) {
            docModel.dg1 = null
            docModel.setDg2(null)
            docModel.setDg7(null)
            docModel.setDg11(null)
            docModel.setDg12(null)
            docModel.setDg14(null)
            docModel.setDg15(null)
            docModel.setEdldg1(null)
            docModel.setEdldg5(null)
            docModel.setEdldg11(null)
            docModel.setEdldg12(null)
            // The SOD keeps per-group hashes and raw data apart from the groups themselves, so
            // clearing the groups alone would leave these values in the message.
            val sod = docModel.efsod
            if (sod != null) {
                sod.setDg1hash(null)
                sod.setDg2hash(null)
                sod.setDg3hash(null)
                sod.setDg4hash(null)
                sod.setDg5hash(null)
                sod.setDg6hash(null)
                sod.setDg7hash(null)
                sod.setDg8hash(null)
                sod.setDg9hash(null)
                sod.setDg10hash(null)
                sod.setDg11hash(null)
                sod.setDg12hash(null)
                sod.setDg13hash(null)
                sod.setDg14hash(null)
                sod.setDg15hash(null)
                sod.setDg16hash(null)
                sod.setRawData(null)
            }
        }
    }

    private fun getSessionService(): SessionService {
        if (sessionService == null) {
            sessionService =
                SessionService(connectorConfiguration)
        }
        return sessionService!!
    }

    /**
     * Validate an iProov verify token.
     *
     * @param callback    callback interface containing the handler methods for the response.
     * @param verifyToken the iProov verify token to validate.
     * @see retrieveIProovVerifyToken
     */
    fun validateIProovVerifyToken(
        callback: ValidateIProovVerifyTokenCallback,
        verifyToken: String
    ) {
        // Delegates with this session and the token; the result arrives only through the callback.
        FacialVerifyTokenClient.validateIProovVerifyToken(
            callback,
            this,
            verifyToken,
            connectorConfiguration
        )
    }

    /**
     * Validate a facial verify token.
     *
     * @param callback    callback interface containing the handler methods for the response.
     * @param verifyToken the iProov token to validate.
     * @see retrieveVerifyToken
     * @deprecated This method has been replaced with
     * [validateIProovVerifyToken]
     */
    @Deprecated("Use {@link #validateIProovVerifyToken(ValidateIProovVerifyTokenCallback, String)}.")
    fun validateVerifyToken(callback: FacialCallback, verifyToken: VerifyToken) {
        // Unlike the other delegations, this session itself is not passed, only the token and
        // configuration.
        FacialVerifyTokenClient.validateFacialVerifyToken(
            callback,
            verifyToken,
            connectorConfiguration
        )
    }

    /**
     * Verify a Document against Veriff and return the verification result.
     *
     * @param callback callback interface containing the handler methods for the response.
     */
    fun verifyVeriff(callback: VerifyVeriffCallback) {
        // Delegates to VerificationResponseHandler with this session; the result arrives only
        // through the callback.
        VerificationResponseHandler.verifyVeriff(callback, this, connectorConfiguration)
    }

    /**
     * Retrieve information of an EDL document.
     *
     * @param documentCode       the document code
     * @param issuingCountry     the issuing country
     * @param edlVersion         the EDL version
     * @param successHandler     the handler which receives the success response.
     * @param errorHandler       the handler containing the [Throwable] which is used as the
     * failure response.
     */
    override fun getEDLDocumentInfo(
        documentCode: String?,
        issuingCountry: String?,
        edlVersion: String?,
        successHandler: SuccessHandler<ByteArray>,
        errorHandler: ErrorHandler
    ) {
        // jwtToken is a val, so after this null check the compiler can smart-cast it to non-null
        // in the else branch.
        if (jwtToken == null) {
            errorHandler.onError(NullPointerException("'jwtToken' has not been initialized properly."))
        } else {
            getSessionService().fetchEdlDocument(
                this, jwtToken, EdlDocumentInfoRequest(
                    documentCode, issuingCountry, edlVersion
                ), successHandler, errorHandler
            )
        }
    }

    /**
     * Retrieve information of an ICAO document.
     *
     * @param documentCode       the document code
     * @param issuingCountry     the issuing country
     * @param dateOfBirth        the date of birth of the document holder
     * @param dateOfExpiry       the date of expiry of the document
     * @param successHandler     the handler which receives the success response.
     * @param errorHandler       the handler containing the [Throwable] which is used as the
     * failure response.
     */
    override fun getICAODocumentInfo(
        documentCode: String?,
        issuingCountry: String?,
        dateOfBirth: String?,
        dateOfExpiry: String?,
        successHandler: SuccessHandler<ByteArray>,
        errorHandler: ErrorHandler
    ) {
        // Same JWT guard as the EDL call; without a token the service is never contacted.
        if (jwtToken == null) {
            errorHandler.onError(NullPointerException("'jwtToken' has not been initialized properly."))
        } else {
            getSessionService().fetchIcaoDocument(
                this, jwtToken, IcaoDocumentInfoRequest(
                    documentCode,
                    issuingCountry,
                    dateOfBirth,
                    dateOfExpiry
                ), successHandler, errorHandler
            )
        }
    }

    /**
     * Retrieve the NFC location for a given Android device manufacturer + model combination.
     *
     * @param manufacturer      the Android device manufacturer
     * @param deviceModel       the Android device model
     * @param successHandler    the handler which receives the success response.
     * @param errorHandler      the handler containing the [Throwable] which is used as the
     * failure response.
     */
    override fun getDeviceNFCLocation(
        manufacturer: String,
        deviceModel: String,
        successHandler: SuccessHandler<Int?>,
        errorHandler: ErrorHandler
    ) {
        // Same JWT guard; the Int result passed to the success handler may be null.
        if (jwtToken == null) {
            errorHandler.onError(NullPointerException("'jwtToken' has not been initialized properly."))
        } else {
            getSessionService().fetchDeviceLocation(
                this, jwtToken, DeviceNfcLocationRequest(
                    manufacturer, deviceModel
                ), successHandler, errorHandler
            )
        }
    }

    /**
     * Commit the session to the server.
     *
     * @param completionHandler the handler to call if the session was committed successfully
     * @param errorHandler the handler to call if the session commit failed for some reason
     */
    override fun commit(completionHandler: CompletionHandler, errorHandler: ErrorHandler) {
        // Throws IllegalStateException unless UNCOMMITTED, so a second commit is refused both
        // while one is in flight (SENDING) and after success.
        check(commitStatus == Committable.CommitStatus.UNCOMMITTED) { "Session has already been committed!" }
        // Set before anything is built so isExpired and a second commit see the in-flight state at
        // once.
        commitStatus = Committable.CommitStatus.SENDING
        try {
            val multipartMimeRequest = createMultipartMimeRequest()
            // Any response, even one that processProcessMultipartMimeResponse later reports as an
            // error, marks the session COMMITTED. A transport error resets it to UNCOMMITTED so
            // commit can be retried.
            createHttpRequest(multipartMimeRequest).execute().andThen({ result ->
                commitStatus = Committable.CommitStatus.COMMITTED
                processMultipartMimeResponse(result, completionHandler, errorHandler)
            }, { error ->
                commitStatus = Committable.CommitStatus.UNCOMMITTED
                errorHandler.onError(error)
            })
        } catch (e: IOException) {
            // IOException from building or sending the request also resets the status to
            // UNCOMMITTED, leaving the session ready to commit again.
            commitStatus = Committable.CommitStatus.UNCOMMITTED
            errorHandler.onError(e)
        }
    }
}
