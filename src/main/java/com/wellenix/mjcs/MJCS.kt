package com.wellenix.mjcs

import android.content.Context
import android.util.Log
import com.renvovo.idscan.bento.enterprice.metadata.GeneralMetadata
import com.renvovo.idscan.bento.enterprice.metadata.MetadataManager

/**
 * Entry point of the capture SDK: init by the host, the debug log and the host's configuration of
 * the capture screens.
 */
object MJCS {

    /** What the host may change: the logo on the camera screen and who handles the scanner's cancel. */
    class Configuration {
        var mjcsLogoShow: Boolean = true
        var isOverrideDocumentScannerCancelEnabled: Boolean = false
    }

    @JvmStatic
    val configuration = Configuration()

    /** Logging is on unless the host turns it off. */
    @JvmStatic
    var isLoggingEnabled = true

    internal var context: Context? = null
        private set

    /**
     * Keeps the application context and prepares the device metadata that goes with the first
     * upload.
     */
    @JvmStatic
    fun init(context: Context) {
        // Only the application context is kept, so this object never holds a destroyed activity.
        this.context = context.applicationContext
        // CustomerJourneyStory.start replaces this with metadata that also carries the journey
        // type and which quality checks are on.
        MetadataManager.generalMetadata = GeneralMetadata(context.applicationContext)
    }

    @JvmStatic
    fun logD(tag: String, message: String) {
        // Both log helpers drop the message once the host turns logging off.
        if (isLoggingEnabled) Log.d(tag, message)
    }

    @JvmStatic
    fun logI(tag: String, message: String) {
        if (isLoggingEnabled) Log.i(tag, message)
    }
}
