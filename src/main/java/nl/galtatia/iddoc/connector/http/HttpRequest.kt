/*
 * Builds and sends one authenticated HTTPS request per instance and hands back its response
 * through a future. The constructor opens the connection and fixes method, timeouts and headers
 * from the configuration and the optional body part. addHeader and setCustomTimeout may then
 * adjust it, and execute runs a RequestTask on a shared thread pool that writes the body, checks
 * the status and parses the reply. The companion holds state shared by every instance: the TLS
 * socket factory, which setupPinning replaces with one trusting only given certificates, the
 * thread pool and a process-wide cookie store.
 */
package nl.galtatia.iddoc.connector.http

import android.content.Context
import android.util.Base64
import android.util.Log
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.InputStream
import java.net.CookieHandler
import java.net.CookieManager
import java.net.HttpURLConnection
import java.net.URL
import java.security.KeyManagementException
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManagerFactory
import kotlin.jvm.JvmStatic
import nl.galtatia.iddoc.connector.api.ConnectorConfiguration
import nl.galtatia.iddoc.connector.http.request.MimeRequestPart
import nl.galtatia.iddoc.connector.http.response.HttpResponse
import nl.galtatia.iddoc.connector.http.util.CallbackFuture
import org.json.JSONException
import org.json.JSONObject

/**
 * A non-null postData makes the request a POST with that body, otherwise a GET; a null
 * acceptedContentTypes makes the Accept header ask for JSON only.
 */
class HttpRequest @Throws(IOException::class) constructor(
    requestURL: URL,
    config: ConnectorConfiguration,
    private val postData: MimeRequestPart? = null,
    acceptedContentTypes: Array<String>? = null
) {

    /**
     * openConnection does not connect yet, so headers and timeouts can still be set below; any URL
     * whose connection is not HTTPS, such as a plain http URL, is refused here before any header
     * work.
     */
    private val httpURLConnection: HttpURLConnection = when(val urlConnection = requestURL.openConnection()) {
        is HttpsURLConnection -> {
            urlConnection.apply {
                // Takes the companion's shared factory at construction time, so a later
                // setupPinning call affects only requests built after it.
                sslSocketFactory = socketFactory
            }
        }
        else -> throw IllegalArgumentException("Only HTTPS allowed")
    }

    /**
     * All setup must happen here or before execute, because HttpURLConnection rejects request
     * properties once the task has connected.
     */
    init {
        httpURLConnection.apply {
            // Defaults of 10 s to connect and 30 s to read; setCustomTimeout can replace them for
            // this request.
            connectTimeout = CONNECT_TIMEOUT
            readTimeout = READ_TIMEOUT
            if (postData != null) {
                requestMethod = HTTP_METHOD_POST
            } else {
                requestMethod = HTTP_METHOD_GET
            }
            // Add the custom headers to the request
            for ((key, value) in config.customHeaders) {
                // Custom headers go first, so any header set later with the same name (auth,
                // Accept, version or body headers) replaces the custom value.
                setRequestProperty(key, value)
            }
            // Set the authentication header
            when (config.authMethod) {
                ConnectorConfiguration.AuthMethod.READY_TOKEN ->
                    setRequestProperty(HTTP_HEADER_GALTATIA_READY_AUTHORIZATION, config.readyToken)
                ConnectorConfiguration.AuthMethod.ACCESSKEY ->
                    setRequestProperty(HTTP_HEADER_GALTATIA_AUTHORIZATION, config.accessKey)
                ConnectorConfiguration.AuthMethod.BASIC -> {
                    val basicAuthCredentials = config.basicAuthCredentials
                    // Kotlin's toByteArray uses UTF-8; for credentials "user" and "pw" the header
                    // value becomes "dXNlcjpwdw==" after the Basic prefix is omitted by the code
                    // as shown.
                    val basicAuthBytes = (basicAuthCredentials[0] + ":" + basicAuthCredentials[1]).toByteArray()
                    setRequestProperty(HTTP_HEADER_AUTHORIZATION, Base64.encodeToString(basicAuthBytes, Base64.NO_WRAP))
                }
                // A null OAuth token throws NullPointerException at the !! before any header is
                // set.
                ConnectorConfiguration.AuthMethod.OAUTH ->
                    setRequestProperty(HTTP_HEADER_AUTHORIZATION, createBearerValue(config.oAuthToken!!))
                else -> throw IOException("Unknown authorization method!")
            }
            if (acceptedContentTypes == null) {
                setRequestProperty(HTTP_HEADER_ACCEPT, CONTENT_TYPE_JSON)
            } else {
                // For ["image/png", "image/jpeg"] the header is "image/png, image/jpeg"; an empty
                // array yields an empty Accept value.
                setRequestProperty(HTTP_HEADER_ACCEPT, acceptedContentTypes.joinToString(", "))
            }
            setRequestProperty(HTTP_HEADER_ODATA_VERSION, ODATA_VERSION)
            setRequestProperty(HTTP_HEADER_CONNECTOR_API_VERSION, CONNECTOR_API_VERSION)
            // Body part headers, such as its content type, are set last and so override any
            // same-named header set above.
            postData?.getHeaders()?.forEach { (key, value) -> setRequestProperty(key, value) }
        }
    }

    /**
     * Uses addRequestProperty, which appends another value instead of replacing one; must be
     * called before execute.
     */
    internal fun addHeader(key: String?, value: String?){
        httpURLConnection.addRequestProperty(key, value)
    }

    /**
     * For token "abc" the result is "Bearer abc".
     */
    internal fun createBearerValue(token: String): String {
        return "$BEARER_VALUE_PREFIX$token"
    }

    /**
     * The future is handed to the shared pool and returned at once; the caller gets the
     * HttpResponse, or the exception thrown by RequestTask, from it.
     */
    internal fun execute(): CallbackFuture<HttpResponse> {
        val callbackFuture = CallbackFuture(RequestTask())
        threadPool.execute(callbackFuture)
        return callbackFuture
    }

    /**
     * Alter connection and read timeout of this request
     */
    internal fun setCustomTimeout(connectTimeoutMs: Int, readTimeoutMs: Int) {
        // Only takes effect if called before execute reaches the connection.
        httpURLConnection.apply {
            connectTimeout = connectTimeoutMs
            readTimeout = readTimeoutMs
        }
    }

    /**
     * Inner class so it reads the enclosing request's connection and body directly.
     */
    private inner class RequestTask : Callable<HttpResponse> {
        override fun call(): HttpResponse {
            try {
                // Write the POST body
                if (postData != null) {
                    // doOutput has to be true before outputStream is requested, or the connection
                    // refuses to give one.
                    httpURLConnection.doOutput = true
                    // use closes the stream once writeTo returns, ending the body before the
                    // response is read.
                    BufferedOutputStream(httpURLConnection.outputStream).use {
                        postData.writeTo(it)
                    }
                }

                // Execute the request
                // Grab the headers from the response
                val responseCode = httpURLConnection.responseCode
                // Only 200 and 201 count as success; every other code, including other 2xx and
                // redirects, ends in an HttpException.
                if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_CREATED) {
                    val headerFields: Map<String, List<String>> = httpURLConnection.headerFields

                    // Build the response from the headers and the buffered body stream
                    val bis = BufferedInputStream(httpURLConnection.inputStream)
                    // The finally block disconnects as soon as parsePart returns, so whatever the
                    // response needs from the body has to be read inside parsePart.
                    return HttpResponse.parsePart(headerFields, bis)
                } else {
                    throw HttpException(responseCode, httpURLConnection.responseMessage)
                }
            } finally {
                // Runs on success, on HttpException and on any IOException from the connection,
                // which then propagates out of call.
                httpURLConnection.disconnect()
            }
        }
    }

    companion object {
        private const val TAG = "HttpRequest"

        /**
         * Stays null if the static init fails, and is replaced wholesale by setupPinning.
         */
        private var socketFactory: SSLSocketFactory? = null

        private const val HTTP_HEADER_ODATA_VERSION = "OData-Version"
        private const val HTTP_HEADER_GALTATIA_AUTHORIZATION = "X-Galtatia-Authorization"
        const val HTTP_HEADER_GALTATIA_SESSION_AUTHORIZATION = "X-Galtatia-Session-Authorization"
        private const val HTTP_HEADER_GALTATIA_READY_AUTHORIZATION = "Galtatia-SaaS-Authorization"
        private const val HTTP_HEADER_AUTHORIZATION = "Authorization"
        private const val HTTP_HEADER_CONNECTOR_API_VERSION = "Connector-api-version"
        private const val BEARER_VALUE_PREFIX = "Bearer "
        private const val CONNECTOR_API_VERSION = "2"
        const val HTTP_METHOD_POST = "POST"
        const val HTTP_METHOD_GET = "GET"
        const val HTTP_METHOD_PUT = "PUT"

        const val HTTP_VERSION = "HTTP/1.1"
        const val HTTP_NEWLINE = "\r\n"
        private const val CONNECT_TIMEOUT = 10000
        private const val READ_TIMEOUT = 30000
        private const val ODATA_VERSION = "4.0"

        // Commonly used HTTP content-types
        const val CONTENT_TYPE_MULTIPART_MIXED = "multipart/mixed"
        const val CONTENT_TYPE_BINARY = "application/octet-stream"
        const val CONTENT_TYPE_JPEG2000 = "image/jp2"
        const val CONTENT_TYPE_JPEG2000_ALT = "image/jpeg2000"
        const val CONTENT_TYPE_JPG = "image/jpeg"
        const val CONTENT_TYPE_PNG = "image/png"
        const val CONTENT_TYPE_JSON = "application/json"
        const val CONTENT_TYPE_TEXT = "text/plain"
        const val CONTENT_TYPE_HTTP = "application/http"

        // Commonly used headers
        const val HTTP_HEADER_CONTENT_LENGTH = "Content-Length"
        const val HTTP_HEADER_CONTENT_TYPE = "Content-Type"
        const val HTTP_HEADER_ACCEPT = "Accept"
        const val HTTP_HEADER_GALTATIA_DATE = "X-Galtatia-Date"

        private const val ERROR_TLS_SOCKET_FACTORY_INIT = "Exception setting up TLS socket factory"
        private const val ERROR_KEY_STORE_EXCEPTION = "Error initializing keystore"
        private const val ERROR_KEY_STORE_INIT = "Error initializing keystore, should never happen"

        /**
         * A cached pool grows one thread per concurrent request and reuses idle threads.
         */
        private val threadPool: ExecutorService = Executors.newCachedThreadPool()

        /**
         * Runs once, when the class is first used; a failure to create the default factory is only
         * logged.
         */
        init {
            try {
                socketFactory = TlsSocketFactory()
            } catch (e: KeyManagementException) {
                Log.e(TAG, ERROR_TLS_SOCKET_FACTORY_INIT, e)
            } catch (e: NoSuchAlgorithmException) {
                Log.e(TAG, ERROR_TLS_SOCKET_FACTORY_INIT, e)
            }
            val cookieManager = CookieManager()
            // Installs a process-wide default cookie store, so cookies set by one response are
            // sent with later requests; it replaces any default handler set before.
            CookieHandler.setDefault(cookieManager)
        }

        @JvmStatic
        @Throws(CertificateException::class)
        fun setupPinning(context: Context, certificates: Int) {
            // certificates is a raw resource identifier whose stream is parsed and closed by the
            // InputStream overload.
            val istr = context.resources.openRawResource(certificates)
            setupPinning(istr)
        }

        @JvmStatic
        @Throws(CertificateException::class)
        fun setupPinning(certificates: String) {
            // Expects certificate text, such as PEM blocks, encoded as UTF-8 bytes.
            val istr = ByteArrayInputStream(certificates.toByteArray())
            setupPinning(istr)
        }

        @JvmStatic
        @Throws(CertificateException::class)
        fun setupPinning(certificatesInput: InputStream) {
            // Get all the certificates contained in the input stream
            val cf = CertificateFactory.getInstance("X.509")
            // Reads every certificate in the stream; failing parsing throws CertificateException
            // from here.
            val cas = cf.generateCertificates(certificatesInput)
            try {
                // The stream is closed here even when the caller opened it, and a close failure is
                // only logged.
                certificatesInput.close()
            } catch (e: IOException) {
                Log.w(TAG, "Unable to close certificate stream", e)
            }

            // Check if any certificates actually got parsed
            if (cas.isEmpty()) {
                throw CertificateException("Input does not contain any certificates")
            }

            // Set up a basic keystore with the loaded certificates
            val ks: KeyStore
            try {
                ks = KeyStore.getInstance(KeyStore.getDefaultType())
            } catch (e: KeyStoreException) {
                Log.wtf(TAG, "Error getting instance of default keystore type, should never happen", e)
                throw CertificateException("Error getting instance of default keystore type", e)
            }
            try {
                // Loading with null creates an empty keystore that holds only the entries added
                // below.
                ks.load(null, null)
            } catch (e: NoSuchAlgorithmException) {
                Log.wtf(TAG, ERROR_KEY_STORE_INIT, e)
                throw CertificateException(ERROR_KEY_STORE_EXCEPTION, e)
            } catch (e: IOException) {
                Log.wtf(TAG, ERROR_KEY_STORE_INIT, e)
                throw CertificateException(ERROR_KEY_STORE_EXCEPTION, e)
            }
            for ((index, ca) in cas.withIndex()) {
                try {
                    // Aliases are numbered by position: ca0, ca1 and so on, so every parsed
                    // certificate gets a distinct entry.
                    ks.setCertificateEntry("ca$index", ca)
                } catch (e: KeyStoreException) {
                    Log.wtf(TAG, ERROR_KEY_STORE_INIT, e)
                    throw CertificateException(ERROR_KEY_STORE_EXCEPTION, e)
                }
            }

            // Set up a trust manager
            val trustManagerFactory: TrustManagerFactory
            val tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm()
            try {
                trustManagerFactory = TrustManagerFactory.getInstance(tmfAlgorithm)
            } catch (e: NoSuchAlgorithmException) {
                Log.wtf(TAG, "Error initializing TrustManagerFactory with default algorithm, should never happen", e)
                throw CertificateException("Error initializing TrustManagerFactory with default algorithm", e)
            }
            try {
                // The trust managers then accept only server chains that lead to one of the loaded
                // certificates.
                trustManagerFactory.init(ks)
            } catch (e: KeyStoreException) {
                Log.e(TAG, "Error initializing TrustManagerFactory with keystore", e)
                throw CertificateException("Error initializing TrustManagerFactory with keystore", e)
            }

            // Set up an SSLContext
            val sc: SSLContext
            try {
                sc = SSLContext.getInstance("TLS")
            } catch (e: NoSuchAlgorithmException) {
                Log.e(TAG, "Error acquiring SSL context", e)
                throw CertificateException("Error acquiring SSL context", e)
            }
            try {
                // No key managers means no client certificate is offered; the null random source
                // lets the platform choose one.
                sc.init(null, trustManagerFactory.trustManagers, null)
            } catch (e: KeyManagementException) {
                Log.e(TAG, "Error initializing SSL context", e)
                throw CertificateException("Error initializing SSL context", e)
            }

            // Every failure above surfaces as CertificateException, so the previous factory is
            // kept unless all steps succeed.
            socketFactory = TlsSocketFactory(sc)
        }

        @JvmStatic
        internal fun validOAuthToken(oAuthToken: String?): Boolean {
            if (oAuthToken == null) {
                return false
            }

            @Suppress("MagicNumber")  // jwt consists of 3 parts
            if (oAuthToken.split(".").size != 3) {
                return false
            }
            val body: JSONObject
            try {
                val part = oAuthToken.split(".")[1]
                // The middle part is the JWT payload, encoded base64url without padding.
                val bodyBytes = Base64.decode(part, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
                body = JSONObject(String(bodyBytes))
            } catch (e: IllegalArgumentException) {
                Log.w(TAG, "Unable to decode token: no base64", e)
                return false
            } catch (e: JSONException) {
                Log.w(TAG, "Unable to decode token: no json", e)
                return false
            }

            if (!body.has("exp")) {
                Log.w(TAG, "Refusing jwt without expiry field")
                return false
            }

            val exp: Long
            try {
                // getLong throws JSONException when the value cannot be read as a number.
                exp = body.getLong("exp")
            } catch (e: JSONException) {
                Log.w(TAG, "Expiry field in JWT is not a timestamp", e)
                return false
            }

            // exp is in seconds, currentTimeMillis in ms
            val timestamp = System.currentTimeMillis()/1000

            // Integer division truncates, so at 1000500 ms the time is 1000 s and an exp of 1000
            // still counts as valid; at 1001000 ms it is expired.
            val expired = exp  < timestamp
            if (expired ) {
                Log.i(TAG, "JWT Token is expired")
            }
            return !expired
        }
    }

}
