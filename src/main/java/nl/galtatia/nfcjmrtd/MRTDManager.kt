/*
 * Entry point for reading an identity document over NFC: it toggles foreground dispatch, builds
 * BAC or BAP access keys and starts reads. readDocument creates a ReadTask that checks the license
 * expiry, logs the read configuration, registers an NFC adapter state receiver, installs the
 * bitmap image decoder once and enables reader mode with a ReaderSession as callback. For each
 * discovered tag, ReaderSession builds an AA challenge, resets the EAC-CA callbacks when the
 * session id changes, raises the IsoDep timeout and starts an MRTDReadingTask. The object-level
 * fields are shared by all reads, so repeated reads with the same key hash keep their first start
 * time, and taps within one session reuse the same CA callbacks. Cancelling a ReadTask disables
 * reader mode, cancels the running reading task and unregisters the receiver.
 */
package nl.galtatia.nfcjmrtd

import android.app.Activity
import android.app.AlertDialog
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.IsoDep
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.util.Linkify
import android.util.Log
import android.view.View
import android.widget.TextView

import java.lang.ref.WeakReference
import java.security.SecureRandom
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale

import kotlin.jvm.JvmStatic
import kotlin.math.max

import nl.galtatia.euedl.service.BAPKey
import nl.galtatia.iddoc.connector.data.ActiveAuthenticationChallengeProvider
import nl.galtatia.iddoc.connector.data.ChipAuthenticationChallengeProvider
import nl.galtatia.mrtd.BlindedCAParameters
import nl.galtatia.mrtd.EACCACallbacks
import nl.galtatia.mrtd.model.Image
import nl.galtatia.mrtd.model.NFCSession
import nl.galtatia.mrtd.model.ReadIDSession
import nl.galtatia.mrtd.util.Cancellable
import nl.galtatia.nfcjmrtd.imagedecoders.BitmapImageDecoder
import nl.galtatia.nfcjmrtd.utils.ElapsedClock
import nl.galtatia.nfcjmrtd.utils.NfcHelper
import nl.galtatia.nfcjmrtd.utils.SessionStateStore

import org.jmrtd.AccessKeySpec
import org.jmrtd.BACKey

object MRTDManager {

    private const val TAG = "MRTDManager"
    /**
     * Guards decodersInitialized so that Image.addDecoder runs at most once per process, even when
     * reads start on different threads.
     */
    private val decoderLock = Any()
    private var decodersInitialized = false

    /**
     * Created lazily by applyEacCa and passed to each MRTDReadingTask; it is set to null when a
     * tag arrives under a different session id.
     */
    private var eacCACallback: EACCACallbacks? = null
    /**
     * Session id of the most recent tag, compared in startRead to detect a new session.
     */
    private var sessionID: String? = null
    /**
     * Set by createReaderCallback when the key hash changes; startRead requires it to be non-null
     * before a tag can be read.
     */
    private var lastStartTime: ElapsedClock.ElapsedMark? = null
    /**
     * Starts at zero, so the first read with any nonzero key hash records a start time.
     */
    private var lastAccessKeyHash: Long = 0L

    @JvmStatic
    fun disableForegroundDispatcher(activity: Activity?) {
        // Returns quietly for a missing, destroyed or finishing activity, so the adapter is never
        // called with an activity that is going away.
        if (activity == null || activity.isDestroyed || activity.isFinishing) return

        val adapter = NfcHelper.getNfcAdapter(activity)
        if (adapter != null) {
            adapter.disableForegroundDispatch(activity)
        } else {
            Log.e(TAG, "Unable to disable foreground dispatcher!")
        }
    }

    @JvmStatic
    fun enableForegroundDispatcher(activity: Activity?) {
        if (activity == null || activity.isDestroyed || activity.isFinishing) return

        // Above API level R, Android requires every PendingIntent to state its mutability; it is
        // mutable so that the NFC service can add the tag extras to the intent.
        val flags = if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R)
            PendingIntent.FLAG_MUTABLE else 0
        // Relaunches the same activity class. Because the filters and tech lists passed below are
        // null, every tag is delivered as ACTION_TAG_DISCOVERED.
        val pendingIntent = PendingIntent.getActivity(
            activity,
            0,
            Intent(activity, activity.javaClass),
            flags
        )

        val adapter = NfcHelper.getNfcAdapter(activity)
        if (adapter != null) {
            adapter.enableForegroundDispatch(activity, pendingIntent, null, null)
        } else {
            Log.e(TAG, "Unable to enable foreground dispatcher!")
        }
    }

    /**
     * Matches the ACTION_TAG_DISCOVERED intents produced by the wildcard dispatch above; returns
     * false for a null intent.
     */
    @JvmStatic
    fun isNFCTagDiscovered(intent: Intent?): Boolean =
        intent != null && NfcAdapter.ACTION_TAG_DISCOVERED == intent.action

    /**
     * Passes the three strings to the JMRTD BACKey unchanged; no formatting or validation happens
     * here.
     */
    @JvmStatic
    fun newBACKey(
        documentNumber: String,
        dateOfBirth: String,
        dateOfExpiry: String
    ): AccessKeySpec = BACKey(documentNumber, dateOfBirth, dateOfExpiry)

    @JvmStatic
    fun newBAPKey(sai: String): AccessKeySpec = BAPKey(sai)

    /**
     * Returns the ReadTask, which the caller must cancel to disable reader mode and unregister the
     * receiver. The task is returned even when start did nothing, for example with an expired
     * license. When no NFC adapter exists, the UnsupportedOperationException from enableReaderMode
     * propagates to the caller.
     */
    @JvmStatic
    fun readDocument(
        hostingActivity: Activity,
        mrtdReadRequest: MRTDReadRequest,
        callback: MRTDProgressCallback
    ): Cancellable = ReadTask(hostingActivity, callback).apply { start(mrtdReadRequest) }

    /**
     * Fixed version strings, passed only to the read-configuration log.
     */
    private fun getCoreVersionName(): String = "4.93.0"
    private fun getVersionName(): String = "4.93.0"

    /**
     * Holds the activity through a weak reference, so a pending read does not keep it alive. Once
     * the activity is collected, the adapter and receiver steps are skipped.
     */
    private class ReadTask(
        activity: Activity,
        private val progressCallback: MRTDProgressCallback
    ) : Cancellable {

        private val activityRef = WeakReference(activity)
        /**
         * Non-null only between a successful start and cancel.
         */
        private var readerCallback: ReaderSession? = null
        private var stateReceiver: BroadcastReceiver? = null

        fun start(mrtdReadRequest: MRTDReadRequest) {
            // A null result (license expired or activity gone) returns without enabling reader
            // mode.
            readerCallback = createReaderCallback(mrtdReadRequest, progressCallback) ?: return
            enableReaderMode(
                activityRef.get(),
                readerCallback!!,
                mrtdReadRequest.nfcReaderModePresenceCheckDelay
            )
        }

        /**
         * Reader mode is disabled first, so no new onTagDiscovered call can start a read while the
         * current one is cancelled. On a repeated call, readerCallback and stateReceiver are
         * already null and those steps are skipped.
         */
        override fun cancel() {
            disableReaderMode(activityRef.get())
            readerCallback?.cancel()
            readerCallback = null
            unregisterStateReceiver()
        }

        private fun enableReaderMode(
            activity: Activity?,
            readerCallback: NfcAdapter.ReaderCallback,
            readerPresenceCheckDelay: Int
        ) {
            if (activity == null) return
            val adapter = NfcHelper.getNfcAdapter(activity)
            if (adapter == null) {
                Log.e(TAG, "No NFC adapter present. Unable to enable reader mode.")
                throw UnsupportedOperationException("No NFC adapter present")
            }
            // The key is the value of NfcAdapter.EXTRA_READER_PRESENCE_CHECK_DELAY, so the delay
            // is taken in milliseconds between presence checks.
            val options = Bundle().apply {
                putInt("presence", readerPresenceCheckDelay)
            }
            // Polls only NFC-A and NFC-B, and skips the NDEF check so that the platform does not
            // probe the tag before handing it to the callback.
            adapter.enableReaderMode(
                activity,
                readerCallback,
                NfcAdapter.FLAG_READER_NFC_A or NfcAdapter.FLAG_READER_NFC_B or NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK,
                options
            )
        }

        private fun disableReaderMode(activity: Activity?) {
            if (activity == null) return
            NfcHelper.getNfcAdapter(activity)?.disableReaderMode(activity)
        }

        private fun createReaderCallback(
            mrtdReadRequest: MRTDReadRequest,
            mrtdProgressCallback: MRTDProgressCallback
        ): ReaderSession? {
            // Uses the application context, so the logger and receiver logic do not hold the
            // activity.
            val context = activityRef.get()?.applicationContext ?: return null
            val readIDSession = mrtdReadRequest.readIDSession
            val readerSession: ReaderSession?

            if (isLicenseExpired()) {
                showLicenseExpiredDialogOnMain(context)
                readerSession = null
            } else {
                val analyticsLogger = MRTDAnalyticsLogger(context, readIDSession)
                analyticsLogger.logReadConfiguration(
                    mrtdReadRequest,
                    getCoreVersionName(),
                    getVersionName(),
                    SessionStateStore.recordResumeAttempt(readIDSession)
                )
                analyticsLogger.logBatteryStatus(context)
                analyticsLogger.sendLog()

                registerStateReceiver(analyticsLogger)

                initDecoders()

                val accessKeySpec = mrtdReadRequest.accessKeySpec
                // Example: two readDocument calls with the same key keep the first call's start
                // time, so the reading task measures from the first attempt. A key with a
                // different hash resets the start time to now.
                val accessKeyHash = accessKeySpec.hashCode().toLong()
                if (lastAccessKeyHash != accessKeyHash) {
                    lastAccessKeyHash = accessKeyHash
                    lastStartTime = ElapsedClock.now()
                }

                readerSession = ReaderSession(
                    mrtdReadRequest,
                    mrtdProgressCallback,
                    readIDSession,
                    analyticsLogger,
                    Runnable { cancelTask(this) }
                )
            }
            return readerSession
        }

        private fun showLicenseExpiredDialogOnMain(context: Context) {
            // Posted to the main looper, so the dialog is built on the main thread whichever
            // thread called readDocument.
            Handler(Looper.getMainLooper()).post { showLicenseExpiredDialog(context) }
        }

        private fun registerStateReceiver(analyticsLogger: MRTDAnalyticsLogger) {
            // At most one receiver per task; a second registration attempt is ignored.
            if (stateReceiver != null) return
            val receiver = AdapterStateReceiver(analyticsLogger).also { stateReceiver = it }
            activityRef.get()?.registerReceiver(
                receiver,
                IntentFilter(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED)
            )
        }

        private fun unregisterStateReceiver() {
            val receiver = stateReceiver ?: return
            // If the activity is already collected, unregistering is skipped but the field is
            // still cleared.
            activityRef.get()?.unregisterReceiver(receiver)
            stateReceiver = null
        }

        private fun isLicenseExpired(): Boolean {
            // A null expiry means no limit. An unparseable date counts as expired. The date parses
            // to midnight at the start of that day in the default time zone, so the license
            // expires as that day begins.
            val expiryDate = BuildConfig.licenseExpiry ?: return false
            return try {
                val parsed = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(expiryDate)
                parsed != null && System.currentTimeMillis() > parsed.time
            } catch (e: ParseException) {
                true
            }
        }

        private fun initDecoders() {
            synchronized(decoderLock) {
                if (!decodersInitialized) {
                    Image.addDecoder(BitmapImageDecoder())
                    decodersInitialized = true
                }
            }
        }

        companion object {
            /**
             * Kept in the companion so that the Runnable built in createReaderCallback can reach
             * cancel through a plain static call.
             */
            private fun cancelTask(task: ReadTask) {
                task.cancel()
            }

            private fun showLicenseExpiredDialog(context: Context) {
                val linkedMessage = SpannableString(
                    "Your ReadID license has expired. Please contact support@license-desk.example to extend your license."
                ).apply {
                    // Turns the e-mail address in the text into a mailto link.
                    Linkify.addLinks(this, Linkify.EMAIL_ADDRESSES)
                }
                (AlertDialog.Builder(context)
                    .setTitle("ReadID")
                    .setMessage(linkedMessage)
                    .setPositiveButton(android.R.string.ok, null)
                    .show()
                    .findViewById<View>(android.R.id.message) as TextView)
                    .movementMethod = LinkMovementMethod.getInstance()
            }
        }

        /**
         * Listens for NFC adapter state broadcasts and reports an abnormal NFC service event to
         * the analytics log.
         */
        private class AdapterStateReceiver(
            private val analyticsLogger: MRTDAnalyticsLogger
        ) : BroadcastReceiver() {

            override fun onReceive(context: Context, intent: Intent) {
                val nfcAdapter = NfcHelper.getNfcAdapter(context)
                // A broadcast without the extra defaults to STATE_OFF, which never matches the
                // check below.
                val state = intent.getIntExtra(
                    NfcAdapter.EXTRA_ADAPTER_STATE,
                    NfcAdapter.STATE_OFF
                )
                // A missing adapter counts as not enabled.
                val stateOn = nfcAdapter?.isEnabled == true
                // STATE_TURNING_ON is 2, which is only an abnormal event if NFC was enabled
                if (stateOn && state == NfcAdapter.STATE_TURNING_ON) {
                    analyticsLogger.logAbnormalNfcService()
                    analyticsLogger.sendLog()
                }
            }
        }
    }

    /**
     * Reader-mode callback for one ReadTask. Each discovered tag starts a new MRTDReadingTask and
     * stores it in currentTask. onTagDiscovered and cancel both lock this instance, so a cancel
     * cannot interleave with a read that is starting.
     */
    private class ReaderSession(
        private val readRequest: MRTDReadRequest,
        private val progressCallback: MRTDProgressCallback,
        private val readIDSession: ReadIDSession,
        private val analyticsLogger: MRTDAnalyticsLogger,
        private val onDocumentFinishedRunnable: Runnable
    ) : NfcAdapter.ReaderCallback, Cancellable {

        private var currentTask: Cancellable? = null

        override fun onTagDiscovered(tag: Tag) {
            synchronized(this) {
                currentTask = startRead(
                    analyticsLogger,
                    readRequest,
                    tag,
                    progressCallback,
                    readIDSession
                )
            }
        }

        private fun startRead(
            mrtdAnalyticsLogger: MRTDAnalyticsLogger,
            mrtdReadRequest: MRTDReadRequest,
            tag: Tag,
            callback: MRTDProgressCallback,
            readIDSession: ReadIDSession
        ): Cancellable {
            // Log details of the discovered tag
            mrtdAnalyticsLogger.logTagInfo(tag)

            val nfcSession = readIDSession.nfcSession

            // Calculate AA challenge
            val activeAuthenticationChallenge = createAAChallenge(
                nfcSession,
                mrtdReadRequest.isAAEnabled
            )

            // If the session is not the same as last time, clear the EAC-CA state
            val sessionID = readIDSession.sessionId
            // A new session id drops the callbacks of the earlier session, so applyEacCa builds
            // fresh ones from this session's provider. Within one session, repeated taps reuse the
            // same callbacks.
            if (MRTDManager.sessionID == null || MRTDManager.sessionID != sessionID) {
                eacCACallback = null
                MRTDManager.sessionID = sessionID
            }

            applyEacCa(nfcSession, mrtdReadRequest.isEACCAEnabled)

            // Exceptions from the client's onTagFound are logged and swallowed, so a failing
            // callback does not stop the read.
            try {
                callback.onTagFound(readIDSession, tag)
            } catch (e: Exception) {
                Log.w(TAG, "Exception during onTagFound", e)
            }

            // Setup our read task; the timeout is at least 2000 ms and at least the requested minimum
            val tagIsoDep = IsoDepProvider.getIsoDep(tag)
            // Example: with a tag timeout of 618 ms and a requested minimum of 5000,
            // originalTimeout is 2000 and newTimeout is 5000. With a requested minimum of 0, both
            // are 2000.
            val originalTimeout = max(tagIsoDep.timeout, 2000)
            val newTimeout = max(mrtdReadRequest.nfcMinimalIsoDepTimeout, originalTimeout)
            tagIsoDep.timeout = newTimeout

            mrtdAnalyticsLogger.logDeviceInfo(tagIsoDep)

            val startTime = lastStartTime
            // Throws IllegalArgumentException if no start time was recorded by
            // createReaderCallback.
            require(startTime != null)

            // Started immediately; the returned task is kept as currentTask so that cancel can
            // stop it.
            return MRTDReadingTask(
                session = readIDSession,
                readRequest = mrtdReadRequest,
                readerStartTime = startTime,
                analyticsLogger = mrtdAnalyticsLogger,
                eacCaCallbacks = eacCACallback,
                progressCallback = callback,
                challenge = activeAuthenticationChallenge,
                isoDep = tagIsoDep,
                defaultIsoDepTimeout = originalTimeout,
                safeIsoDepTimeout = newTimeout,
                documentFinishedRunnable = onDocumentFinishedRunnable
            ).apply { start() }
        }

        /**
         * Returns null when AA is disabled. Otherwise it uses the challenge from a session that
         * provides one, or else 8 bytes from SecureRandom.
         */
        private fun createAAChallenge(nfcSession: NFCSession, isAAEnabled: Boolean): ByteArray? {
            var activeAuthenticationChallenge: ByteArray? = null
            if (isAAEnabled) {
                if (nfcSession is ActiveAuthenticationChallengeProvider) {
                    activeAuthenticationChallenge = nfcSession.aaChallenge
                    Log.i(TAG, "Using server-generated AA challenge")
                } else {
                    val source = SecureRandom()
                    activeAuthenticationChallenge = ByteArray(8)
                    source.nextBytes(activeAuthenticationChallenge)
                    Log.i(TAG, "Using locally generated AA challenge")
                }
            }
            return activeAuthenticationChallenge
        }

        @Synchronized
        override fun cancel() {
            currentTask?.cancel()
            currentTask = null
        }

        /**
         * Creates callbacks only when none exist, so they survive across taps until a new session
         * clears them.
         */
        private fun applyEacCa(nfcSession: NFCSession?, isEACCAEnabled: Boolean) {
            if (isEACCAEnabled &&
                nfcSession is ChipAuthenticationChallengeProvider &&
                eacCACallback == null
            ) {
                eacCACallback = ChipAuthCallbacks(nfcSession)
            }
        }

        /**
         * Adapts the session's challenge provider to the reader's EAC-CA callbacks. Every provider
         * failure is logged and turned into a null result or a no-op, so the read goes on without
         * chip authentication.
         */
        class ChipAuthCallbacks(
            private val provider: ChipAuthenticationChallengeProvider
        ) : EACCACallbacks {

            /**
             * Returns null when the provider gives no challenge or throws; the log messages show
             * that EAC-CA is then skipped.
             */
            override fun getCAChallenge(dg14Contents: ByteArray): BlindedCAParameters? {
                var caParameters: BlindedCAParameters? = null
                try {
                    val challenge = provider.getCAChallenge(dg14Contents)
                    if (challenge == null) {
                        Log.w(TAG, "Received empty response for BlindedCAParameters. Not performing EAC-CA")
                    } else {
                        Log.i(TAG, "Received valid response for BlindedCAParameters. Performing EAC-CA")
                        caParameters = BlindedCAParameters(
                            challenge.keyId,
                            challenge.oid,
                            challenge.ephemeralPublicKey,
                            challenge.challenge
                        )
                    }
                } catch (t: Throwable) {
                    Log.e(TAG, "Unexpected exception during request for blinded EAC-CA parameters", t)
                }
                return caParameters
            }

            /**
             * Forwards the DG14 contents so the provider can request a challenge; any throwable is
             * logged and not rethrown.
             */
            override fun handleDG14(dg14Contents: ByteArray) {
                try {
                    provider.requestCAChallenge(dg14Contents)
                } catch (t: Throwable) {
                    Log.e(TAG, "Unexpected exception during request for blinded EAC-CA parameters", t)
                }
            }
        }
    }

    object IsoDepProvider {
        @JvmStatic
        fun getIsoDep(tag: Tag): IsoDep {
            return IsoDep.get(tag)
        }
    }
}
