package com.pelmelin.core.flows.base

import com.pelmelin.core.configuration.DateFormat
import com.pelmelin.core.configuration.DateSeparator
import com.pelmelin.core.configuration.Language
import com.pelmelin.core.configuration.ScreenOrientation
import com.pelmelin.core.configuration.UIResources
import com.pelmelin.core.events.ReadIDTracker
import java.net.MalformedURLException
import java.net.URL
import nl.galtatia.mrtd.model.ReadIDSession

/**
 * Settings shared by every flow; setters that validate throw IllegalArgumentException and keep the
 * previous value on failure.
 */
abstract class Flow {
    /**
     * Access key to be sent with each action over the REST API as an 'Authorization' header.
     */
    var accessKey: String? = null

    /**
     * The list of PINs for application level encryption. Optional.
     *
     * If null, no application level encryption will set when committing session results.
     *
     * The first element of the list will be used for application level encryption. If this fails (for example
     * the customer account does not support application level encryption with that PIN), the second element
     * in the list will be used and so on.
     */
    var applicationLevelEncryptionPins: List<String>? = null
        set(value) {
            // Null disables application level encryption, but an empty list throws, so "no pins"
            // must be expressed as null.
            if (value != null && value.isEmpty()) throw IllegalArgumentException("Application level encryption pins cannot be empty!"); else field = value
        }

    /**
     * The time in milliseconds the app is allowed to stay in the background before the process is reset.
     */
    var backgroundTimeout: Long = 900000

    /**
     * The base url for the REST service.
     *
     * The base url should use the HTTPS scheme.
     * null values and empty strings will result in an exception being thrown.
     *
     * If the base URL does not end with a forward slash, one will be added for you.
     */
    var baseURL: String = "https://saas.service.example:443/odata/v1/ODataServlet/"
        set(value) {
            // Validation runs before the assignment, so a rejected URL never replaces the current
            // one.
            urlSanityCheck(value)
            field = value
            if (!value.endsWith("/")) field += "/"
        }

    /**
     * The date format that is used when displaying dates.
     *
     * Each of the fields can be configured independent of each other.
     *
     * See DateFormat for examples.
     */
    var dateFormat: DateFormat = DateFormat.YYMMDD

    /**
     * The date separator when displaying dates.
     *
     * Buttons in DatePickers can be configured independent of this.
     */
    var dateSeparator: DateSeparator = DateSeparator.HYPHENS

    /**
     * The amount of times you want the instructions audio file to play. Defaults to -1 (infinite loop).
     *
     * Only applicable if shouldShowInstructionCarousel is true.
     */
    var instructionsPlayCount: Int = -1

    /**
     * The language to be used.
     */
    var language: Language? = null

    /**
     * OAuth token to be sent with each action over the REST API as an 'Authorization' header.
     */
    var oAuthToken: String? = null

    /**
     * The 'opaque ID' is a string with a maximum length of 255 characters
     * that the SDK user can set for each scan.
     *
     * Optional. Default is null.
     *
     * Strings longer than 255 characters will result in an exception being thrown.
     */
    var opaqueID: String? = null
        set(value) {
            // The limit is counted in UTF-16 chars via String.length, so 255 is accepted and 256
            // throws.
            if (value != null && value.length > 255) throw IllegalArgumentException("The opaque ID cannot be longer than 255 characters!"); else field = value
        }

    /**
     * The session object.
     *
     * This object is responsible to host all information and settings regarding the session.
     */
    var readIDSession: ReadIDSession? = null

    /**
     * Additional prevention of a session commit.
     *
     * This variable can be set to true if the front-end user wants to prevent the commitment of a session for extra protection.
     * This can be used if the user sees that there is any issue with the result of the process.
     *
     * Default is false.
     */
    @get:JvmName("preventSessionCommit")
    var preventSessionCommit: Boolean = false

    /**
     * The tracker object.
     *
     * This object will track all events taking place in the SDK. You can provide your own implementation.
     *
     * If null, the current tracker will not be overwritten.
     */
    var readIDTracker: ReadIDTracker? = null
        set(value) {
            // Null assignments are ignored rather than clearing the tracker, so once set a tracker
            // can only be replaced, never removed.
            if (value != null) field = value
        }

    /**
     * Defines what the screen orientation for the ReadIDFlowActivity should be.
     */
    var screenOrientation: ScreenOrientation = ScreenOrientation.PORTRAIT_ONLY

    /**
     * Sets whether screenshots are allowed.
     *
     * If set to false, screenshots will be prevented by setting FLAG_SECURE on the ReadIDFlowActivity's window.
     *
     * Optional. Default is false.
     */
    @get:JvmName("shouldAllowScreenshots")
    var shouldAllowScreenshots = false

    /**
     * Sets whether personal data should be masked in the VIZResultScreen and NFCResultScreen.
     *
     * Optional. Default is false.
     */
    @get:JvmName("shouldMaskPersonalData")
    var shouldMaskPersonalData = false

    /**
     * Indicates if the instructions should only be shown on the first use and be hidden in the next ReadIDFallbackActivity instances.
     *
     * Optional. Default is true.
     */
    @get:JvmName("shouldOnlyShowInstructionsOnFirstUse")
    var shouldOnlyShowInstructionsOnFirstUse: Boolean = true

    /**
     * Indicates if the communication with the ODATA server should use SSL pinning.
     *
     * Optional. Default is true.
     */
    @get:JvmName("shouldUsePinning")
    var shouldUsePinning: Boolean = true

    /**
     * Should tracing or debugging be enabled. Defaults to false.
     *
     * Leave disabled for production use.
     */
    var isDebugEnabled = false

    /**
     * User interface resources.
     */
    @get:JvmName("getUIResources")
    @set:JvmName("setUIResources")
    var uiResources = UIResources()

    /**
     * Checks that the base URL is not empty, is well-formed and uses HTTPS.
     *
     * @param baseUrl url to check
     */
    private fun urlSanityCheck(baseUrl: String) {
        // Reached only for an empty string; a Kotlin String parameter cannot be null here.
        if (baseUrl.isEmpty()) throw IllegalArgumentException("The base URL should not be null or empty!")

        try {
            // java.net.URL checks only syntax and a known protocol; it does not contact the host.
            val url = URL(baseUrl)
            // The protocol comparison is exact and lower case, as java.net.URL reports the scheme.
            if (url.protocol != "https") throw IllegalArgumentException("The given base URL makes use of HTTP. Only HTTPS is allowed!")
        } catch (e: MalformedURLException) {
            // The cause is dropped; only the generic message reaches the caller.
            throw IllegalArgumentException("The given base URL is malformed!")
        }
    }

    /**
     * Set one or more pins to be used for application level encryption.
     *
     * @param applicationLevelEncryptionPins varargs parameter.
     */
    fun setApplicationLevelEncryptionPins(vararg applicationLevelEncryptionPins: String) {
        // Uses the property setter, so an empty vararg call throws instead of disabling
        // encryption.
        this.applicationLevelEncryptionPins = applicationLevelEncryptionPins.toList()
    }
}
