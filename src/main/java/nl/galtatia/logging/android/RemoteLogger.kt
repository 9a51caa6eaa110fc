/*
 * Collects app, device and network facts into a LogMessage, mirrors them into the ReadIDSession's
 * own model objects, and sends the message in the background. create is the intended entry point.
 * It fetches or stores the session's shared LogMessage, builds the logger, and then runs logApp,
 * logDeviceInfo and logMobileCountryCode in that order. Each of those steps catches its own
 * exceptions and records them with logThrowable, so a failing step does not stop the later ones.
 * send posts the message on a thread pool through LogPoster and, when the session implements
 * AnalyticsSender, through the session as well.
 */
package nl.galtatia.logging.android

import android.content.Context
import android.os.Build
import android.telephony.TelephonyManager
import android.util.Log
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.logging.Level
import nl.galtatia.iddoc.connector.api.AnalyticsSender
import nl.galtatia.logging.SemanticLogger
import nl.galtatia.logging.data.App
import nl.galtatia.logging.data.DeviceInfo
import nl.galtatia.logging.data.Lib
import nl.galtatia.logging.data.LogMessage
import nl.galtatia.mrtd.model.ReadIDSession
import nl.galtatia.mrtd.model.ReadIDSessionInternalStateProxy

/**
 * Subclass of the SemanticLogger which sends logs to a custom server set in [LoggerConfiguration].
 */
class RemoteLogger(
    readIDSession: ReadIDSession?,
    logMessage: LogMessage,
    private val threadPool: ExecutorService,
    private val logPoster: LogPoster,
) : SemanticLogger(logMessage, readIDSession) {

    /**
     * Declared before the init block so its null initializer runs first and the init call then
     * sets it. If it were placed after init, the assigned session would be reset to null.
     */
    private var readIDSession: ReadIDSession? = null

    init {
        setReadIDSession(readIDSession)
    }

    // Do not use this constructor, use RemoteLogger.create() instead!
    private constructor(readIDSession: ReadIDSession?, logMessage: LogMessage) :
            this(readIDSession, logMessage, Executors.newCachedThreadPool(), LogPoster())

    /**
     * Keeps the session locally as well, so the log helpers and send can reach it.
     */
    override fun setReadIDSession(readIDSession: ReadIDSession?) {
        super.setReadIDSession(readIDSession)
        this.readIDSession = readIDSession

        if (readIDSession?.sessionId != null) {
            try {
                // Throws if sessionId is not UUID text. That error is ignored, and the message
                // keeps its previous identifier.
                val sessionId = UUID.fromString(readIDSession.sessionId)
                logMessage.identifier = sessionId
            } catch (ignore: RuntimeException) {
                // intentionally ignored
            }
        }
    }

    private fun logApp(context: Context?): RemoteLogger {
        try {
            if (context != null) {
                val pm = context.packageManager
                val pkg = context.packageName
                if (pm != null && pkg != null) {
                    val info = pm.getPackageInfo(pkg, 0)
                    val appInfo = pm.getApplicationInfo(pkg, 0)
                    // getApplicationLabel returns a CharSequence. If it is not a String, the cast
                    // throws, and the catch below records it.
                    val customerName = pm.getApplicationLabel(appInfo) as String

                    // Reuses the App already on the message, if there is one, so repeated calls
                    // update the same object.
                    val app = logMessage.app?: App()
                    with(app) {
                        setPackageName(pkg)
                        setAppVersion(info.versionName)
                        setCustomerName(customerName)
                    }
                    log(app)
                    // The same values are copied into the session's own App model, which is
                    // created if it is absent.
                    readIDSession?.let {
                        val readidApp = it.app ?: nl.galtatia.mrtd.model.App()
                        with(readidApp) {
                            packageName = pkg
                            appVersion = info.versionName
                            this.customerName =  customerName
                        }
                        log(readidApp)
                    }
                }
            }
        } catch (e: Exception) {
            logThrowable("RemoteLogger.logApp", e)
        }

        return this
    }

    private fun logDeviceInfo(context: Context?) = apply {
        try {

            val brand = Build.BRAND
            val manufacturer = Build.MANUFACTURER
            val model = Build.MODEL
            val osVersion = Build.VERSION.RELEASE
            // False both when the device has no NFC service and when context is null.
            val canNFC = context?.getSystemService(Context.NFC_SERVICE) != null

            val deviceInfo = logMessage.deviceInfo ?: DeviceInfo()
            with(deviceInfo) {
                setBrand(brand)
                setManufacturer(manufacturer)
                setModel(model)
                setOSVersion(osVersion)
                setPlatform("android")
                // The NFC flag is only written when a context exists, so a null context leaves any
                // earlier value in place.
                context?.let {
                    setCanReadNFC(canNFC)
                }
            }
            log(deviceInfo)
            // The session's DeviceInfo gets the same values, but this block does not set its NFC
            // flag.
            readIDSession?.let {
                val readIdDeviceInfo = it.deviceInfo ?: nl.galtatia.mrtd.model.DeviceInfo()
                with(readIdDeviceInfo) {
                    this.brand = brand
                    this.manufacturer = manufacturer
                    this.model = model
                    setOSVersion(osVersion)
                    platform = "android"
                }
                log(readIdDeviceInfo)
            }
        } catch (e: Exception) {
            logThrowable("RemoteLogger.logDeviceInfo", e)
        }
    }

    private fun logMobileCountryCode(context: Context?): RemoteLogger = apply {
        try {
            if (context != null) {
                val systemService = context
                    .getSystemService(Context.TELEPHONY_SERVICE)
                // A missing or unexpected telephony service quietly skips this step.
                val tm = if (systemService is TelephonyManager) systemService else null
                if (tm != null) {
                    // This is the ISO country code of the current network, which can be empty when
                    // there is no network.
                    val mcc = tm.networkCountryIso
                    val lib = logMessage.lib ?: Lib()
                    lib.setMobileCountryCode(mcc)
                    log(lib)
                    readIDSession?.let {
                        val modelLib = it.lib ?: nl.galtatia.mrtd.model.Lib()
                        modelLib.mobileCountryCode = mcc
                        log(modelLib)
                    }
                }
            }
        } catch (e: Exception) {
            logThrowable("RemoteLogger.logMobileCountryCode", e)
        }
    }

    private fun logThrowable(method: String, throwable: Throwable?) {
        if (throwable != null) {
            Log.w(TAG, method + ": " + throwable.message)
            // The error goes both to logcat and into the message itself as a WARNING entry.
            log(Level.WARNING, throwable)
        }
    }

    /**
     * Send the current message to the configured logging server.
     * Note: This is an asynchronous operation.
     */
    fun send() {
        // The message is captured once here, and the background task uses that same object.
        val logMessage = logMessage ?: return
        try {
            // Send logs in a separate thread.
            threadPool.execute {
                // The analytics post runs on a pool thread, so any failure it rethrows ends that
                // task rather than the caller. A full or shut-down pool surfaces instead as an
                // exception from execute, which is caught below.
                logPoster.sendAnalytics(logMessage)
                (readIDSession as? AnalyticsSender)?.sendAnalytics(logMessage)
            }
        } catch (e: Exception) {
            logThrowable("RemoteLogger.send", e)
        }
    }

    companion object {
        private const val TAG = "RemoteLogger"

        private const val LOG_MESSAGE_KEY = "LogMessage"

        /**
         * A null session gets a fresh, unshared message. Otherwise the message stored under
         * LOG_MESSAGE_KEY is reused, so every logger created for one session adds to the same
         * message.
         */
        private fun getLogMessageFromReadIDSession(readIDSession: ReadIDSession?): LogMessage {

            if (readIDSession == null) return LogMessage()
            var logMessage: LogMessage

            val holder = ReadIDSessionInternalStateProxy.getInternalState(
                readIDSession,
                LOG_MESSAGE_KEY
            )
            // A missing entry, or an entry of any other type, is replaced by a new holder so the
            // next call finds it.
            if (holder is LogMessageHolder) {
                logMessage = holder.logMessage
            } else {
                logMessage = LogMessage()
                ReadIDSessionInternalStateProxy.setInternalState(
                    readIDSession,
                    LOG_MESSAGE_KEY,
                    LogMessageHolder(logMessage)
                )
            }

            return logMessage
        }

        /**
         * Create a RemoteLogger for the given session, reusing the [LogMessage] stored in it.
         * Use this to create a new RemoteLogger. Do not use the constructor!
         *
         * @return a new RemoteLogger.
         */
        @JvmStatic
        fun create(context: Context?, readIDSession: ReadIDSession?): RemoteLogger {
            // The steps run in a fixed order on the returned logger, and each one adds its facts
            // to the shared message before send is called.
            val logMessage = getLogMessageFromReadIDSession(readIDSession)
            return RemoteLogger(readIDSession, logMessage)
                .logApp(context)
                .logDeviceInfo(context)
                .logMobileCountryCode(context)
        }
    }
}
