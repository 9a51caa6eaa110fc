/*
 * Runs one NFC read of an identity document (an ICAO MRTD or an EU eDL) over an IsoDep tag and
 * turns the reader's callbacks into session updates, interpreted document content, analytics and
 * progress notifications. start() posts interpreter setup to the main executor and submits
 * runReading to a worker executor; the worker builds the reader and verifier configuration, then
 * waits on a latch until setup is done before MRTDReader.read drives the callbacks. The callbacks
 * share mutable state on the task (document type, SOD bytes, reader config, collected data
 * groups), and each depends on an earlier callback having set it. LIGHT sessions get the same
 * notifications, but with the raw COM, SOD and data group bytes replaced by null.
 */
package nl.galtatia.nfcjmrtd

import android.nfc.tech.IsoDep
import android.util.Log
import net.sf.scuba.smartcards.APDUListener
import net.sf.scuba.smartcards.CardService
import nl.galtatia.euedl.lds.DG5File
import nl.galtatia.mrtd.EACCACallbacks
import nl.galtatia.mrtd.EDLInterpreter
import nl.galtatia.mrtd.ExceptionLogger
import nl.galtatia.mrtd.ExtendedReaderStatus
import nl.galtatia.mrtd.ICAOInterpreter
import nl.galtatia.mrtd.InterpretedBytes
import nl.galtatia.mrtd.InterpreterUtil
import nl.galtatia.mrtd.JMRTDSecurityProvider
import nl.galtatia.mrtd.MRTDCallback
import nl.galtatia.mrtd.MRTDReader
import nl.galtatia.mrtd.MRTDVerifier
import nl.galtatia.mrtd.ReaderConfig
import nl.galtatia.mrtd.ReaderConfigBuilder
import nl.galtatia.mrtd.ReaderStatus
import nl.galtatia.mrtd.VerifierConfig
import nl.galtatia.mrtd.VerifierConfigBuilder
import nl.galtatia.mrtd.VerifierFactory
import nl.galtatia.mrtd.model.AccessControlStatus
import nl.galtatia.mrtd.model.AccessControlType
import nl.galtatia.mrtd.model.ConsolidatedDocumentContentContributor
import nl.galtatia.mrtd.model.ConsolidatedIdentityData
import nl.galtatia.mrtd.model.DocumentType
import nl.galtatia.mrtd.model.EDLDocumentContent
import nl.galtatia.mrtd.model.ICAODocumentContent
import nl.galtatia.mrtd.model.NFCSession
import nl.galtatia.mrtd.model.ReadIDSession
import nl.galtatia.mrtd.model.SessionType
import nl.galtatia.mrtd.model.VerificationStatus
import nl.galtatia.mrtd.util.Cancellable
import nl.galtatia.nfcjmrtd.concurrent.ThreadPoolHolder
import nl.galtatia.nfcjmrtd.utils.ElapsedClock
import nl.galtatia.nfcjmrtd.utils.SecurityProvider
import nl.galtatia.nfcjmrtd.utils.SessionStateStore
import org.jmrtd.lds.icao.COMFile
import org.jmrtd.lds.icao.DG11File
import org.jmrtd.lds.icao.DG12File
import org.jmrtd.lds.icao.DG1File
import org.jmrtd.lds.icao.DG2File
import org.jmrtd.lds.icao.DG7File
import java.io.Serializable
import java.security.Security
import java.security.spec.KeySpec
import java.util.TreeMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Future
import java.util.logging.Level

/**
 * Serves as the reader's MRTDCallback and as a Cancellable handle; the two IsoDep timeouts are
 * switched around each data group read, and documentFinishedRunnable runs first thing in
 * onDocumentFinished.
 */
internal class MRTDReadingTask(
    private val session: ReadIDSession,
    private val readRequest: MRTDReadRequest,
    private val readerStartTime: ElapsedClock.ElapsedMark,
    private val analyticsLogger: MRTDAnalyticsLogger,
    private val eacCaCallbacks: EACCACallbacks?,
    private val progressCallback: MRTDProgressCallback,
    private val challenge: ByteArray?,
    private val isoDep: IsoDep,
    private val defaultIsoDepTimeout: Int,
    private val safeIsoDepTimeout: Int,
    private val documentFinishedRunnable: Runnable
) : MRTDCallback, Cancellable {

    private val nfcSession: NFCSession = session.nfcSession

    /**
     * Assigned once in init from the request's trusted cert stores and shared with every
     * MRTDReader this task creates.
     */
    private val verifier: MRTDVerifier
    /**
     * Set in onLDSStart and later handed to onLDSFinished and onDocumentFinished for non-LIGHT
     * sessions; it stays null if the LDS never starts.
     */
    private var sodBytes: ByteArray? = null
    /**
     * Set by onDocumentStart; onDGFinished throws if a data group arrives before it is set.
     */
    private var documentType: DocumentType? = null
    /**
     * Written by runReading before the read starts, because onLDSFinished requires it to be
     * non-null.
     */
    private var readerConfig: ReaderConfig? = null
    /**
     * Written on the worker thread and read by cancel() from another thread, so the write must be
     * visible without locking.
     */
    @Volatile
    private var reader: MRTDReader? = null
    /**
     * Only one of the two interpreters is created, chosen by the request's document type in
     * configureInterpreter; both stay null if setup threw.
     */
    private var edlInterpreter: EDLInterpreter? = null
    private var icaoInterpreter: ICAOInterpreter? = null
    /**
     * Null until onDocumentStart, so a read that fails before a document is found reports a null
     * document start time to analytics.
     */
    private var documentStartTime: ElapsedClock.ElapsedMark? = null
    /**
     * Guards SessionStateStore.recordAccess so that it runs at most once per task, whether from
     * onAccessControlFinished or from the fallback in onDocumentFinished.
     */
    private var accessControlReported = false
    /**
     * Kept only so cancel() can interrupt the worker; it is null until start() has submitted the
     * read.
     */
    private var readerFuture: Future<*>? = null
    /**
     * Count of one: runReading blocks on it until the main executor has finished
     * configureInterpreter, which makes the interpreter fields visible to the worker thread.
     */
    private val interpreterReady = CountDownLatch(1)
    /**
     * Keyed by data group number and sorted by the TreeMap; values may be null. It is cleared at
     * each onDocumentStart.
     */
    private val dataGroups: MutableMap<Int, Any?> = TreeMap()

    /**
     * Passed to both the verifier and the reader so their errors reach analytics and logcat
     * through logVerifierError.
     */
    private val exceptionLogger: ExceptionLogger = ExceptionLogger { level, t ->
        logVerifierError(this, level, t)
    }

    init {
        // Security.addProvider returns -1 and changes nothing when a provider with the same name
        // is already installed, so building several tasks does not stack providers.
        Security.addProvider(SecurityProvider())
        val previousProvider = JMRTDSecurityProvider.beginPreferBouncyCastleProvider()
        try {
            this.verifier = VerifierFactory().getVerifierFromTrustedCertStores(
                readRequest.trustedCertStores,
                exceptionLogger
            )
        } finally {
            // Restored in finally so the preference change is undone even when the verifier
            // factory throws.
            JMRTDSecurityProvider.endPreferBouncyCastleProvider(previousProvider)
        }
        // Counted when the task is constructed, before start() is called.
        SessionStateStore.incrementAttemptCount(session)
    }

    private fun submitRead() {
        val poolHolder: ThreadPoolHolder = ThreadPoolHolder.getInstance(isoDep.timeout.toLong())

        // The read runs on the pool's executor; the returned Future is what cancel() interrupts.
        readerFuture = poolHolder.executor.submit(Runnable { runReading(this) })
    }

    /**
     * Interpreter setup is posted to the main executor and the read is submitted to the worker
     * executor; the worker waits for interpreter setup before the reader starts. The reader
     * callbacks use icaoInterpreter/edlInterpreter through safe calls, so if setup failed those
     * calls do nothing.
     */
    fun start() {
        executeReading()
        submitRead()
    }

    private fun executeReading() {
        val poolHolder: ThreadPoolHolder = ThreadPoolHolder.getInstance(isoDep.timeout.toLong())

        poolHolder.mainExecutor.execute(Runnable {
            try {
                // If this throws (for example on an unsupported document type), the interpreter
                // fields stay null and the reader callbacks skip interpretation.
                configureInterpreter(this)
            } finally {
                // Counted down in finally so the worker waiting in runReading is never left
                // blocked when setup fails.
                interpreterReady.countDown()
            }
        })
    }

    /**
     * Cancels the reader first, so an active read can stop, and then interrupts the worker. When
     * cancel() runs before the reader exists, only the Future is cancelled, which also interrupts
     * a worker blocked on the interpreter latch.
     */
    override fun cancel() {
        val currentReader: MRTDReader? = reader
        currentReader?.cancel()

        val readerFuture: Future<*>? = readerFuture

        // The null-safe comparison is false when start() was never called, so a null Future is
        // skipped.
        if (readerFuture?.isCancelled == false && !readerFuture.isDone) {
            readerFuture.cancel(true)
        }
    }

    override fun onAccessControlFinished(
        type: AccessControlType,
        keySpec: KeySpec,
        accessControlStatus: AccessControlStatus,
        extendedReaderStatus: ExtendedReaderStatus
    ) {
        // Only the first access control result is stored, e.g. a BAC result that follows a failed
        // PACE attempt is not recorded again.
        if (!accessControlReported) {
            SessionStateStore.recordAccess(
                session,
                type,
                accessControlStatus,
                extendedReaderStatus.readerStatus
            )
            accessControlReported = true
        }
        val readerStatus: ReaderStatus = extendedReaderStatus.readerStatus

        analyticsLogger.logAccessControlStatus(accessControlStatus, extendedReaderStatus)

        // Any status other than READING is recorded as a BAC failure on the NFC session, whatever
        // the access control type.
        if (readerStatus != ReaderStatus.READING) {
            nfcSession.onBACFailed()
        }
        nfcSession.accessControlStatus = accessControlStatus

        // Exceptions from the progress callback are logged and swallowed here and in the other
        // callbacks, so a faulty listener cannot abort the reader's flow.
        try {
            progressCallback.onAccessControlFinished(session, keySpec, accessControlStatus, readerStatus)
        } catch (t: Throwable) {
            Log.e("ConcurrentReadingTask", "Exception in onAccessControlFinished callback", t)
        }
    }

    override fun onAccessControlStart(accessControlType: AccessControlType, keySpec: KeySpec) {
        try {
            progressCallback.onAccessControlStart(session, keySpec)
        } catch (t: Throwable) {
            Log.e("ConcurrentReadingTask", "Exception in onAccessControlStart callback", t)
        }
    }

    override fun onDGFinished(
        dgNumber: Int,
        dataGroup: Any?,
        dgBytes: ByteArray?,
        extendedReaderStatus: ExtendedReaderStatus
    ) {
        val readerStatus: ReaderStatus = extendedReaderStatus.readerStatus

        try {
            // Stored before interpretation so onLDSFinished can report every data group seen,
            // including ones whose interpretation fails.
            dataGroups.put(dgNumber, dataGroup)

            if (readerStatus != ReaderStatus.READING) {
                nfcSession.onDGFailed(dgNumber)
            }

            nfcSession.onDGFinished(dgNumber, dgBytes)

            // Throws IllegalArgumentException if onDocumentStart was skipped; the finally block
            // below still restores the timeout and notifies the listener before the exception
            // reaches the reader.
            when (requireNotNull(documentType) { "DocumentType should have been set in onDocumentStart" }) {
                DocumentType.ICAO_MRTD -> {
                    interpretIcao(dgNumber, dataGroup)
                }

                DocumentType.EU_EDL -> {
                    interpretEdl(dgNumber, dataGroup)
                }

                else -> {}
            }

            // Created lazily once per session and then reused; each finished data group
            // contributes to the same object.
            var consolidatedIdentityData: ConsolidatedIdentityData? =
                session.consolidatedIdentityData

            if (consolidatedIdentityData == null) {
                consolidatedIdentityData = ConsolidatedIdentityData()
                session.consolidatedIdentityData = consolidatedIdentityData
            }

            ConsolidatedDocumentContentContributor.contributeTo(consolidatedIdentityData, session)
        } finally {
            // Restore the safe timeout once the data group is done
            isoDep.timeout = safeIsoDepTimeout

            try {
                // LIGHT sessions receive the data group number and status but no bytes.
                if (session.sessionType == SessionType.LIGHT) {
                    progressCallback.onDGFinished(session, dgNumber, null, readerStatus)
                } else {
                    progressCallback.onDGFinished(session, dgNumber, dgBytes, readerStatus)
                }
            } catch (t: Throwable) {
                Log.e("ConcurrentReadingTask", "Exception in onDGFinished callback", t)
            }
        }
    }

    override fun onDGProgress(
        dgNumber: Int,
        dgBytesRead: Int,
        totalDGBytes: Int,
        totalBytesRead: Int,
        totalBytes: Int
    ) {
        try {
            progressCallback.onDGProgress(
                session,
                dgNumber,
                dgBytesRead,
                totalDGBytes,
                totalBytesRead,
                totalBytes
            )
        } catch (t: Throwable) {
            Log.e("ConcurrentReadingTask", "Exception in onDGProgress callback", t)
        }
    }

    override fun onDGStart(dgNumber: Int) {
        // Use the tag's default timeout while a data group is read;
        // onDGFinished restores the safe timeout.
        isoDep.timeout = defaultIsoDepTimeout

        try {
            progressCallback.onDGStart(session, dgNumber)
        } catch (t: Throwable) {
            Log.e("ConcurrentReadingTask", "Exception in onDGStart callback", t)
        }
    }

    override fun onDocumentFinished(
        type: DocumentType,
        dataGroups: Map<Int, InterpretedBytes<Any>>,
        accessControlStatus: AccessControlStatus,
        verificationStatus: VerificationStatus,
        extendedReaderStatus: ExtendedReaderStatus,
        resumeState: Serializable?
    ) {
        // Runs before any logging or state update, so its effect does not depend on the steps
        // below succeeding.
        documentFinishedRunnable.run()

        val interpretedBytes: MutableMap<Int, ByteArray?> =
            InterpreterUtil.toDataGroupBytes(dataGroups)
        val readerStatus: ReaderStatus = extendedReaderStatus.readerStatus

        // Record a BAC attempt when the application could not be selected before access control was reported
        if (!accessControlReported
            && MRTDReadRequestBuilder.AccessControlOption.PACE_PREFERRED != readRequest.accessControlOption
            && AccessControlStatus.Verdict.UNKNOWN == accessControlStatus.bac
            && !accessControlStatus.isPACESucceeded
            && readerStatus == ReaderStatus.FAILED_FATAL
            && ReaderStatus.ReasonCode.COULD_NOT_SELECT_AID == readerStatus.reason
        ) {
            // Example: with a BAC_ONLY request, if selecting the application fails with
            // FAILED_FATAL and COULD_NOT_SELECT_AID, onAccessControlFinished never ran and BAC is
            // UNKNOWN, so a BAC attempt is recorded here instead.
            SessionStateStore.recordAccess(
                session,
                AccessControlType.BAC,
                accessControlStatus,
                readerStatus
            )
            accessControlReported = true
        }

        // Stored even when null; runReading reads it back on a later attempt when the request
        // allows resuming.
        SessionStateStore.setResumeState(session, resumeState)

        analyticsLogger.logReaderStatus(
            readRequest,
            extendedReaderStatus,
            readerStartTime,
            documentStartTime
        )

        // Sent after the reader status is logged, so the final status is included.
        analyticsLogger.sendLog()

        try {
            if (session.sessionType == SessionType.LIGHT) {
                progressCallback.onDocumentFinished(session, null, null, readerStatus)
            } else {
                progressCallback.onDocumentFinished(session, sodBytes, interpretedBytes, readerStatus)
            }
        } catch (t: Throwable) {
            Log.e("ConcurrentReadingTask", "Exception in onDocumentFinished callback", t)
        }
    }

    override fun onDocumentStart(documentType: DocumentType) {
        // Set before anything else because onDGFinished and onLDSStart branch on it.
        this.documentType = documentType

        nfcSession.onDocumentStart(documentType)
        documentStartTime = ElapsedClock.now()

        // Prevents data groups from an earlier document start from being reported in onLDSFinished
        // for this one.
        dataGroups.clear()

        analyticsLogger.logTagFound()

        try {
            progressCallback.onDocumentStart(session, documentType)
        } catch (t: Throwable) {
            Log.e("ConcurrentReadingTask", "Exception in onDocumentStart callback", t)
        }
    }

    override fun onLDSFinished(
        dataGroups: Map<Int, InterpretedBytes<Any>>,
        extendedReaderStatus: ExtendedReaderStatus
    ) {
        val interpretedBytes: MutableMap<Int, ByteArray?> =
            InterpreterUtil.toDataGroupBytes(dataGroups)

        val readerConfig: ReaderConfig = requireNotNull(readerConfig) {
            "readerConfig should have been set earlier"
        }

        // Entries with null values are dropped, e.g. {1: DG1File, 2: null} becomes {1: DG1File}.
        val readDataGroups: Map<Int, Any> = this.dataGroups.entries
            .mapNotNull { (key, value) -> value?.let { key to it } }
            .toMap()

        // Compares the configured buffer sizes with what was actually read, using both the parsed
        // data groups and their bytes.
        analyticsLogger.logExtendedLengthFallback(readerConfig, readDataGroups, interpretedBytes, extendedReaderStatus)

        try {
            if (session.sessionType == SessionType.LIGHT) {
                progressCallback.onLDSFinished(session, null, null, extendedReaderStatus.readerStatus)
            }
            else {
                progressCallback.onLDSFinished(session, sodBytes, interpretedBytes, extendedReaderStatus.readerStatus)
            }
        } catch (t: Throwable) {
            Log.e("ConcurrentReadingTask", "Exception in onLDSFinished callback", t)
        }
    }

    override fun onLDSStart(
        dgNumbers: List<Int>,
        dgLengths: Map<Int, Int>,
        totalLength: Int,
        comBytes: ByteArray,
        comFileObject: Any,
        sodBytes: ByteArray,
        sodFileObject: Any,
        accessControlStatus: AccessControlStatus,
        verificationStatus: VerificationStatus,
        extendedReaderStatus: ExtendedReaderStatus
    ) {
        try {
            // Analytics
            analyticsLogger.logLdsFiles(comFileObject, sodFileObject, sodBytes)

            // Update interpreters
            if (comFileObject is COMFile) {
                icaoInterpreter?.withCOM(comFileObject)
                Log.i("ConcurrentReadingTask", "Handle COM for ICAO case")
            }
            else if (comFileObject is nl.galtatia.euedl.lds.COMFile) {
                edlInterpreter?.withCOM(comFileObject)
                Log.i("ConcurrentReadingTask", "Handle COM for eDL case")
            }

            // Session stuff
            this.sodBytes = sodBytes

            // Example: an ICAO document with BAC present gives bacRequested true and
            // bacRequestedEdl false; an eDL gives the opposite.
            val bacRequested =
                documentType == DocumentType.ICAO_MRTD && accessControlStatus.isBACPresent
            val bacRequestedEdl =
                documentType == DocumentType.EU_EDL && accessControlStatus.isBACPresent

            nfcSession.onFeaturesDiscovered(
                verificationStatus.isAAPresent,
                bacRequested,
                bacRequestedEdl,
                verificationStatus.isEACCAPresent,
                accessControlStatus.isPACEPresent
            )

            // Stored before the listener is called so the session reflects the verification status
            // it is told about.
            nfcSession.verificationStatus = verificationStatus

            if (session.sessionType == SessionType.LIGHT) {
                progressCallback.onLDSStart(
                    session,
                    dgLengths,
                    totalLength,
                    null,
                    null,
                    null,
                    null,
                    accessControlStatus,
                    verificationStatus
                )
            }
            else {
                progressCallback.onLDSStart(
                    session,
                    dgLengths,
                    totalLength,
                    comBytes,
                    comFileObject,
                    sodBytes,
                    sodFileObject,
                    accessControlStatus,
                    verificationStatus
                )
            }

            nfcSession.onSODFinished(sodBytes, comBytes)
        } catch (t: Throwable) {
            Log.e("ConcurrentReadingTask", "Exception in onLDSStart callback", t)
        }
    }

    override fun onVerificationFinished(
        verificationStatus: VerificationStatus,
        extendedReaderStatus: ExtendedReaderStatus
    ) {
        // The session is updated before the listener, and analytics are logged after it, so a
        // listener exception does not skip the analytics.
        nfcSession.verificationStatus = verificationStatus

        try {
            progressCallback.onVerificationFinished(session, extendedReaderStatus.readerStatus)
        } catch (t: Throwable) {
            Log.e("ConcurrentReadingTask", "Exception in onVerificationFinished callback", t)
        }

        analyticsLogger.logVerificationStatus(verificationStatus, extendedReaderStatus)
    }

    override fun onVerificationStart() {
        try {
            progressCallback.onVerificationStart(session)
        } catch (t: Throwable) {
            Log.e("ConcurrentReadingTask", "Exception in onVerificationStart callback", t)
        }
    }

    /**
     * Feeds one data group to the ICAO interpreter and then re-interprets everything it has so
     * far, so session.documentContent is rebuilt after each data group. If setup failed, this
     * stores null.
     */
    private fun interpretIcao(dgNumber: Int, dataGroup: Any?) {
        when (dgNumber) {
            1 -> icaoInterpreter?.withDG1(dataGroup as DG1File?)
            2 -> icaoInterpreter?.withDG2(dataGroup as DG2File?)
            7 -> icaoInterpreter?.withDG7(dataGroup as DG7File?)
            11 -> icaoInterpreter?.withDG11(dataGroup as DG11File?)
            12 -> icaoInterpreter?.withDG12(dataGroup as DG12File?)
            // DG14 and DG15 are skipped without a warning; any other unlisted number is logged,
            // but interpret() still runs.
            14, 15 -> { /* Not interpreted */ }
            else -> Log.w("ConcurrentReadingTask", "Not interpreting DG" + dgNumber + ": " + dataGroup?.toString())
        }

        val content : ICAODocumentContent? = icaoInterpreter?.interpret()
        session.documentContent = content
    }

    /**
     * Same as interpretIcao but for eDL data groups; DG6 is passed to the interpreter as a
     * DG2File.
     */
    private fun interpretEdl(dgNumber: Int, dataGroup: Any?){
        when (dgNumber) {
            1 -> edlInterpreter?.withDG1(dataGroup as nl.galtatia.euedl.lds.DG1File?)
            5 -> edlInterpreter?.withDG5(dataGroup as DG5File?)
            6 -> edlInterpreter?.withDG6(dataGroup as DG2File?)
            11 -> edlInterpreter?.withDG11(dataGroup as nl.galtatia.euedl.lds.DG11File?)
            12 -> edlInterpreter?.withDG12(dataGroup as nl.galtatia.euedl.lds.DG12File?)
            else -> Log.e("ConcurrentReadingTask", "Not interpreting DG" + dgNumber + ": " + dataGroup?.toString())
        }

        val content : EDLDocumentContent? = edlInterpreter?.interpret()
        session.documentContent = content
    }

    /**
     * Access control options come from the task's own request, and the remaining settings come
     * from the readRequest parameter; runReading passes the same object for both.
     */
    private fun buildReaderConfig(
        readRequest: MRTDReadRequest,
        aaChallenge: ByteArray?
    ): ReaderConfig {
        val paceFallbackDefault: Boolean = this.readRequest.isPACEEnabled

        // BAC_ONLY gives (PACE off, BAC on, no fallback), PACE_ONLY gives (PACE on, BAC off, no
        // fallback), and any other option gives (PACE per isPACEEnabled, BAC on, fallback
        // allowed).
        val (isPACEEnabled, isBACEnabled, isPACEAllowedNow) = when (this.readRequest.accessControlOption) {
            MRTDReadRequestBuilder.AccessControlOption.BAC_ONLY -> {
                Triple(false, true, false)
            }
            MRTDReadRequestBuilder.AccessControlOption.PACE_ONLY -> {
                Triple(true, false, false)
            }
            else -> {
                Triple(paceFallbackDefault, true, true)
            }
        }

        val isLargeBufferEnabled: Boolean = readRequest.isExtendedLengthAPDUEnabled
        // With extended length APDUs the transceive limit is 65536 and the block size comes from
        // the request; without them the limit is 256 and the block size is 223.
        val maxTranceiveSize: Int = if (isLargeBufferEnabled) 65536 else 256
        val maxBufferBlockSize: Int = if (isLargeBufferEnabled) {
            readRequest.extendedLengthMaxBufferBlockSize
        } else {
            223
        }

        // EAC-TA, early EAC-CA and SFI are always off, whatever the request says.
        return ReaderConfigBuilder()
            .withDocumentType(readRequest.documentType)
            .withBACEnabled(isBACEnabled)
            .withPACEEnabled(isPACEEnabled)
            .withEACTAEnabled(false)
            .withBACByDefaultEnabled(readRequest.isBACByDefaultEnabled)
            .withAllowedFileList(readRequest.allowedFIDs)
            .withAAEnabled(readRequest.isAAEnabled)
            .withAAChallenge(aaChallenge)
            .withEACCAEnabled(readRequest.isEACCAEnabled)
            .withEarlyEACCA(false)
            .withSFIEnabled(false)
            .withMaxTranceiveSize(maxTranceiveSize)
            .withMaxBufferBlockSize(maxBufferBlockSize)
            .withPrimaryAccessControlFallbackEnabled(isPACEAllowedNow)
            .build()
    }

    private fun buildVerifierConfig(readRequest: MRTDReadRequest): VerifierConfig {
        return VerifierConfigBuilder()
            .withDSCSVerificationEnabled(readRequest.isDSCSEnabled)
            .withAAEnabled(readRequest.isAAEnabled)
            .withEACCAEnabled(readRequest.isEACCAEnabled)
            .build()
    }

    companion object {
        /**
         * Passed as the APDU listener, so no APDU-level listener is registered.
         */
        private val NO_LISTENER: APDUListener? = null

        /**
         * Runs on the worker thread. It builds the card service and configuration, loads any
         * resume state, waits for interpreter setup, then runs the blocking read that drives this
         * task's callbacks.
         */
        private fun runReading(self: MRTDReadingTask) {
            var jmrtdPreviousProvider: Any? = null

            try {
                // Prefer Bouncy Castle while reading
                jmrtdPreviousProvider = JMRTDSecurityProvider.beginPreferBouncyCastleProvider()

                // This thread is responsible for talking to the tag, so highest priority
                Thread.currentThread().priority = Thread.MAX_PRIORITY

                // Returns without notifying the progress callback when no service can be built;
                // only analytics record the failure.
                val service: CardService? = CardService.getInstance(self.isoDep)

                if (service == null) {
                    Log.e("ConcurrentReadingTask", "Could not build service from IsoDep")

                    self.analyticsLogger.logFailedRead(
                        self.readRequest,
                        self.readerStartTime,
                        self.documentStartTime
                    )

                    // Inform the party reading the logs
                    self.analyticsLogger.sendLog()

                    return
                }

                val readerConfig: ReaderConfig = self.buildReaderConfig(
                    self.readRequest,
                    self.challenge
                )
                // Assigned before the read so onLDSFinished can find it.
                self.readerConfig = readerConfig

                val verifierConfig: VerifierConfig = self.buildVerifierConfig(self.readRequest)

                // Resume from a stored state when allowed
                var resumeState: Serializable? = null
                // Resume state is loaded only when the request allows it; otherwise the read
                // starts fresh.
                if (self.readRequest.allowResumeNFCReading) {
                    resumeState = SessionStateStore.getResumeState(self.session)
                }

                // Wait for interpreter setup on the main executor
                self.interpreterReady.await()

                // Create reader with configuration
                val reader = MRTDReader(self.verifier, self.exceptionLogger)

                // Assigned before read starts, so a cancel() issued while read is running can
                // cancel the reader.
                self.reader = reader

                // Read the document
                reader.read(
                    service,
                    self.readRequest.accessKeySpec,
                    readerConfig,
                    verifierConfig,
                    NO_LISTENER,
                    self,
                    self.eacCaCallbacks,
                    resumeState
                )
            }
            catch (e: Exception) {
                // Also catches the InterruptedException thrown by the latch wait when cancel()
                // interrupts the worker, so a cancelled read is logged as a failed read.
                Log.w("ConcurrentReadingTask", "Exception in reading task", e)

                val level: Level = Level.SEVERE

                self.analyticsLogger.logThrowable(level, e)
                self.analyticsLogger.checkNfcServiceDied(e)

                self.analyticsLogger.logFailedRead(self.readRequest, self.readerStartTime, self.documentStartTime)

                // Inform the party reading the logs
                self.analyticsLogger.sendLog()
            }
            finally {
                // Restores the provider only if beginPreferBouncyCastleProvider returned a value.
                if (jmrtdPreviousProvider != null) {
                    JMRTDSecurityProvider.endPreferBouncyCastleProvider(jmrtdPreviousProvider)
                }
            }
        }

        /**
         * Runs on the main executor. It chooses the interpreter from the request's document type,
         * not from the documentType field, which onDocumentStart sets later on the worker.
         */
        private fun configureInterpreter(self: MRTDReadingTask) {
            Log.i("ConcurrentReadingTask", "DocumentType = " + self.documentType)

            when (checkNotNull(self.readRequest.documentType)
            { "Document type is null" }) {
                DocumentType.ICAO_MRTD -> {
                    self.icaoInterpreter = ICAOInterpreter()
                }
                DocumentType.EU_EDL -> {
                    self.edlInterpreter = EDLInterpreter()
                }
                else -> {
                    // Thrown inside the executor task; executeReading's finally still releases the
                    // latch.
                    throw IllegalStateException("Unsupported document type: " + self.documentType)
                }
            }
        }

        /**
         * Sends verifier and reader errors to analytics at the level they give, and also to
         * logcat.
         */
        private fun logVerifierError(self: MRTDReadingTask, level: Level, t: Throwable) {
            self.analyticsLogger.logThrowable(level, t)
            Log.e("ConcurrentReadingTask", "Exception in reader or verifier", t)
        }
    }
}
