package nl.galtatia.iddoc.connector.api

import java.io.Serializable
import java.net.URL

/**
 * Configuration to provide access and description to the backend for MRTD related data.
 *
 */
interface ConnectorConfiguration : Serializable {

    /**
     * Get the accessKey which can be used to authenticate against the backend
     *
     * @return An access key
     */
    val accessKey: String?

    /**
     * Get the ReadyToken which can be used to authenticate against the backend
     *
     * @return A Ready Token
     */
    val readyToken: String?

    /**
     * Get the Bearer Token which can be used to authenticate against the backend
     *
     * @return A Bearer Token
     */
    val oAuthToken: String?

    /**
     * This method retrieves the base URL for the backend
     *
     * @return the URL connected to the backend
     */
    val baseURL: URL

    /**
     * Provide a list of permitted public keys to enable Application Level Transport Pins
     *
     * @return A list of public keys
     */
    val applicationLevelTransportPins: Collection<String>

    /**
     * Get how often the backend should be called when requests fail.
     *
     * @return The number of HTTP retries
     */
    val httpRetries: Int

    /**
     * Get how long (in milliseconds) to wait between retries when requests fail.
     *
     * @return The number of ms to wait between retries
     */
    val httpWaitPeriod: Long

    /**
     * Returns the username and password to use in HTTP Basic Authentication with the backend
     * service.
     * @return Array with username and password
     */
    val basicAuthCredentials: Array<String?>

    /**
     * Returns authentication method selected for backend
     * @return Selected authentication method
     */
    val authMethod: AuthMethod?

    val customHeaders: Map<String, String>

    /**
     * Supported authentication methods
     */
    enum class AuthMethod {
        /**
         * Generated Access-key based authentication method
         */
        ACCESSKEY,

        /**
         * Generated Ready-token based authentication method
         */
        READY_TOKEN,

        /**
         * Basic authentication with username-password
         */
        BASIC,

        /**
         * OAuth 2.0 token based authentication method
         */
        OAUTH
    }
}
