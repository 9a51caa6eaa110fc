/*
 * Holds the backend connection settings: the credential to authenticate with, the HTTPS base URL,
 * the retry count and wait, pinned public keys and extra headers. Each credential setter also
 * records its kind in authMethod, so the credential set last decides the method, even though
 * earlier credentials stay stored. The baseURL setter rejects non-HTTPS URLs and adds a trailing
 * slash to the path. Pins are added through addApplicationLevelTransportPin and read through a
 * read-only view.
 */
package nl.galtatia.iddoc.connector

import java.io.Serializable
import java.net.MalformedURLException
import java.net.URL
import java.util.Collections
import nl.galtatia.iddoc.connector.api.ConnectorConfiguration

class MRTDConnectorConfiguration : ConnectorConfiguration, Serializable {

    /**
     * Null until a credential setter or setBasicAuthCredentials runs, and only those change it.
     */
    override var authMethod: ConnectorConfiguration.AuthMethod? = null
        private set

    /**
     * AccessKey for the backend
     *
     * @param accessKey The access key for the backend
     */
    override var accessKey: String? = null
        set(value) {
            field = value
            // This runs even when value is null, so clearing the key still selects ACCESSKEY.
            authMethod = ConnectorConfiguration.AuthMethod.ACCESSKEY
        }

    /**
     * ReadyToken for the backend
     *
     * @param readyToken The ReadyToken for the backend
     */
    override var readyToken: String? = null
        set(value) {
            field = value
            authMethod = ConnectorConfiguration.AuthMethod.READY_TOKEN
        }

    private var username: String? = null
    private var password: String? = null

    /**
     * The OAuth 2.0 token for the backend
     *
     * @param oAuthToken The OAuth 2.0 token for the backend
     */
    override var oAuthToken: String? = null
        set(value) {
            field = value
            authMethod = ConnectorConfiguration.AuthMethod.OAUTH
        }

    override var baseURL: URL = URL("https://backend.example/odata/v1/ODataServlet/")
        set(apiBaseUrl) {
            // The default URL above is stored straight into the backing field, so only later
            // assignments pass through this check.
            require(apiBaseUrl.protocol == "https") { "Trying to send privacy sensitive data over" + " an unencrypted HTTP connection: " + apiBaseUrl + ". Please use HTTPS" }

            var url = apiBaseUrl
            if (url.path != null && !url!!.path.endsWith("/")) {
                try {
                    url = URL(url, url!!.path + "/")
                } catch (e: MalformedURLException) {
                    throw IllegalArgumentException("Malformed URL: $url")
                }
            }
            field = url
        }


    override var httpRetries = HTTP_RETRIES_DEFAULT

    override var httpWaitPeriod = HTTP_WAIT_PERIOD_DEFAULT

    private val internalApplicationLevelTransportPins = mutableListOf<String>()
    /**
     * This is a live view, so pins added later through addApplicationLevelTransportPin show up
     * here.
     */
    override val applicationLevelTransportPins: List<String> =
            Collections.unmodifiableList(internalApplicationLevelTransportPins)

    override var customHeaders = emptyMap<String, String>()

    fun addApplicationLevelTransportPin(pin: String) {
        internalApplicationLevelTransportPins.add(pin)
    }

    /**
     * Builds a new two-element array on each read, and both entries stay null until
     * setBasicAuthCredentials is called.
     */
    override val basicAuthCredentials: Array<String?>
        get() = arrayOf(username, password)

    /**
     * Sets the username and password to use in HTTP Basic Authentication with the backend service.
     */
    fun setBasicAuthCredentials(username: String?, password: String?) {
        this.username = username
        this.password = password
        authMethod = ConnectorConfiguration.AuthMethod.BASIC
    }

    companion object {
        private const val serialVersionUID = 1L
        private const val HTTP_RETRIES_DEFAULT = 5
        /**
         * 30 seconds, in milliseconds.
         */
        private const val HTTP_WAIT_PERIOD_DEFAULT = 30 * 1000L
    }
}
