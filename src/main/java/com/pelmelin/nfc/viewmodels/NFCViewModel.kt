/*
 * Runs an NFC chip-read screen. On creation it loads a session and the data for the chip-location
 * animation. It then prepares a read request, runs the chip read as a cancellable coroutine job,
 * and turns every reader state into UI state, tracker events and navigation requests. All screen
 * state lives in one UiState held in LiveData and is changed only through currentState().copy(...)
 * and setUiState. The usual order of calls is: retryRead publishes a readRequest, startNfcReading
 * runs it and feeds each state to handleState, and a successful read goes through completeNfcRead,
 * which commits the session and then stores the result.
 */
package com.pelmelin.nfc.viewmodels

import android.app.Activity
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.pelmelin.core.ServiceLocator
import com.pelmelin.core.configuration.UIResources
import com.pelmelin.core.events.NFCAnimationFinished
import com.pelmelin.core.events.NFCFinished
import com.pelmelin.core.events.NFCProcessFinished
import com.pelmelin.core.events.NFCReadProcessFinished
import com.pelmelin.core.events.NFCReadProcessStarted
import com.pelmelin.core.events.NFCTagFound
import com.pelmelin.core.events.NFCVerificationProcessFinished
import com.pelmelin.core.events.NFCVerificationProcessStarted
import com.pelmelin.core.events.ReadIDEvent
import com.pelmelin.core.events.VIZProcessStarted
import com.pelmelin.core.events.VIZSecondCaptureReason
import com.pelmelin.core.flows.base.Flow
import com.pelmelin.core.flows.base.NFCFlowInterface
import com.pelmelin.core.flows.base.NFCWithVIZFallbackFlowInterface
import com.pelmelin.core.flows.base.VIZFlowInterface
import com.pelmelin.core.fragments.Finish
import com.pelmelin.core.repositories.FailureRepository
import com.pelmelin.core.repositories.FragmentClassRepository
import com.pelmelin.core.repositories.InstructionsRepository
import com.pelmelin.core.repositories.LoggingRepository
import com.pelmelin.core.repositories.NFCInfoRepository
import com.pelmelin.core.repositories.ReadIDDataRepository
import com.pelmelin.core.repositories.SessionRepository
import com.pelmelin.core.results.FailureReason
import com.pelmelin.core.results.NFCChipSupport
import com.pelmelin.core.results.Screen
import com.pelmelin.core.utils.LogUtils
import com.pelmelin.core.utils.NavigationRequest
import com.pelmelin.core.utils.ReflectionUtils
import com.pelmelin.core.utils.SessionError
import com.pelmelin.core.viewmodels.NFCAnimationViewData
import com.pelmelin.core.viewmodels.NavigatableViewModel
import com.pelmelin.nfc.R
import com.pelmelin.nfc.UseCaseFactory
import com.pelmelin.nfc.fragments.NfcResultFragment
import com.pelmelin.nfc.model.NfcState
import com.pelmelin.nfc.usecases.DocumentImageLoader
import com.pelmelin.nfc.usecases.MRTDReadRequestFactory
import com.pelmelin.nfc.usecases.ReadNfcDocumentUseCase
import com.pelmelin.nfc.utils.getNFCResult
import com.pelmelin.nfc.utils.isNfcResultVisibleForInterface
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import nl.galtatia.iddoc.connector.api.Committable
import nl.galtatia.mrtd.ReaderStatus
import nl.galtatia.mrtd.model.ReadIDSession
import nl.galtatia.nfcjmrtd.MRTDReadRequest

/**
 * Every dependency defaults to a ServiceLocator repository or a UseCaseFactory use case, so the
 * class can be built with no arguments or with substitutes passed in. The internal ones are read
 * by code outside the class that receives this view model.
 */
internal class NFCViewModel(
    internal val readIDDataRepository: ReadIDDataRepository = ServiceLocator.readIDDataRepository,
    private val failureRepository: FailureRepository = ServiceLocator.failureRepository,
    private val fragmentClassRepository: FragmentClassRepository = ServiceLocator.fragmentClassRepository,
    private val instructionsRepository: InstructionsRepository = ServiceLocator.instructionsRepository,
    private val loggingRepository: LoggingRepository = ServiceLocator.loggingRepository,
    internal val nfcInfoRepository: NFCInfoRepository = ServiceLocator.nfcInfoRepository,
    private val sessionRepository: SessionRepository = ServiceLocator.sessionRepository,
    internal val downloadImagesUseCase: DocumentImageLoader = UseCaseFactory.createDownloadImagesUseCase(),
    private val createMrtdReadRequestUseCase: MRTDReadRequestFactory = UseCaseFactory.createAppContextUseCase(),
    private val readNFCDocumentUseCase: ReadNfcDocumentUseCase = UseCaseFactory.createReadNFCDocumentUseCase(),
) : NavigatableViewModel() {

    /**
     * Single snapshot of the screen. The chipSupportError, readRequest and nfcReadError fields are
     * one-shot signals: the view model sets them, and onChipSupportErrorShown,
     * onReadRequestConsumed and onNfcReadErrorShown clear them again.
     */
    data class UiState(
        val nfcScreen: NfcScreen = NfcScreen.ANIMATION,
        val processState: ProcessState,
        val isAnimationLoading: Boolean = false,
        val isReadRequestLoading: Boolean = false,
        val isCommittingSession: Boolean = false,
        val chipSupportError: ChipSupportError? = null,
        val readRequest: MRTDReadRequest? = null,
        val nfcReadError: NfcReadError? = null
    ) {

        /**
         * True while any of the three loading flags is set. Each flag belongs to a different
         * coroutine (animation load, read-request preparation, session commit), so one path
         * finishing does not clear another path's loading.
         */
        val isLoading: Boolean
            get() = isAnimationLoading || isReadRequestLoading || isCommittingSession
    }

    /**
     * The allowSkipReading value is computed in checkChipSupport from skipAfterAttempts >= 0, not
     * from shouldSkipReading.
     */
    sealed class ChipSupportError(val allowSkipReading: Boolean) {
        class NoChipError(allowSkipReading: Boolean) : ChipSupportError(allowSkipReading)
        class UnsupportedChipError(allowSkipReading: Boolean) : ChipSupportError(allowSkipReading)
    }

    sealed class NfcReadError {
        /**
         * checkChipSupport sets allowSkipReading to true only when the flow is an
         * NFCWithVIZFallbackFlowInterface.
         */
        class AccessControlError(val allowSkipReading: Boolean) : NfcReadError()
        object WrongDocumentError : NfcReadError()
    }

    /**
     * ReadingState is used while waiting for a chip or showing an inline error, WaitingState while
     * a read is running, and ErrorState after a read failure that is not handled by a specific
     * reason code.
     */
    sealed class ProcessState {
        data class ReadingState(
            val instructionText: Int = 0,
            val allowSkipReading: Boolean = false,
            val showCarousel: Boolean = false
        ) : ProcessState()
        data class WaitingState(
            val progress: Int = 0,
            val totalLength: Int = 0,
            val progressText: Int = 0
        ) : ProcessState() {
            /**
             * Returns the same string resource whatever progress, totalLength and progressText
             * hold.
             */
            val progressTextOrTotal: Int
                get() = R.string.readid_hold_still
        }
        data class ErrorState(val allowSkipReading: Boolean = false) : ProcessState()
        object ProcessStateNone : ProcessState()
    }

    val animationState: LiveData<NFCAnimationViewData>
        get() = mutableAnimationState
    /**
     * The custom getter above reads this field only when called, so declaring the backing field
     * after the getter is fine.
     */
    private val mutableAnimationState = MutableLiveData<NFCAnimationViewData>()
    val uiState: LiveData<UiState>
        get() = mutableUiState
    private val mutableUiState = MutableLiveData<UiState>()
    /**
     * This and the next three values are assigned once in init from the current flow and keep
     * their values for the life of the view model.
     */
    val uiResources: UIResources
    val showInstructions: Boolean
    val instructionsPlayCount: Int
    private val shouldShowInstructionCarousel: Boolean

    /**
     * The coroutine collecting the current chip read. replaceJob cancels the previous job before
     * storing a new one, so at most one read collects states at a time.
     */
    private var currentJob: Job? = null
    /**
     * Incremented at the start of every startNfcReading call, even when that call then returns
     * early. It is passed into every failure record and navigation request.
     */
    var attemptCount = 0
        private set
    /**
     * Set to true when the reader reports Idle, meaning a tag was found. It is cleared when a new
     * read starts, on a Failed state and in clearReadInProgress. onBackPressed checks it to decide
     * whether a running read must be restarted.
     */
    private var readInProgress = false

    /**
     * Kotlin runs initializers in declaration order, so this block must stay below the fields
     * above. It writes mutableUiState, which must already exist at that point.
     */
    init {
        val flow = readIDDataRepository.getFlow()
        uiResources = flow?.uiResources ?: UIResources()
        // Without a flow, instructions are never shown and the screen opens directly on NFC_READ.
        showInstructions = if (flow != null) {
            instructionsRepository.shouldShowNfcInstructions(
                flow,
                readIDDataRepository.getInternalDocumentType()
            )
        } else false
        instructionsPlayCount = flow?.instructionsPlayCount ?: 0
        shouldShowInstructionCarousel = flow is NFCFlowInterface && flow.shouldShowInstructionCarousel
        val initialScreen = if (showInstructions) NfcScreen.ANIMATION else NfcScreen.NFC_READ
        mutableUiState.value = UiState(
            nfcScreen = initialScreen,
            processState = ProcessState.ReadingState(
                R.string.readid_waiting_for_chip,
                shouldSkipReading(attemptCount),
                shouldShowInstructionCarousel
            )
        )
        // Starts the asynchronous animation load; the UiState set just above is already visible to
        // observers.
        loadNfcSession()
    }

    // -1 never allows skipping, 0 allows it right away, otherwise only after that many attempts
    private fun shouldSkipReading(attemptCount: Int): Boolean {
        // A flow that is not an NFCFlowInterface counts as -1. Example with skipAfterAttempts = 2:
        // attempts 1 and 2 give false and attempt 3 gives true, because the check is a strict
        // attemptCount > 2.
        val skipAfterAttempts = (readIDDataRepository.getFlow() as? NFCFlowInterface)?.allowSkipReadingAfterAttempts ?: -1
        return skipAfterAttempts != -1 && (skipAfterAttempts == 0 || attemptCount > skipAfterAttempts)
    }

    /**
     * The fallback is only used when LiveData holds no value. It matches the state built in init
     * except that nfcScreen takes its ANIMATION default.
     */
    internal fun currentState(): UiState {
        return mutableUiState.value ?: UiState(
            processState = ProcessState.ReadingState(
                instructionText = R.string.readid_waiting_for_chip,
                allowSkipReading = shouldSkipReading(attemptCount),
                showCarousel = shouldShowInstructionCarousel
            )
        )
    }

    /**
     * Skips the write when the new state equals the current one under data-class equality, so
     * observers are not notified for no-op copies. The error classes are not data classes, so a
     * new error instance always counts as a change. The LiveData value setter must run on the main
     * thread, which viewModelScope coroutines do.
     */
    internal fun setUiState(newState: UiState) {
        if (mutableUiState.value != newState) {
            mutableUiState.value = newState
        }
    }

    /**
     * Passing null only cancels the current job.
     */
    private fun replaceJob(newJob: Job?) {
        currentJob?.cancel()
        currentJob = newJob
    }

    /**
     * Emits three tracker events in a fixed order: read process cancelled, NFC finished as
     * cancelled, then the NFC process finished.
     */
    private fun cancelFlow(flow: Flow) {
        trackNfcCancellation(flow)
        trackNfcFinished(flow, "cancelled")
        trackEvent(flow, NFCProcessFinished())
    }

    /**
     * Returns silently when there is no flow. If the session cannot be retrieved, the loading flag
     * is cleared and animationState is left without a value.
     */
    private fun loadNfcSession() {
        val flow = readIDDataRepository.getFlow() ?: return
        viewModelScope.launch {
            setUiState(currentState().copy(isAnimationLoading = true))
            val readIDSession = try {
                sessionRepository.retrieveSession()
            } catch (ex: Exception) {
                LogUtils.w("NFCViewModel", "Unable to retrieve session for NFC animation: ${ex.message}")
                setUiState(currentState().copy(isAnimationLoading = false))
                return@launch
            }
            // Both location fetches start with async inside the launched scope, so they run
            // concurrently. The animation data is published only after both have been awaited.
            val deferredDeviceLocation = async { FetchDeviceNfcLocationCoroutine(this@NFCViewModel, readIDSession).run() }
            val deferredDocumentLocation = async { FetchDocumentNfcLocationCoroutine(this@NFCViewModel, readIDSession).run() }
            val animationViewData = NFCAnimationViewData(
                flow.uiResources,
                readIDDataRepository.getInternalDocumentType(),
                deferredDeviceLocation.await(),
                deferredDocumentLocation.await()
            )
            mutableAnimationState.value = animationViewData
            setUiState(currentState().copy(isAnimationLoading = false))
        }
    }

    /**
     * The store step of a finished read: loads the images and sets the NFCResult; the read screen
     * then shows its success state and calls onReadFinished.
     */
    internal fun downloadImagesAndStoreResult() {
        // Does nothing when either the session or the flow is missing.
        val readIDSession = readIDDataRepository.getReadIDSession() ?: return
        val flow = readIDDataRepository.getFlow() ?: return
        viewModelScope.launch {
            ReadImagesAndStoreCoroutine(flow, this@NFCViewModel, readIDSession).run()
        }
    }

    /**
     * Gives code elsewhere in the module access to navigateTo.
     */
    internal fun navigate(navigationRequest: NavigationRequest) = navigateTo(navigationRequest)

    /**
     * The "requesting session" text appears only when no session is cached yet; afterwards the
     * text returns to "waiting for chip". A null session leads to a SESSION_EXPIRED cancel. An
     * exception leads to ErrorOnSession carrying retryFunction so the error screen can rerun the
     * caller. Both failure cases return null, and callers must stop when they get it.
     */
    private suspend fun retrieveSessionOrRetry(retryFunction: () -> Unit): ReadIDSession? {
        return try {
            if (readIDDataRepository.getReadIDSession() == null) {
                setUiState(
                    currentState().copy(
                        processState = ProcessState.ReadingState(
                            instructionText = R.string.readid_requesting_session,
                            allowSkipReading = shouldSkipReading(attemptCount),
                            showCarousel = shouldShowInstructionCarousel
                        )
                    )
                )
            }
            val session = sessionRepository.retrieveSession()
            setUiState(
                currentState().copy(
                    processState = ProcessState.ReadingState(
                        R.string.readid_waiting_for_chip,
                        shouldSkipReading(attemptCount),
                        shouldShowInstructionCarousel
                    )
                )
            )
            if (session == null) {
                navigateTo(
                    NavigationRequest.CancelWithFailure(
                        FailureReason.SESSION_EXPIRED,
                        nfcAttempts = attemptCount
                    )
                )
            }
            session
        } catch (ex: Exception) {
            // On failure the instruction text is replaced with 0 before navigating to the session
            // error.
            setUiState(
                currentState().copy(
                    processState = ProcessState.ReadingState(0, shouldSkipReading(attemptCount), shouldShowInstructionCarousel)
                )
            )
            navigateTo(NavigationRequest.ErrorOnSession(SessionError.RETRIEVE, ex, retryFunction, attemptCount))
            null
        }
    }

    /**
     * Builds the MRTD read request from the session, flow, NFC access key and document info, and
     * publishes it in UiState.
     */
    private suspend fun prepareReadRequest(readIDSession: ReadIDSession) {
        val flow = readIDDataRepository.getFlow()
        val nfcAccessKey = readIDDataRepository.getNfcAccessKey()
        if (flow == null || nfcAccessKey == null) {
            // When both values are null, the message names flow.
            val missingValue = if (flow == null) "flow" else "nfcAccessKey"
            LogUtils.w("NFCViewModel", "Unable to create MRTDReadRequest, because of $missingValue is null!")
            navigateTo(
                NavigationRequest.CancelWithFailure(
                    FailureReason.SESSION_EXPIRED,
                    nfcAttempts = attemptCount
                )
            )
            // This check is also true when flow is null, because null is not a VIZFlowInterface.
            // So a missing flow always restarts analytics, and a missing key restarts them only
            // for flows that are not VIZ flows.
            if (flow !is VIZFlowInterface) {
                loggingRepository.restartAnalytics(readIDSession)
            }
            return
        }
        val documentInfo = readIDDataRepository.getDocumentInfo()
        val readRequest = createMrtdReadRequestUseCase.createReadRequest(
            readIDSession,
            flow,
            nfcAccessKey,
            documentInfo
        )
        // The readRequest stays in UiState until onReadRequestConsumed clears it.
        setUiState(
            currentState().copy(
                processState = ProcessState.ReadingState(
                    R.string.readid_waiting_for_chip,
                    shouldSkipReading(attemptCount),
                    shouldShowInstructionCarousel
                ),
                readRequest = readRequest
            )
        )
    }

    /**
     * Returns true only when commitSession does not throw. Remote verification events are sent
     * only for Committable sessions, but commitSession is called in every case, even with a null
     * session. On an exception it tracks the failure and navigates to ErrorOnSession with
     * retryFunction, so the retry path belongs to the caller.
     */
    private suspend fun commitSessionAndFinish(
        flow: Flow,
        retryFunction: () -> Unit
    ): Boolean {
        val readIDSession = readIDDataRepository.getReadIDSession()
        val sessionCommittable = readIDSession is Committable
        if (sessionCommittable) {
            trackEvent(flow, NFCVerificationProcessStarted("remote"))
        }
        try {
            sessionRepository.commitSession(readIDSession, flow)
        } catch (exception: Exception) {
            trackEvent(flow, NFCVerificationProcessFinished("failed", "remote"))
            trackNfcFinished(flow, "failed")
            navigateTo(NavigationRequest.ErrorOnSession(SessionError.COMMIT, exception, retryFunction, attemptCount))
            return false
        }
        if (sessionCommittable) {
            trackEvent(flow, NFCVerificationProcessFinished("succeeded", "remote"))
        }
        trackNfcFinished(flow)
        return true
    }

    /**
     * Launched as a coroutine so the caller does not wait for it. It tracks the cancellation and
     * then cancels with USER_CANCELLED.
     */
    private fun finishNfcFlow(flow: Flow) {
        viewModelScope.launch {
            cancelFlow(flow)
            navigateTo(
                NavigationRequest.CancelWithFailure(
                    FailureReason.USER_CANCELLED,
                    nfcAttempts = attemptCount
                )
            )
        }
    }

    /**
     * Does nothing when the flow or its tracker is null.
     */
    private fun trackEvent(flow: Flow?, event: ReadIDEvent) {
        flow?.readIDTracker?.trackEvent(event)
    }

    private fun trackNfcCancellation(flow: Flow) {
        trackEvent(flow, NFCReadProcessFinished("cancelled"))
    }

    private fun trackNfcFinished(flow: Flow, result: String = "succeeded") {
        trackEvent(flow, NFCFinished(result))
    }

    /**
     * Sends two events in order: the read failed with the given error type, then the NFC step as a
     * whole failed.
     */
    private fun trackNfcReadFailure(flow: Flow, errorType: String) {
        trackEvent(flow, NFCReadProcessFinished("failed", errorType))
        trackNfcFinished(flow, "failed")
    }

    /**
     * The attempt is counted before the flow and session checks. readInProgress stays false until
     * the collector reports Idle. replaceJob cancels any earlier read so two collectors never
     * drive the same UiState.
     */
    fun startNfcReading(activity: Activity, readRequest: MRTDReadRequest) {
        attemptCount++
        val flow = readIDDataRepository.getFlow() ?: return
        val readIDSession = readIDDataRepository.getReadIDSession() ?: return
        readInProgress = false
        setUiState(
            currentState().copy(
                processState = ProcessState.ReadingState(
                    R.string.readid_waiting_for_chip,
                    shouldSkipReading(attemptCount),
                    shouldShowInstructionCarousel
                )
            )
        )
        replaceJob(
            viewModelScope.launch {
                // The coroutine suspends in collect until the read flow ends or the job is
                // cancelled by replaceJob.
                readNFCDocumentUseCase.readFlow(
                    activity = activity,
                    readRequest = readRequest
                ).collect(NfcResultCollector(this@NFCViewModel, flow, readIDSession))
            }
        )
    }

    /**
     * Handles one state of the running chip read; called by NfcResultCollector in the order the
     * states arrive.
     */
    internal fun handleState(nfcState: NfcState, flow: Flow?, readIDSession: ReadIDSession) {
        // States that arrive without a flow are ignored completely, including their UI updates.
        if (flow == null) return
        when (nfcState) {
            is NfcState.Idle -> {
                // If the user is still on the animation page, the detected chip ends the animation
                // with the "auto" trigger and switches to NFC_READ.
                trackEvent(flow, NFCTagFound())
                trackEvent(flow, NFCReadProcessStarted())
                readInProgress = true
                val currentUiState = currentState()
                if (currentUiState.nfcScreen == NfcScreen.ANIMATION) {
                    trackEvent(flow, NFCAnimationFinished("succeeded", "auto"))
                }
                setUiState(
                    currentUiState.copy(
                        nfcScreen = NfcScreen.NFC_READ,
                        processState = ProcessState.WaitingState(
                            progressText = R.string.readid_accessing_nfc_chip
                        )
                    )
                )
            }
            is NfcState.Progress -> {
                // Each progress report replaces the whole WaitingState with the collector's
                // progress, totalLength and text.
                setUiState(
                    currentState().copy(
                        processState = ProcessState.WaitingState(
                            progress = nfcState.progress,
                            totalLength = nfcState.totalLength,
                            progressText = nfcState.progressText
                        )
                    )
                )
            }
            is NfcState.Finished -> {
                // Local verification is tracked only for sessions that are not Committable.
                // Committable sessions report remote verification from commitSessionAndFinish
                // instead.
                if (readIDSession !is Committable) {
                    trackEvent(flow, NFCVerificationProcessStarted("local"))
                }
                setUiState(
                    currentState().copy(
                        processState = ProcessState.WaitingState(
                            progressText = R.string.readid_checking_validity
                        )
                    )
                )
            }
            is NfcState.Completed -> {
                if (readIDSession !is Committable) {
                    trackEvent(
                        flow,
                        NFCVerificationProcessFinished(if (nfcState.success) "succeeded" else "failed", "local")
                    )
                }
            }
            is NfcState.Failed -> {
                // Failed is the terminal state for both outcomes, with success telling them apart.
                // Before branching, the failure is cleared, the session state is saved, and the
                // job is stopped.
                readIDDataRepository.setFailure(null)
                readIDDataRepository.saveSessionState()
                clearReadInProgress()
                if (nfcState.success) {
                    completeNfcRead()
                } else {
                    when (nfcState.reason) {
                        // The chip did not accept the document application. VIZ flows that offer
                        // document selection show an inline WrongDocumentError; every other flow
                        // is cancelled with WRONG_DOCUMENT_TYPE.
                        ReaderStatus.ReasonCode.COULD_NOT_SELECT_AID -> {
                            trackNfcReadFailure(flow, "wrong_document_type")
                            if (flow is VIZFlowInterface && flow.shouldShowDocumentSelection) {
                                failureRepository.updateFailure(
                                    FailureReason.WRONG_DOCUMENT_TYPE,
                                    Screen.NFC_READ,
                                    attemptCount
                                )
                                setUiState(
                                    currentState().copy(
                                        processState = ProcessState.ReadingState(
                                            0,
                                            shouldSkipReading(attemptCount),
                                            shouldShowInstructionCarousel
                                        ),
                                        nfcReadError = NfcReadError.WrongDocumentError
                                    )
                                )
                            } else {
                                cancelFlow(flow)
                                navigateTo(
                                    NavigationRequest.CancelWithFailure(
                                        FailureReason.WRONG_DOCUMENT_TYPE,
                                        nfcAttempts = attemptCount
                                    )
                                )
                            }
                        }

                        // Access was refused by the chip. VIZ flows show an inline error, and it
                        // is skippable only for fallback flows. Other flows are cancelled with
                        // NFC_ACCESS_CONTROL_ERROR.
                        ReaderStatus.ReasonCode.ACCESS_DENIED -> {
                            trackNfcReadFailure(flow, "nfc_access_control_error")
                            if (flow is VIZFlowInterface) {
                                val allowSkipReading = flow is NFCWithVIZFallbackFlowInterface
                                failureRepository.updateFailure(
                                    FailureReason.NFC_ACCESS_CONTROL_ERROR,
                                    Screen.NFC_READ,
                                    attemptCount
                                )
                                setUiState(
                                    currentState().copy(
                                        processState = ProcessState.ReadingState(
                                            0,
                                            shouldSkipReading(attemptCount),
                                            shouldShowInstructionCarousel
                                        ),
                                        nfcReadError = NfcReadError.AccessControlError(allowSkipReading)
                                    )
                                )
                            } else {
                                cancelFlow(flow)
                                navigateTo(
                                    NavigationRequest.CancelWithFailure(
                                        FailureReason.NFC_ACCESS_CONTROL_ERROR,
                                        nfcAttempts = attemptCount
                                    )
                                )
                            }
                        }

                        else -> {
                            // Any other reason code is treated as a generic NFC error that the
                            // user can retry from ErrorState.
                            trackNfcReadFailure(flow, "nfc_error")
                            readIDDataRepository.restoreSessionState()
                            failureRepository.updateFailure(
                                FailureReason.NFC_ERROR,
                                Screen.NFC_READ,
                                attemptCount
                            )
                            // The skip option is judged for the next attempt. Example with
                            // skipAfterAttempts = 2 and attemptCount = 2: 3 > 2 gives true, so the
                            // error screen already offers skipping after the second failure.
                            setUiState(
                                currentState().copy(
                                    processState = ProcessState.ErrorState(
                                        shouldSkipReading(attemptCount + 1)
                                    )
                                )
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * Called by the read screen after the result has been stored. It goes to NfcResultFragment
     * when the result is visible for this flow and session, and otherwise tracks the end of the
     * process and goes to Finish.
     */
    fun onReadFinished() {
        val flow = readIDDataRepository.getFlow() ?: return
        val readIDSession = readIDDataRepository.getReadIDSession()
        val nfcResult = readIDDataRepository.getNFCResult()
        if (flow.isNfcResultVisibleForInterface(readIDSession, nfcResult)) {
            navigateTo(NavigationRequest.NextToFragment(NfcResultFragment::class.java))
        } else {
            trackEvent(flow, NFCProcessFinished())
            navigateTo(NavigationRequest.NextToFragment(Finish::class.java))
        }
    }

    val isReadInProgress: Boolean
        get() = readInProgress

    /**
     * This and the next two methods clear one-shot signals after the screen has acted on them, so
     * the same error or request is not handled again on the next UiState emission.
     */
    fun onChipSupportErrorShown() {
        setUiState(currentState().copy(chipSupportError = null))
    }

    fun onReadRequestConsumed() {
        setUiState(currentState().copy(readRequest = null))
    }

    fun onNfcReadErrorShown() {
        setUiState(currentState().copy(nfcReadError = null))
    }

    /**
     * The event's trigger is "auto" or "button" depending on autoSucceeded.
     */
    fun onAnimationFinished(autoSucceeded: Boolean) {
        trackEvent(
            readIDDataRepository.getFlow(),
            NFCAnimationFinished("succeeded", if (autoSucceeded) "auto" else "button")
        )
        setUiState(currentState().copy(nfcScreen = NfcScreen.NFC_READ))
    }

    fun onScreenChanged(position: Int) {
        // An unknown position falls back to ANIMATION through fromIndex.
        setUiState(currentState().copy(nfcScreen = NfcScreen.fromIndex(position)))
    }

    fun onBackPressed() {
        // On the read page with instructions enabled, back returns to the animation. A running
        // read is cancelled and a new request is prepared with retryRead(true), which skips the
        // chip support check.
        if (currentState().nfcScreen == NfcScreen.NFC_READ && showInstructions) {
            if (readInProgress) {
                clearReadInProgress()
                retryRead(true)
            }
            setUiState(
                currentState().copy(
                    nfcScreen = NfcScreen.ANIMATION,
                    processState = ProcessState.ReadingState(
                        R.string.readid_waiting_for_chip,
                        shouldSkipReading(attemptCount),
                        shouldShowInstructionCarousel
                    )
                )
            )
        } else {
            // VIZ flows go back to the first matching step, checked in this order: manual input,
            // VIZ result, confirmation, then the plain VIZ screen. Data is reset only for the last
            // case. If no fragment class is found, nothing happens. Flows that are not VIZ flows
            // are cancelled by the user.
            readIDDataRepository.setShouldPreventRemoveDocumentDialog(false)
            val flow = readIDDataRepository.getFlow()
            if (flow is VIZFlowInterface) {
                val fragmentClass = when {
                    readIDDataRepository.isManualInputUsed() -> fragmentClassRepository.getFragmentClass(ReflectionUtils.VIZ.VIZ_MANUAL_INPUT)
                    flow.shouldShowVIZResult -> fragmentClassRepository.getFragmentClass(ReflectionUtils.VIZ.VIZ_RESULT)
                    flow.shouldShowVIZConfirmation -> fragmentClassRepository.getFragmentClass(ReflectionUtils.VIZ.VIZ_CONFIRMATION)
                    else -> {
                        readIDDataRepository.resetData(false, false)
                        fragmentClassRepository.getFragmentClass(ReflectionUtils.VIZ.VIZ)
                    }
                }
                if (fragmentClass != null) {
                    navigateTo(NavigationRequest.BackToFragment(fragmentClass, attemptCount))
                }
            } else {
                navigateTo(
                    NavigationRequest.CancelWithFailure(
                        FailureReason.USER_CANCELLED,
                        nfcAttempts = attemptCount
                    )
                )
            }
        }
    }

    /**
     * Tracks the NFC cancellation and a new VIZ start, resets data with its second flag set, and
     * returns to document selection if that fragment class exists.
     */
    fun restartWithDocumentSelection() {
        val flow = readIDDataRepository.getFlow()
        if (flow != null) {
            cancelFlow(flow)
            trackEvent(flow, VIZProcessStarted())
        }
        readIDDataRepository.setShouldPreventRemoveDocumentDialog(false)
        readIDDataRepository.resetData(false, true)
        fragmentClassRepository.getFragmentClass(ReflectionUtils.VIZ.DOCUMENT_SELECTION)?.let { targetFragment ->
            navigateTo(NavigationRequest.BackToFragment(targetFragment, attemptCount))
        }
    }

    /**
     * Same as restartWithDocumentSelection, but resets data with both flags false and returns to
     * the plain VIZ screen.
     */
    fun restartVizFlow() {
        val flow = readIDDataRepository.getFlow()
        if (flow != null) {
            cancelFlow(flow)
            trackEvent(flow, VIZProcessStarted())
        }
        readIDDataRepository.setShouldPreventRemoveDocumentDialog(false)
        readIDDataRepository.resetData(false, false)
        fragmentClassRepository.getFragmentClass(ReflectionUtils.VIZ.VIZ)?.let { vizFragment ->
            navigateTo(NavigationRequest.BackToFragment(vizFragment, attemptCount))
        }
    }

    /**
     * Tracking is skipped when there is no flow, but the USER_CANCELLED navigation is always sent.
     */
    fun cancelRead() {
        val flow = readIDDataRepository.getFlow()
        if (flow != null) {
            cancelFlow(flow)
        }
        navigateTo(
            NavigationRequest.CancelWithFailure(
                FailureReason.USER_CANCELLED,
                nfcAttempts = attemptCount
            )
        )
    }

    /**
     * Falls back to VIZ capture only for NFCWithVIZFallbackFlowInterface flows that do not require
     * a QR code; any other flow is finished as user-cancelled.
     */
    fun onNfcFailed() {
        val flow = readIDDataRepository.getFlow() ?: return
        if (flow is NFCWithVIZFallbackFlowInterface && !readIDDataRepository.isQrCodeRequired()) {
            readIDDataRepository.setFallbackRequired(true)
            // The tracked reason comes from the failure that updateFailure returns, not from the
            // USER_CANCELLED passed in. For example, a returned NO_CHIP becomes "no_nfc_chip", and
            // a returned USER_CANCELLED falls through to "skip_reading".
            val errorType = when (failureRepository.updateFailure(
                FailureReason.USER_CANCELLED,
                Screen.NFC_READ,
                attemptCount,
                true
            ).failureReason) {
                FailureReason.NFC_ACCESS_CONTROL_ERROR -> "nfc_access_control_error"
                FailureReason.NO_CHIP -> "no_nfc_chip"
                FailureReason.UNSUPPORTED_DOCUMENT -> "unsupported_document"
                else -> "skip_reading"
            }
            trackEvent(flow, VIZSecondCaptureReason(errorType))
            trackNfcFinished(flow, "cancelled")
            trackEvent(flow, NFCProcessFinished())
            trackEvent(flow, VIZProcessStarted())
            // The VIZ animation is shown first when VIZ instructions apply to this document type.
            // If the chosen fragment class is not found, no navigation happens.
            val vizFragmentClass = if (instructionsRepository.shouldShowVizInstructions(flow, readIDDataRepository.getInternalDocumentType())) {
                fragmentClassRepository.getFragmentClass(ReflectionUtils.VIZ.VIZ_ANIMATION)
            } else {
                fragmentClassRepository.getFragmentClass(ReflectionUtils.VIZ.VIZ)
            }
            if (vizFragmentClass != null) {
                navigateTo(NavigationRequest.NextToFragment(vizFragmentClass))
            }
        } else {
            finishNfcFlow(flow)
        }
    }

    /**
     * The retry lambda reruns this whole method. After a commit error, a retry therefore sends
     * NFCReadProcessFinished and marks the instructions as understood again before committing.
     * Images are downloaded and the result stored only after a successful commit.
     */
    fun completeNfcRead() {
        val flow = readIDDataRepository.getFlow() ?: return
        viewModelScope.launch {
            trackEvent(flow, NFCReadProcessFinished("succeeded"))
            instructionsRepository.markNfcInstructionsUnderstood(readIDDataRepository.getInternalDocumentType())
            val success = commitSessionAndFinish(flow) {
                completeNfcRead()
            }
            if (success) {
                downloadImagesAndStoreResult()
            }
        }
    }

    /**
     * Cancels the collecting job and marks no read as running. onBackPressed and the Failed state
     * rely on both of these happening together.
     */
    fun clearReadInProgress() {
        replaceJob(null)
        readInProgress = false
    }

    fun enableRemoveDocumentPrevention() {
        readIDDataRepository.setShouldPreventRemoveDocumentDialog(true)
    }

    // When isAuthRestart is set the chip support check is skipped
    fun retryRead(isAuthRestart: Boolean) {
        // isReadRequestLoading is cleared on every exit path: no session, unsupported chip, and
        // after the request has been prepared.
        viewModelScope.launch {
            setUiState(currentState().copy(isReadRequestLoading = true))
            // The retry callback passes the same isAuthRestart value, so a retried auth restart
            // still skips the chip check.
            val readIDSession = retrieveSessionOrRetry {
                retryRead(isAuthRestart)
            }
            if (readIDSession == null) {
                setUiState(currentState().copy(isReadRequestLoading = false))
                return@launch
            }
            if (!isAuthRestart) {
                val chipSupportResult = checkChipSupport(readIDSession)
                if (!chipSupportResult) {
                    setUiState(currentState().copy(isReadRequestLoading = false))
                    return@launch
                }
            }
            prepareReadRequest(readIDSession)
            setUiState(currentState().copy(isReadRequestLoading = false))
        }
    }

    /**
     * Returns true for any chip-support value other than NO_NFC_CHIP and UNSUPPORTED. Here a flow
     * that is not an NFCFlowInterface counts as 0, so skipping is allowed; only negative values
     * forbid it. The failure is recorded against the animation or the read screen, depending on
     * which page is showing.
     */
    private suspend fun checkChipSupport(readIDSession: ReadIDSession): Boolean {
        val skipAfterAttempts = (readIDDataRepository.getFlow() as? NFCFlowInterface)?.allowSkipReadingAfterAttempts ?: 0
        val allowSkipReading = skipAfterAttempts >= 0
        val documentInfo = readIDDataRepository.getDocumentInfo()
        val chipSupportError = when (nfcInfoRepository.getChipSupport(readIDSession, documentInfo)) {
            NFCChipSupport.NO_NFC_CHIP -> {
                ChipSupportError.NoChipError(allowSkipReading)
            }
            NFCChipSupport.UNSUPPORTED -> {
                ChipSupportError.UnsupportedChipError(allowSkipReading)
            }
            else -> return true
        }
        val failureReason = if (chipSupportError is ChipSupportError.NoChipError) {
            FailureReason.NO_CHIP
        } else {
            FailureReason.UNSUPPORTED_DOCUMENT
        }
        failureRepository.updateFailure(
            failureReason,
            if (currentState().nfcScreen == NfcScreen.ANIMATION) {
                Screen.NFC_ANIMATION
            } else {
                Screen.NFC_READ
            },
            attemptCount
        )
        setUiState(
            currentState().copy(
                processState = ProcessState.ReadingState(0, shouldSkipReading(attemptCount), shouldShowInstructionCarousel),
                chipSupportError = chipSupportError
            )
        )
        return false
    }

    /**
     * index matches the position passed to onScreenChanged: 0 is the instruction animation and 1
     * is the read screen.
     */
    enum class NfcScreen(val index: Int) {
        ANIMATION(0), NFC_READ(1);

        companion object {

            fun fromIndex(index: Int): NfcScreen {
                // Any index that matches no entry maps to ANIMATION.
                return values().firstOrNull { it.index == index } ?: ANIMATION
            }
        }
    }
}
