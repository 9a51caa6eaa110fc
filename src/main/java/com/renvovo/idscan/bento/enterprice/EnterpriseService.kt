/*
 * Client for a backend that takes document images, active and passive liveness results, data
 * checks and NFC-skip reasons, and that returns journey details, journey definitions and server
 * version info. Most public calls validate their input, pick credentials (an argument first, then
 * the stored ones) and either use the cached token at once or log in first, store the returned
 * token with setToken and then make the real request. Outcomes reach the caller's listener
 * asynchronously through onSuccess, onDocumentUploadedResponse, onGetJourney or onError, and
 * transport failures are turned into 999x codes by getErrorNumber. The credentials and the
 * per-call listener fields are shared state that later callbacks read. The Retrofit client exists
 * only if a base url was given at construction, so a network method is only usable after that.
 */
package com.renvovo.idscan.bento.enterprice

import android.content.Context
import android.graphics.Bitmap
import android.text.TextUtils
import android.util.Log
import com.renvovo.idscan.bento.enterprice.data.Certificate
import com.renvovo.idscan.bento.enterprice.data.RequestDataChecks
import com.renvovo.idscan.bento.enterprice.data.SkipNfc
import com.renvovo.idscan.bento.enterprice.data.liveness.RequestPassiveLiveness
import com.renvovo.idscan.bento.enterprice.data.liveness.ResponsePassiveLiveness
import com.renvovo.idscan.bento.enterprice.journey.Action
import com.renvovo.idscan.bento.enterprice.listeners.EnterpriseServiceListener
import com.renvovo.idscan.bento.enterprice.listeners.OnGetJourneyListener
import com.renvovo.idscan.bento.enterprice.listeners.OnJourneyDefinitionCallback
import com.renvovo.idscan.bento.enterprice.listeners.OnServerVersionCallback
import com.renvovo.idscan.bento.enterprice.metadata.MetadataManager
import com.renvovo.idscan.bento.enterprice.response.ResponseJourney
import com.renvovo.idscan.bento.enterprice.response.data.JourneyDefinition
import com.renvovo.idscan.bento.enterprice.response.data.ResponseVersionInfo
import com.renvovo.idscan.bento.enterprice.utils.ActionDetailMapper
import com.renvovo.idscan.bento.enterprice.utils.CertificateChecker
import com.renvovo.idscan.bento.enterprice.utils.MetadataMapper
import com.renvovo.idscan.bento.enterprice.utils.encodeBitmapToBase64
import com.google.gson.GsonBuilder
import java.net.CookieManager
import java.net.CookiePolicy
import java.net.SocketException
import java.net.SocketTimeoutException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import okhttp3.CertificatePinner
import okhttp3.JavaNetCookieJar
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Entry point for interacting with the server.
 * Instances are normally created through the [Builder].
 * The network layer is only initialised when a base url is provided.
 */
class EnterpriseService private constructor(
    val context: Context,
    val baseUrl: String? = null,
    var credentials: Credentials? = null,
    var timeout: Int = DEFAULT_TIMEOUT,
    var loggingEnabled: Boolean = false,
    val certificates: List<Certificate> = listOf()
) {

    /**
     * Assigned only by init. With no base url it stays unassigned, and every network method then
     * fails on first access with Kotlin's uninitialised-property exception.
     */
    private lateinit var mEnterpriseAPI: EnterpriseAPI
    /**
     * Stored by getJourney and read later by the login and retrieve callbacks. A second getJourney
     * made before the first finishes sends both results to the newer listener.
     */
    private lateinit var mOnGetJourneyListener: OnGetJourneyListener
    /**
     * Stored by submitDocument. fullPipelineUpload and serverCallSend report to whichever listener
     * is stored here when their response arrives, not to the one current when the request started.
     */
    private lateinit var mOnResponseUploadListener: OnDocumentSubmittedListener
    /**
     * Assigned by getPossibleJourneyDefinitions before any request starts, because
     * serverCallJourneyDefinitions and fullJourneysPipeline read it from inside their callbacks.
     */
    private lateinit var onJourneyDefinitionCallback: OnJourneyDefinitionCallback

    /**
     * Passes a null base url, so no network client is built. On such an instance only non-network
     * members such as log and isCredentialsEmpty can be used.
     */
    constructor(context: Context) : this(context, null)

    init {
        // The network client is built once, here. Later changes to timeout do not reach it,
        // whereas loggingEnabled is read on every log call.
        baseUrl?.let {
            init(it, certificates)
        }
    }

    private fun init(baseUrl: String, certificateList: List<Certificate>) {

        // Accepting all cookies means any cookie the server sets is stored and replayed on later
        // requests made through this client.
        val cookieManager = CookieManager()
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL)

        // Both read and connect timeouts are in seconds, so with DEFAULT_TIMEOUT each waits up to
        // 60 s. The given certificates first pass through CertificateChecker.certificateAppender,
        // and the list it returns is what gets pinned.
        val client = OkHttpClient.Builder()
            .certificatePinner(buildCertificatePinner(CertificateChecker.certificateAppender(certificateList.toMutableList())))
            .readTimeout(timeout.toLong(), TimeUnit.SECONDS)
            .connectTimeout(timeout.toLong(), TimeUnit.SECONDS)
            .cookieJar(JavaNetCookieJar(cookieManager))
            .build()

        // Only fields marked @Expose are read or written. Lenient parsing accepts loosely formed
        // JSON, and Metadata values go through MetaDataAdapter.
        val gson = GsonBuilder()
            .registerTypeAdapter(Metadata::class.java, MetaDataAdapter())
            .setLenient()
            .excludeFieldsWithoutExposeAnnotation()
            .create()

        // The url is normalised again so that a url passed straight to the constructor also ends
        // in a slash. A url from the Builder is already normalised and passes through unchanged.
        val mNetworkRest = Retrofit.Builder()
            .baseUrl(baseUrl.normalisedBaseURL())
            .addConverterFactory(GsonConverterFactory.create(gson))
            .client(client)
            .build()

        mEnterpriseAPI = mNetworkRest.create(EnterpriseAPI::class.java)
    }

    /**
     * Adds one pin per Certificate, mapping its hostname to its sha. An OkHttp pinner with no
     * entries enforces no pins, so an empty list leaves only the default certificate checks.
     */
    private fun buildCertificatePinner(list: List<Certificate>): CertificatePinner {
        val builder = CertificatePinner.Builder()
        list.forEach { builder.add(it.hostname, it.sha ) }
        return builder.build()
    }

    /**
     * Suspend-style wrapper around the login endpoint that does not update the cached token. The
     * Deferred completes with the response body, which Retrofit leaves null for non-2xx replies,
     * or completes exceptionally on a transport failure. Without credentials it throws before any
     * request is made.
     */
    internal suspend fun login(): Deferred<ResponseLogin?> {
        val deferred = CompletableDeferred<ResponseLogin?>()

        credentials?.let {
            mEnterpriseAPI.login(
                it.username,
                it.password,
                it.area,
                it.grantType)
                .enqueue(object : Callback<ResponseLogin?> {
                    override fun onResponse(
                        call: Call<ResponseLogin?>,
                        response: Response<ResponseLogin?>
                    ) {
                        // A rejected login also completes here, with a null body, so callers must
                        // treat a null result as failure.
                        deferred.complete(response.body())
                    }

                    override fun onFailure(call: Call<ResponseLogin?>, t: Throwable) {
                        deferred.completeExceptionally(t)
                    }
                })
        } ?: throw RuntimeException("Credentials cannot be null")

        return deferred
    }

    /**
     * Sends images to be processed by the backend server.
     *
     * @param requestDocumentSend with all the required information
     * @param onResponseUploadListener  This listener will handle the result of this method.
     */
    fun submitDocument(requestDocumentSend: RequestDocumentSend?, onResponseUploadListener: OnDocumentSubmittedListener?) {

        // Checks run in this order: request, listener, then at least one input image. Each failure
        // throws synchronously before anything is sent.
        requestDocumentSend
            ?: throw IllegalArgumentException("ERROR: RequestDocumentSend was not provided")

        onResponseUploadListener
            ?: throw IllegalArgumentException("ERROR: ResponseListener was not provided")

        requestDocumentSend.takeIf { it.inputImages.isNotEmpty() }
            ?: throw IllegalArgumentException("Invalid argument: parameter bitmap is null")

        // Credentials carried by the request replace the stored ones, so they also become the
        // default for later calls on this service.
        requestDocumentSend.getCredentials()?.let { credentials = it }

        val userName = credentials?.username
        val password = credentials?.password
        val credentialsToken = credentials?.token

        // User name and password are required only when no token is cached. When credentials are
        // null the token is null as well, so the user-name check is the one that throws.
        if (credentialsToken.isNullOrEmpty()){
            if (TextUtils.isEmpty(userName)){
                throw IllegalArgumentException("Invalid argument: parameter userName is empty or null")
            }
            if (TextUtils.isEmpty( password )) {
                throw IllegalArgumentException("Invalid argument: parameter password is empty or null")
            }
        }

        // General metadata is used once: it is attached to this request and then cleared, so the
        // next submission carries it only if it has been set again.
        MetadataManager.generalMetadata?.metadata?.let { metadata ->
            requestDocumentSend.addMetaDataList(metadata)
            MetadataManager.generalMetadata = null
        }

        // The mjcs metadata stays in MetadataManager and is attached to every document submission,
        // except while its step is Action.Liveness.
        MetadataManager.mjcsMetadata?.let { model ->
            if (model.metadata != null && model.step != Action.Liveness) {
                model.metadata?.let { requestDocumentSend.addMetaDataList(it) }
            }
        }

        // Stored before upload starts, because the login and send callbacks look the listener up
        // from this field.
        mOnResponseUploadListener = onResponseUploadListener

        // constructSendRequest runs only now, after all metadata has been added. upload then sends
        // with the cached token, or logs in first when there is none.
        credentials?.let { upload(it, requestDocumentSend.constructSendRequest()) }
            ?: throw IllegalArgumentException("80003: Invalid argument: Credentials empty")
    }

    /**
     * Makes a request to retrieve the details of a journey by journeyID
     *
     * @param journeyID   JourneyID which is needed to make the request to the server.
     * @param credentials Optional parameter. If null the previously provided credentials will be used.
     * @param onGetJourneyListener    This listener will handle the result of this method.
     */
    fun getJourney(journeyID: String, credentials: Credentials? = null, onGetJourneyListener: OnGetJourneyListener) {

        // A non-null argument replaces the stored credentials for good, not just for this call.
        credentials?.let { this.credentials = credentials }

        val currentCredentials = this.credentials ?: throw IllegalArgumentException(
            "80002: Invalid argument: Credentials were not provided"
        )

        // Rejected only when there is no token and the user name or password is missing; see
        // isCredentialsEmpty.
        if (isCredentialsEmpty(currentCredentials)) {
            throw IllegalArgumentException("Invalid argument: Credentials provided empty")
        }

        if (TextUtils.isEmpty(journeyID)) {
            throw IllegalArgumentException("Invalid argument: parameter journeyID is empty or null")
        }

        mOnGetJourneyListener = onGetJourneyListener

        // Uses the cached token directly if there is one; otherwise it logs in, caches the new
        // token and then retrieves the journey.
        callGetJourney(journeyID, currentCredentials)
    }

    /**
     * Sends the liveness results to the backend server
     *
     * @param results     Results of the Liveness session.
     * @param isJsonRequest   If true It will make a Json request otherwise it will make a multipart form data
     * @param credentials If null the service will take the credentials already supplied
     * @param listener    To handle the result of this service
     */
    fun submitLiveness(
        results: RequestLiveness,
        isJsonRequest: Boolean = false,
        credentials: Credentials? = null,
        listener: OnDocumentSubmittedListener
    ) {
        log("submitLiveness -> Started")

        credentials?.let { this.credentials = credentials }

        // A cached token goes straight to serverCallLiveness, and the return leaves submitLiveness
        // at once. Without a token, fullLivenessPipeline logs in, caches the token and then sends.
        this.credentials?.let {
            it.token?.let { token ->
                serverCallLiveness(token, results, isJsonRequest, listener)
                return
            }

            fullLivenessPipeline(results, isJsonRequest, it, listener)

        } ?: throw IllegalArgumentException(
            "80001: Invalid argument: Credentials were not provided"
        )
    }

    /**
     * Submits the results of the Passive Liveness
     *
     * @param journeyId of the journey
     * @param image of the face of the user
     * @param listener to handle the result of this service
     */
    fun submitPassiveLiveness(
        journeyId: String,
        image: Bitmap,
        listener: EnterpriseServiceListener<ResponseUpload>
    ) {
        log("submitPassiveLiveness -> Started")

        // Without credentials, nothing is sent and the listener is never called. Without a token,
        // a login runs first and its token is cached before the submission.
        credentials?.let {
            // Sends the image Base64-encoded together with the journey id, passing the token both
            // raw and in its "token=" form.
            it.token?.let { token ->
                mEnterpriseAPI.passiveLiveness(token, "$COOKIE_PREFIX$token",
                    RequestPassiveLiveness(journeyId, image.encodeBitmapToBase64()))
                    .enqueue(object : Callback<ResponsePassiveLiveness> {
                        override fun onFailure(
                            call: Call<ResponsePassiveLiveness>,
                            t: Throwable
                        ) {
                            listener.onError(getErrorNumber(t), t.localizedMessage ?: "")
                            log("submitPassiveLiveness -> onFailure() -> Message -> " + t.localizedMessage)
                        }

                        override fun onResponse(
                            call: Call<ResponsePassiveLiveness>,
                            response: Response<ResponsePassiveLiveness>
                        ) {
                            if (response!!.isSuccessful()) {
                                listener.onSuccess(response.body()?.toResponseUpload())
                            } else {
                                listener.onError(response.code(), response.message())
                                log("submitPassiveLiveness() -> onFailure() -> Message -> " + response.message())
                            }
                            log("submitPassiveLiveness() -> isSuccessful() -> true")
                        }
                    })
            } ?: mEnterpriseAPI.login(it.username, it.password, it.area, it.grantType)
                .enqueue(object : Callback<ResponseLogin?> {
                    override fun onResponse(
                        call: Call<ResponseLogin?>,
                        response: Response<ResponseLogin?>
                    ) {
                        // A non-2xx login, or a body without a token, counts as failure and is
                        // reported with the login response code and error body text.
                        val loginToken = if (response.isSuccessful) response.body()?.token else null
                        loginToken?.let { newToken ->
                            this@EnterpriseService.credentials?.setToken(newToken)
                            // Re-enters this method so that the submission goes through the token
                            // branch above once setToken has stored the new token.
                            submitPassiveLiveness(journeyId, image, listener)
                        } ?: listener.onError(response.code(), response.errorBody()?.string() ?: "")
                    }

                    override fun onFailure(call: Call<ResponseLogin?>, t: Throwable) {
                        log("login -> onFailure() -> Message -> ${t.localizedMessage}")
                        listener.onError(getErrorNumber(t), t.localizedMessage ?: "")
                    }
                })
        }
    }

    /**
     * Submits the reason for skipping NFC
     *
     * @param reason for skipping NFC
     * @param journeyId of the current journey
     * @param listener to handle the result of this service
     */
    fun skipNfc(reason: String, journeyId: String, listener: EnterpriseServiceListener<Void>) {
        log("skipNfc -> Started")

        // Requires a cached token. Unlike the document and liveness paths, this one never logs in,
        // so credentials holding only a user name and password also throw here.
        val emptyCredentials = "80001: Invalid argument: Credentials were not provided"
        credentials?.token?.let { token ->
            mEnterpriseAPI.skipNfc(token, "$COOKIE_PREFIX$token", SkipNfc(journeyId, reason))
            .enqueue(object : Callback<Void> {
                override fun onResponse(call: Call<Void>, response: Response<Void>) {
                    // The reply has no body type, so success is reported as onSuccess(null).
                    if (response.isSuccessful()) {
                        listener.onSuccess(null)
                    } else {
                        listener.onError(response.code(), response.message())
                        log("skipNfc -> onFailure() -> Message -> " + response.message())
                    }
                    log("skipNfc() -> isSuccessful() -> true")
                }

                override fun onFailure(call: Call<Void>, t: Throwable) {
                    listener.onError(getErrorNumber(t), t.localizedMessage ?: "")
                    log("skipNfc -> onFailure() -> Message -> " + t.localizedMessage)
                }
            })

        } ?: throw IllegalArgumentException(emptyCredentials)
    }

    /**
     * Submits Data checks results
     *
     * @param requestDataChecks information about the checks to be sent to be submitted
     * @param listener to handle the result of this service
     */
    fun submitDataChecks(
        requestDataChecks: RequestDataChecks,
        listener: EnterpriseServiceListener<ResponseUpload>
    ) {
        log("submitDataChecks -> Started")

        // Only the raw token is passed here, without the "token=" form that the other requests
        // also send.
        credentials?.token?.let {
            mEnterpriseAPI.uploadDataChecks(it, requestDataChecks)
                .enqueue(object : Callback<ResponseUpload?> {
                    override fun onResponse(
                        call: Call<ResponseUpload?>,
                        response: Response<ResponseUpload?>
                    ) {
                        if (response!!.isSuccessful()) {
                            listener.onSuccess(response.body())
                        } else {
                            listener.onError(response.code(), response.message())
                            log("submitDataChecks -> onFailure() -> Message -> " + response.message())
                        }
                        log("submitDataChecks() -> isSuccessful() -> true")
                    }

                    override fun onFailure(call: Call<ResponseUpload?>, t: Throwable) {
                        listener.onError(getErrorNumber(t), t.localizedMessage ?: "")
                        log("submitDataChecks -> onFailure() -> Message -> " + t.localizedMessage)
                    }
                })
        } ?: throw IllegalArgumentException("80001: Invalid argument: Credentials were not provided")
    }

    /**
     * Retrieves a list of Journey Definitions that can be used under the current credentials.
     *
     * @param listener to handle the result of this service
     */
    fun getPossibleJourneyDefinitions(listener: OnJourneyDefinitionCallback) {
        log("getPossibleJourneyDefinitions -> Started")

        // Stored before the token check, so that both the direct path and the login path report to
        // this callback.
        onJourneyDefinitionCallback = listener
        log("getPossibleJourneyDefinitions -> onJourneyDefinitionCallback -> Assigned")

        val token = credentials?.token
        if (token != null) {
            log("getPossibleJourneyDefinitions -> Token -> Provided")
            serverCallJourneyDefinitions(token)
            return
        }

        // With no credentials at all, neither branch runs and the callback is never called.
        credentials?.let {
            log("getPossibleJourneyDefinitions -> Credentials Provided")
            fullJourneysPipeline(it)
        }
    }

    /**
     * Sends no credentials. A 2xx reply with an empty body is still reported as an error, with
     * that 2xx code and the text "Empty Response body".
     */
    fun serverVersion(callback: OnServerVersionCallback) {
        log("serverVersion -> Started")

        mEnterpriseAPI.version().enqueue(object : Callback<ResponseVersionInfo> {
            override fun onResponse(
                call: Call<ResponseVersionInfo>,
                response: Response<ResponseVersionInfo>
            ) {
                if (response.isSuccessful) {
                    log("serverVersion() -> isSuccessful() -> True")
                    response.body()?.let { body -> callback.onSuccess(body) }
                        ?: callback.onError(response.code(), "Empty Response body")
                } else {
                    log("serverVersion() -> isSuccessful() -> false -> Code -> ${response.code()}")
                    callback.onError(response.code(), response.errorBody()?.string() ?: "")
                }
            }

            override fun onFailure(call: Call<ResponseVersionInfo>, t: Throwable) {
                log("serverVersion -> onFailure() -> Message -> ${t.localizedMessage}")
                callback.onError(getErrorNumber(t), t.localizedMessage ?: "")
            }
        })
    }

    private fun serverCallJourneyDefinitions(token: String) {

        log("getPossibleJourneyDefinitions -> serverCallJourneyDefinitions -> Token -> Provided")

        mEnterpriseAPI.journeys(
            token, "$COOKIE_PREFIX$token", "mobile"
        ).enqueue(object : Callback<List<JourneyDefinition>?> {
            override fun onResponse(
                call: Call<List<JourneyDefinition>?>, response: Response<List<JourneyDefinition>?>
            ) {

                // A 2xx reply with no body is delivered as an empty list rather than as an error.
                // Non-2xx replies go to onError with the error body text, or "" when there is
                // none.
                response?.takeIf { it.isSuccessful }
                    ?.let {
                        log("journeys() -> isSuccessful() -> True")
                        onJourneyDefinitionCallback.onSuccess(it.body() ?: emptyList())
                    } ?: response?.let {
                    log("journeys() -> isSuccessful() -> false -> Code -> ${it.code()}")
                    onJourneyDefinitionCallback.onError(it.code(), it.errorBody()?.string() ?: "")
                }
            }

            override fun onFailure(call: Call<List<JourneyDefinition>?>, t: Throwable) {
                log("journeys -> onFailure() -> Message -> ${t.localizedMessage}")
                onJourneyDefinitionCallback.onError(
                    getErrorNumber(t),
                    t.localizedMessage ?: ""
                )
            }
        })
    }

    /**
     * Login-then-fetch path used when no token is cached. The token from a successful login is
     * stored via setToken, so later calls skip the login.
     */
    private fun fullJourneysPipeline(credentials: Credentials) {

        mEnterpriseAPI.login(
            credentials.username,
            credentials.password,
            credentials.area,
            credentials.grantType
        ).apply {
            log("login -> link -> ${request().url()}")
        }.enqueue(object : Callback<ResponseLogin?> {
            override fun onResponse(
                call: Call<ResponseLogin?>,
                response: Response<ResponseLogin?>
            ) {
                if (response!!.isSuccessful()) {
                    log("login -> isSuccessful() -> true")
                    // A 2xx login whose body has no token still goes through forwardError. Because
                    // a successful response has no error body, the callback receives its 2xx code
                    // with empty text, for example onError(200, "").
                    val token = response.body()?.token
                    //Forward error if any
                    token?.let {
                        this@EnterpriseService.credentials?.setToken(token)
                        serverCallJourneyDefinitions(token)
                    } ?: forwardError(
                        onJourneyDefinitionCallback, response
                    )
                } else {
                    forwardError(onJourneyDefinitionCallback, response)
                }
            }

            override fun onFailure(
                call: Call<ResponseLogin?>,
                t: Throwable
            ) {
                log("login -> onFailure() -> Message -> " + t.localizedMessage)
                onJourneyDefinitionCallback.onError(
                    getErrorNumber(t),
                    t.localizedMessage ?: ""
                )
            }
        })
    }

    /**
     * Same login-then-send shape as fullJourneysPipeline, ending in serverCallLiveness with the
     * new token.
     */
    private fun fullLivenessPipeline(
        results: RequestLiveness,
        isJsonRequest: Boolean,
        credentials: Credentials,
        listener: OnDocumentSubmittedListener
    ) {

        mEnterpriseAPI.login(
            credentials.username,
            credentials.password,
            credentials.area,
            credentials.grantType
        ).apply {
            log("login -> link -> ${request().url()}")
        }.enqueue(object : Callback<ResponseLogin?> {
            override fun onResponse(
                call: Call<ResponseLogin?>,
                response: Response<ResponseLogin?>
            ) {
                if (response!!.isSuccessful()) {
                    log("login -> isSuccessful() -> true")
                    val token = response.body()?.token

                    //Forward error if any
                    token?.let {
                        this@EnterpriseService.credentials?.setToken(it)
                        serverCallLiveness(it, results, isJsonRequest, listener)
                    } ?: forwardError(listener, response)
                } else {
                    forwardError(listener, response)
                }
            }

            override fun onFailure(call: Call<ResponseLogin?>, t: Throwable) {
                log("login -> onFailure() -> Message -> ${t.localizedMessage}")
                listener.onError(getErrorNumber(t), t.localizedMessage ?: "")
            }
        })
    }

    /**
     * Reports a login failure as the HTTP code plus the error body text, or "" when there is none.
     * A null response produces no callback at all.
     */
    private fun forwardError(listener: OnDocumentSubmittedListener, response: Response<ResponseLogin?>?) {
        response?.let {
            log("login -> isSuccessful() -> false  Code -> ${it.code()}")

            listener.onError(it.code(), it.errorBody()?.string() ?: "")
        }
    }

    /**
     * Behaves the same as the overload above, but for journey-definition callbacks; two overloads
     * exist because the listener types differ.
     */
    private fun forwardError(
        listener: OnJourneyDefinitionCallback,
        response: Response<ResponseLogin?>?
    ) {
        response?.let {
            log("login -> isSuccessful() -> false  Code -> ${it.code()}")

            listener.onError(it.code(), it.errorBody()?.string() ?: "")
        }
    }

    private fun serverCallLiveness(
        token: String,
        request: RequestLiveness,
        isJsonRequest: Boolean,
        listener: OnDocumentSubmittedListener
    ) {

        // In JSON mode the RequestLiveness object is the body. Otherwise it becomes multipart
        // parts: JourneyId ("" when null), final result, failure reason, mapped action details
        // (empty list when null), checksum taken from placeHolder, and liveness metadata from
        // MetadataManager (empty list when absent).
        val call = if(isJsonRequest) {
            mEnterpriseAPI.liveness(token, "$COOKIE_PREFIX$token", request)
        } else {
            mEnterpriseAPI.liveness(token, "$COOKIE_PREFIX$token",
                MultipartBody.Part.createFormData("JourneyId", request.journeyId ?: ""),
                request.finalResult, request.livenessFailureReasonResult,
                ActionDetailMapper.mapToParts(request.actionDetails ?: listOf()),
                MultipartBody.Part.createFormData("checksum", request.placeHolder),
                MetadataMapper.mapToParts(MetadataManager.livenessMetadata?.metadata ?: listOf()))
        }

        // apply returns the same call, so the url is logged and then that call is enqueued.
        call.apply {
            log("login -> link -> ${request().url()}")
        }.enqueue(object : Callback<ResponseUpload?> {
            override fun onResponse(
                call: Call<ResponseUpload?>,
                response: Response<ResponseUpload?>
            ) {
                if (response!!.isSuccessful()) {
                    log("send() -> isSuccessful() -> True")
                    // The listener may receive null if a 2xx reply has no body.
                    listener.onDocumentUploadedResponse(response.body())
                } else {
                    log("send() -> isSuccessful() -> false -> Code -> ${response.code()}")
                    listener.onError(response.code(), response.errorBody()?.string() ?: "")
                }
            }

            override fun onFailure(call: Call<ResponseUpload?>, t: Throwable) {
                log("send -> onFailure() -> Message -> ${t.localizedMessage}")
                listener.onError(getErrorNumber(t), t.localizedMessage ?: "")
            }
        })
    }

    /**
     * True only when no token is present and either the user name or the password is missing. For
     * example, user "a", password "" and token "t" gives false, because the token alone is enough;
     * user "a", password "" and no token gives true.
     */
    fun isCredentialsEmpty(credentials: Credentials): Boolean =
        (TextUtils.isEmpty(credentials.username) || TextUtils.isEmpty(credentials.password)) && TextUtils.isEmpty(
            credentials.token
        )

    /**
     * loggingEnabled is checked on every call, so turning it on after construction takes effect
     * immediately.
     */
    internal fun log(message: String) {
        if (loggingEnabled) {
            Log.d(TAG, message)
        }
    }

    /**
     * The return inside let leaves upload right after handing off to serverCallSend, so the login
     * only runs when no token is cached.
     */
    private fun upload(credentials: Credentials, requestSend: RequestSend) {
        log("upload -> Started")

        credentials.token?.let { token ->
            serverCallSend(token, requestSend)
            return
        }

        fullPipelineUpload(credentials, requestSend)
    }

    private fun fullPipelineUpload(credentials: Credentials, requestSend: RequestSend) {

        val username = credentials.username
        val password = credentials.password

        // Every failure path (a non-2xx reply, a missing token or a transport error) ends at
        // mOnResponseUploadListener, and nothing is retried.
        mEnterpriseAPI.login(username, password, credentials.area, credentials.grantType).apply {
            log("login -> link -> ${request().url()}")
        }.enqueue(object : Callback<ResponseLogin?> {
            override fun onResponse(
                call: Call<ResponseLogin?>,
                response: Response<ResponseLogin?>
            ) {
                if (response!!.isSuccessful()) {
                    log("Upload -> isSuccessful() -> true")
                    response.body()?.token?.let {
                        this@EnterpriseService.credentials?.setToken(it)
                        log("Upload -> isSuccessful() -> true -> Token -> NotNull")
                        serverCallSend(it, requestSend)
                    }
                        ?: forwardError(
                            mOnResponseUploadListener, response
                        )
                } else {
                    forwardError(mOnResponseUploadListener, response)
                }
            }

            override fun onFailure(call: Call<ResponseLogin?>, t: Throwable) {
                log("login -> onFailure() -> Message -> ${t.localizedMessage}")
                mOnResponseUploadListener.onError(
                    getErrorNumber(t),
                    t.localizedMessage ?: ""
                )
            }
        })
    }

    private fun serverCallSend(token: String, requestSend: RequestSend) {
        // The token is passed raw and again with COOKIE_PREFIX, so "abc" is also sent as
        // "token=abc".
        mEnterpriseAPI.send(token, "$COOKIE_PREFIX$token", requestSend).apply {
            log("Upload -> link -> ${request().url()}")
        }.enqueue(object : Callback<ResponseUpload?> {
            override fun onResponse(
                call: Call<ResponseUpload?>,
                response: Response<ResponseUpload?>
            ) {
                if (response!!.isSuccessful()) {
                    log("send() -> isSuccessful() -> True")
                    mOnResponseUploadListener.onDocumentUploadedResponse(response.body())
                } else {
                    log("send() -> isSuccessful() -> false -> Code -> ${response.code()} -> Message -> ${response.message()}")
                    mOnResponseUploadListener.onError(
                        response.code(),
                        response.errorBody()?.string() ?: ""
                    )
                }
            }

            override fun onFailure(call: Call<ResponseUpload?>, t: Throwable) {
                log("send -> onFailure() -> Message -> ${t.localizedMessage}")
                mOnResponseUploadListener.onError(
                    getErrorNumber(t),
                    t.localizedMessage ?: ""
                )
            }
        })
    }

    /**
     * Same choice as upload: use the cached token if there is one, otherwise take the login path.
     */
    private fun callGetJourney(journeyGUID: String, credentials: Credentials) {
        log("callGetJourney -> Started")

        credentials.token?.let { token ->
            serverGetJourney(token, journeyGUID)
            return
        }


        fullPipelineJourneyGet(journeyGUID, credentials)
    }

    private fun fullPipelineJourneyGet(journeyGUID: String, credentials: Credentials) {

        val username = credentials.username
        val password = credentials.password

        mEnterpriseAPI.login(username, password, credentials.area, credentials.grantType)
            .enqueue(object : Callback<ResponseLogin?> {

                override fun onResponse(
                    call: Call<ResponseLogin?>,
                    response: Response<ResponseLogin?>
                ) {
                    // When the login is 2xx but has no token, the error carries that 2xx code and
                    // empty text, because errorBody is null for a successful response.
                    if (response!!.isSuccessful()) {
                        log("login -> isSuccessful() -> true")
                        response.body()?.token?.let { token ->
                            this@EnterpriseService.credentials?.setToken(token)
                            serverGetJourney(token, journeyGUID)

                        } ?: mOnGetJourneyListener.onError(
                            response.code(),
                            response.errorBody()?.string() ?: ""
                        )
                    } else {
                        log("login -> isSuccessful() -> false  Code -> " + response.code())
                        mOnGetJourneyListener.onError(
                            response.code(),
                            response.errorBody()?.string() ?: ""
                        )
                    }
                }

                override fun onFailure(call: Call<ResponseLogin?>, t: Throwable) {
                    log("login -> onFailure() -> Message -> ${t.localizedMessage}")
                    mOnGetJourneyListener.onError(
                        getErrorNumber(t),
                        t.localizedMessage ?: ""
                    )
                }
            })
    }

    private fun serverGetJourney(token: String, journeyGUID: String) {
        mEnterpriseAPI.retrieveJourney(token, "$COOKIE_PREFIX$token", journeyGUID)
            .enqueue(object : Callback<ResponseJourney?> {

                override fun onResponse(
                    call: Call<ResponseJourney?>,
                    response: Response<ResponseJourney?>
                ) {
                    if (response!!.isSuccessful()) {
                        log("retrieve() -> isSuccessful() -> True")
                        // The listener may receive null if the 2xx reply has no body.
                        mOnGetJourneyListener.onGetJourney(response.body())
                    } else {
                        log("retrieve() -> isSuccessful() -> false -> Code -> ${response.code()}")
                        // Here the HTTP reason phrase is forwarded, not the error body text that
                        // the upload and liveness paths pass on.
                        mOnGetJourneyListener.onError(
                            response.code(),
                            response.message()
                        )
                    }
                }

                override fun onFailure(call: Call<ResponseJourney?>, t: Throwable) {
                    log("retrieve -> onFailure() -> Message -> ${t.localizedMessage}")
                    mOnGetJourneyListener.onError(
                        getErrorNumber(t),
                        t.localizedMessage ?: ""
                    )
                }
            })
    }


    /**
     * A builder class for creating [EnterpriseService]
     */
    data class Builder(private var context: Context) {

        private var baseUrl: String? = null
        private var credentials: Credentials? = null
        private var loggingEnabled: Boolean = false
        private var certificates: List<Certificate> = emptyList()
        private var timeout = DEFAULT_TIMEOUT

        fun context(context: Context) = apply { this.context = context }

        /**
         * The url is normalised when it is set, so build always passes a url ending in a slash.
         */
        fun baseUrl(baseUrl: String) = apply { this.baseUrl = baseUrl.normalisedBaseURL() }

        fun credentials(credentials: Credentials) = apply { this.credentials = credentials }

        /**
         * Replaces any earlier credentials with a fresh Credentials object holding only the token.
         * A later credentials call replaces it in turn, so whichever is called last wins.
         */
        fun token(token: String) = apply {
            this.credentials = Credentials().setToken(token)
        }

        fun timeout(timeout: Int) = apply { this.timeout = timeout }

        fun loggingEnabled(loggingEnabled: Boolean) = apply { this.loggingEnabled = loggingEnabled }

        fun certificates(certificates: List<Certificate>) = apply {
            this.certificates = certificates
        }

        /**
         * When a base url was set, the network client is built immediately during construction.
         */
        fun build() = EnterpriseService(context, baseUrl, credentials, timeout, loggingEnabled, certificates)
    }

    companion object {

        private val TAG = "EnterpriseService"

        /**
         * In seconds, applied to both the read and the connect timeout.
         */
        const val DEFAULT_TIMEOUT = 60

        private const val COOKIE_PREFIX = "token="

        /**
         * Local codes passed to onError in place of an HTTP status when a request fails before any
         * response arrives. All three lie outside the HTTP status range, so callers can tell them
         * apart from server replies.
         */
        const val EXCEPTION_ERROR           = 9999
        const val EXCEPTION_TIMEOUT         = 9998
        const val EXCEPTION_SERVER_UNREACHABLE = 9997

        /**
         * Timeouts map to 9998. Socket errors, and host-lookup failures recognised by their
         * message text, map to 9997. Anything else maps to 9999; for example, an exception whose
         * message starts with "Unable to resolve host" yields EXCEPTION_SERVER_UNREACHABLE.
         */
        internal fun getErrorNumber(throwable: Throwable): Int = when{
            throwable is SocketTimeoutException -> EXCEPTION_TIMEOUT
            (throwable is SocketException) -> EXCEPTION_SERVER_UNREACHABLE
            throwable.message?.startsWith("Unable to resolve host") == true -> EXCEPTION_SERVER_UNREACHABLE
            else -> EXCEPTION_ERROR
        }

        // Retrofit requires base urls to end with a slash
        private fun String.normalisedBaseURL(): String {
            // A value such as "base" becomes "base/", and "base/" is returned unchanged, so
            // applying this twice is harmless.
            return if(!endsWith("/")) "$this/" else this
        }
    }
}
