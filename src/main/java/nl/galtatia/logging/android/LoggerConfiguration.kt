/*
 * Holds the process-wide switch and target URL used by LogPoster. The URL is set from a built-in
 * default when the object is first used. setUrl rejects empty strings and any protocol other than
 * https.
 */
package nl.galtatia.logging.android

import android.util.Log
import java.net.MalformedURLException
import java.net.URL

/**
 * Object for handling the RemoteLogger configuration.
 */
object LoggerConfiguration {
    private const val LOG_SERVER_URL = "https://logs.example"

    /**
     * Starts false, so nothing is posted until a caller sets it to true.
     */
    var isEnabled = false

    var url: URL? = null
        private set

    init {
        try {
            // A bad default is only logged, which leaves url null.
            setUrl(LOG_SERVER_URL)
        } catch (e: MalformedURLException) {
            Log.w("LoggerConfiguration", "LoggerConfiguration: " + e.message)
        }
    }

    @Throws(MalformedURLException::class)
    fun setUrl(url: String?) {
        // Null or "" is rejected with the same exception type a malformed URL would raise.
        if (url.isNullOrEmpty()) {
            throw MalformedURLException("url is null or empty")
        }

        val remoteUrl = URL(url)
        if (remoteUrl.protocol != "https")
            throw MalformedURLException("Unsupported protocol: " + remoteUrl.protocol)

        this.url = remoteUrl
    }
}
