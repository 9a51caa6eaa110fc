/*
 * Drives an identity-verification journey against the enterprise service. start resets and
 * publishes the capture metadata, may fetch the server version or let the host pick a journey
 * definition, and then runs the front-side step. Each step either opens the camera with a scanner
 * type, hands control to a liveness, NFC or data-check screen, or finishes the journey; after each
 * upload, onUploaded reads the server's next required action to choose the following step. The
 * fields action, lastResponse and lastUpload carry the current step between callbacks, so injected
 * navigator screens and retries resume the same step. The running flag gates runAction; it is
 * cleared when journey/get answers, on a confirmed cancel and on several error paths.
 */
package com.wellenix.mjcs.customerJourney

import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import com.renvovo.idscan.bento.enterprice.EnterpriseService
import com.renvovo.idscan.bento.enterprice.OnDocumentSubmittedListener
import com.renvovo.idscan.bento.enterprice.RequestDocumentSend
import com.renvovo.idscan.bento.enterprice.RequestLiveness
import com.renvovo.idscan.bento.enterprice.ResponseUpload
import com.renvovo.idscan.bento.enterprice.data.RequestDataChecks
import com.renvovo.idscan.bento.enterprice.journey.Action
import com.renvovo.idscan.bento.enterprice.listeners.EnterpriseServiceListener
import com.renvovo.idscan.bento.enterprice.listeners.OnGetJourneyListener
import com.renvovo.idscan.bento.enterprice.listeners.OnJourneyDefinitionCallback
import com.renvovo.idscan.bento.enterprice.listeners.OnServerVersionCallback
import com.renvovo.idscan.bento.enterprice.metadata.GeneralMetadata
import com.renvovo.idscan.bento.enterprice.metadata.METADATA_TYPE_CUSTOMER_JOURNEY
import com.renvovo.idscan.bento.enterprice.metadata.MetadataManager
import com.renvovo.idscan.bento.enterprice.response.ResponseJourney
import com.renvovo.idscan.bento.enterprice.response.data.JourneyDefinition
import com.renvovo.idscan.bento.enterprice.response.data.ResponseVersionInfo
import com.wellenix.mjcs.MJCS
import com.wellenix.mjcs.MjcsEventService
import com.wellenix.mjcs.R
import com.wellenix.mjcs.liveness.OnlineLivenessFragment
import com.wellenix.mjcs.metadata.MjcsMetadata
import com.wellenix.mjcs.nfc.NFCError
import com.wellenix.mjcs.nfc.NFCScanning
import com.wellenix.mjcs.performer.PerformerScannerContract
import com.wellenix.mjcs.performer.SmartCaptureImage
import com.wellenix.mjcs.performer.SmartCapturePerformer
import com.wellenix.mjcs.util.ScannerType
import com.wellenix.mjcs.util.SmarteCaptureImageUtil
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The journey's steps: it starts with the front side, then runs whatever the server names as the
 * next required action after each upload, until the server says the journey is finished and its
 * result is fetched with journey/get.
 */
internal class CustomerJourneyStory(
    private val view: JourneyViewContract.View,
    private val context: Context,
    private val config: CustomerJourneyConfig,
    private val eventService: MjcsEventService?,
    private val navigator: CustomerJourneyNavigator = DefaultCustomerJourneyNavigator(),
    private val service: EnterpriseService = EnterpriseService.Builder(context)
        .baseUrl(config.baseUrl)
        .credentials(config.credentials)
        .certificates(config.certificates)
        .build()
) : JourneyViewContract.Journey, PerformerScannerContract.Scanner {

    /**
     * Capture timings, counts and flags for the current step. start installs it in
     * MetadataManager, and capture resets it at each camera step.
     */
    private val mjcsMetadata = MjcsMetadata(context)
    private var running = false
    /**
     * Starts as the configured definition and is replaced by onDefinitionSelected when the host
     * chooses one; each document upload sends the value current at send time.
     */
    private var definitionId = config.journeyDefinitionId
    /**
     * The step in progress and the server answer that named it; onInjectedFragmentFinished and the
     * NFC listener read them back after control has left this class.
     */
    private var action: Action = Action.FrontSide
    private var lastResponse: ResponseUpload? = null
    /**
     * Scanner of the current camera step: isFrameProcessing decides whether frames reach a
     * performer, and maxEdgeLength and rotation go to manual extraction.
     */
    private var scannerType: ScannerType = ScannerType.Factory.getFrontScanner(0)
    /**
     * Non-null only while a frame-processing scanner is in use; it is cancelled when a new camera
     * step, a still, a pipeline switch-off, a cancel or destroy takes over.
     */
    private var performer: SmartCapturePerformer? = null
    /**
     * False while the user has switched automatic capture off, so frames are dropped and the
     * animation does not start the feed; each new camera step turns it back on.
     */
    private var pipelineActive = true
    /** Set once a frame or still of the current step is taken, so no second one is sent. */
    private val captured = AtomicBoolean(false)
    /** What the retry dialog's positive button does again. */
    private var lastUpload: (() -> Unit)? = null
    /**
     * Navigator screens currently shown, kept so they can be removed when they are done.
     */
    private var pendingFragment: CustomerJourneyFragment? = null
    private var loadingFragment: CustomerJourneyLoadingFragment? = null

    override fun start() {
        running = true
        // The metadata is reset and published before any step runs, so the first capture is
        // recorded in a fresh record.
        mjcsMetadata.reset()
        MetadataManager.mjcsMetadata = mjcsMetadata
        MetadataManager.generalMetadata = GeneralMetadata(context).apply {
            mjcsVersion = MJCS_VERSION
            implementationType = METADATA_TYPE_CUSTOMER_JOURNEY
            val checks = config.documentScannerConfig.qualityCheckConfig
            // Each quality check is stored as "1" or "0"; for example, blur on and glare off give
            // blurEnabled "1" and glareEnabled "0".
            blurEnabled = if (checks.enableBlur) "1" else "0"
            glareEnabled = if (checks.enableGlare) "1" else "0"
            lowResEnabled = if (checks.enableDistance) "1" else "0"
            boundaryEnabled = if (checks.enableBoundary) "1" else "0"
        }
        // The version lookup runs only for a host that listens to journey events; a failure is
        // only logged and does not stop the journey.
        eventService?.customerJourneyEventListener?.let { listener ->
            service.serverVersion(object : OnServerVersionCallback {
                override fun onSuccess(info: ResponseVersionInfo) = listener.onServerInfo(info)
                override fun onError(code: Int, message: String) = MJCS.logD(TAG, "serverVersion -> $code $message")
            })
        }
        // With a multi-definition listener, the first step waits until the host picks a definition
        // through onDefinitionSelected, and a failed lookup ends the journey. Otherwise the front
        // side starts at once with the configured definition.
        if (eventService?.multiJourneyDefinitionListener != null) {
            service.getPossibleJourneyDefinitions(object : OnJourneyDefinitionCallback {
                override fun onSuccess(definitions: List<JourneyDefinition>) = view.notifyDefinition(ArrayList(definitions))
                override fun onError(code: Int, message: String) = view.finishWithError(code, message, config.journeyId)
            })
        } else {
            runAction(Action.FrontSide, null)
        }
    }

    /** The definition the host picked from those [JourneyViewContract.View.notifyDefinition] listed. */
    fun onDefinitionSelected(id: String) {
        definitionId = id
        runAction(Action.FrontSide, null)
    }

    override fun destroy() {
        // Clearing running makes later runAction calls return at once, so an answer arriving after
        // destroy opens no new step through runAction.
        running = false
        performer?.cancel()
    }

    override fun isRunning(): Boolean = running

    private fun runAction(next: Action, response: ResponseUpload?) {
        // The step and answer are recorded first because an injected screen defers perform until
        // onInjectedFragmentFinished, which reads them back. When the navigator returns a screen
        // for this step, the step waits for it; otherwise it runs now.
        if (!running) return
        action = next
        lastResponse = response
        mjcsMetadata.step = next
        view.notifyAction(next)
        navigator.actionBefore(next, response)?.let {
            pendingFragment = it
            view.showInjectedFragment(it)
            return
        }
        perform(next, response)
    }

    /** The screen the navigator put before the step is done with; the step runs now. */
    fun onInjectedFragmentFinished() {
        pendingFragment?.let { view.removeFragment(it) }
        pendingFragment = null
        perform(action, lastResponse)
    }

    private fun perform(next: Action, response: ResponseUpload?) {
        // Camera steps only reconfigure and open the camera. Liveness and NFC close it and take
        // the server answer that named them. Action.None finishes the journey, and any other
        // action ends it with ERROR_UNKNOWN_ACTION.
        when (next) {
            Action.FrontSide -> capture(ScannerType.Factory.getFrontScanner(0))
            Action.BackSide -> capture(ScannerType.Factory.getBackScanner(0))
            Action.Selfie -> capture(ScannerType.Factory.getSelfieScanner(R.string.MJCS_journey_action_selfie))
            Action.AddressDocument -> capture(ScannerType.Factory.getProofOfAddressScanner(R.string.MJCS_journey_action_poa))
            Action.PassiveLiveness -> capture(
                ScannerType.Factory.getPassiveLiveness(R.string.MJCS_journey_action_selfie, R.string.MJCS_scanning_message)
            )
            Action.Liveness -> {
                view.closeCamera()
                view.openLiveness(livenessListener, response!!, service, config.credentials, config.journeyId)
            }
            Action.NfcScan -> {
                view.closeCamera()
                view.showNFC(config.journeyId, service, response!!, nfcListener)
            }
            Action.DataChecks -> {
                view.closeCamera()
                view.showDataChecks()
            }
            Action.None -> finishJourney()
            else -> view.finishWithError(ERROR_UNKNOWN_ACTION, "Unknown action ${next.rawAction}", config.journeyId)
        }
    }

    private fun capture(type: ScannerType) {
        // Per-step state is reset in this order: captured is cleared so a new image can be taken,
        // the pipeline is switched back on, and the old performer is cancelled before a new one is
        // made. A still-only scanner leaves performer null, so onFrameReady drops every frame.
        scannerType = type
        captured.set(false)
        pipelineActive = true
        performer?.cancel()
        performer = if (type.isFrameProcessing) SmartCapturePerformer(this) else null
        mjcsMetadata.reset()
        mjcsMetadata.captureType = MjcsMetadata.CaptureType.SMART_CAPTURE
        view.updateCameraConfiguration(type)
        view.openCamera()
    }

    override fun onIdAnimationFinished() {
        // The frame feed starts only after the ID animation, and only for a frame-processing
        // scanner whose pipeline is on and whose step has no image yet.
        if (scannerType.isFrameProcessing && pipelineActive && !captured.get()) {
            view.showSmartCaptureActivated(true)
            view.startFrameFeed()
        }
    }

    override fun onFrameReady(data: ByteArray, width: Int, height: Int) {
        // A frame is dropped when there is no performer, the pipeline is paused or the image is
        // already taken. Otherwise the start time is marked and the frame count rises before the
        // performer sees the frame.
        val performer = performer ?: return
        if (!pipelineActive || captured.get()) return
        mjcsMetadata.setSmartCaptureStartTime()
        mjcsMetadata.incrementSmartCaptureFrameCount()
        performer.onFrameReady(data, width, height)
    }

    override fun onPerformingFinished(image: SmartCaptureImage) {
        // A result that arrives after this step's image is taken is ignored before its quality is
        // checked.
        if (captured.get()) return
        // An image without a document is ignored even when its quality passes. The compareAndSet
        // lets only one good result upload when several finish close together.
        SmarteCaptureImageUtil.checkSmartCaptureImageQuality(
            image, scannerType, mjcsMetadata,
            showQualityError = { view.showSmartCaptureError(it) },
            onGoodImageQuality = {
                if (image.isDocumentPresent && captured.compareAndSet(false, true)) {
                    mjcsMetadata.setSmartCaptureTime()
                    view.stopFrameFeed()
                    view.showSmartCaptureSuccess()
                    upload(image.image)
                }
            }
        )
    }

    override fun onError(message: String) {
        view.finishWithError(ERROR_CAMERA, message, config.journeyId)
    }

    override fun onStill(bitmap: Bitmap) {
        // A still competes with automatic capture through the same flag: whichever sets it first
        // wins and the other is dropped. Front and back sides go through manual extraction, whose
        // result returns through onManualExtractionFinish; passive liveness is submitted directly;
        // any other step uploads.
        if (!captured.compareAndSet(false, true)) return
        view.stopFrameFeed()
        performer?.cancel()
        mjcsMetadata.captureType = MjcsMetadata.CaptureType.MANUAL_CAPTURE
        when (action) {
            Action.FrontSide, Action.BackSide ->
                view.openManualExtraction(bitmap, scannerType.maxEdgeLength, scannerType.rotation)
            Action.PassiveLiveness -> submitPassiveLiveness(bitmap)
            else -> upload(bitmap)
        }
    }

    override fun onManualExtractionFinish(result: Bitmap) {
        upload(result)
    }

    private fun upload(image: Bitmap) {
        // The step is read once so the request describes the step current at call time. Proof of
        // address goes as an A4 scan and the rest as ID scans; a selfie fills the selfie slot and
        // any other image the document slot.
        val step = action
        val request = RequestDocumentSend()
            .setCredentials(config.credentials)
            .setJourneyId(config.journeyId)
            .setJourneyDefinition(definitionId)
            .setSource(if (step == Action.AddressDocument) RequestDocumentSend.Source.A4_SCANNER else RequestDocumentSend.Source.ID_SCANNER)
        if (step == Action.Selfie) request.setSelfieImage(image) else request.setDocumentImage(image)
        // The host can add extra data to the request through notifyRequest before it is sent.
        request.addAdditionalDataList(view.notifyRequest(EnterpriseRequestModifier()).additionalData)
        // The retry closure keeps this bitmap, so a retry resends the same image without a new
        // capture.
        lastUpload = { upload(image) }
        view.showDialog(R.string.MJCS_action_processing, R.string.MJCS_scanning_message, 0, true)
        mjcsMetadata.setIdesProcessingStartTime()
        service.submitDocument(request, uploadListener)
    }

    private val uploadListener = object : OnDocumentSubmittedListener {
        override fun onDocumentUploadedResponse(response: ResponseUpload?) {
            mjcsMetadata.setIdesProcessingTime()
            view.dismissDialog()
            // A null answer is treated as an error with ERROR_NO_RESPONSE, so the retry dialog
            // appears in that case too.
            response?.let { onUploaded(it) } ?: onUploadError(ERROR_NO_RESPONSE, "Empty answer")
        }

        override fun onError(code: Int, message: String) = onUploadError(code, message)
    }

    /**
     * Last failure code and message, kept so that declining a retry ends the journey with that
     * error rather than a generic one.
     */
    private var uploadError: Pair<Int, String>? = null

    private fun onUploadError(code: Int, message: String) {
        uploadError = code to message
        view.dismissDialog()
        view.showRetryDialog(R.string.MJCS_upload_error_title)
    }

    private fun onUploaded(response: ResponseUpload) {
        val next = response.nextRequiredAction
        // The server decides what comes next. A finished flag or Action.None ends the journey;
        // anything else runs with this answer. For example, a front-side upload answered with
        // BackSide opens the back-side step.
        if (response.isFinished || next == Action.None) finishJourney() else runAction(next, response)
    }

    private fun finishJourney() {
        view.closeCamera()
        // The result comes from a separate journey/get call, and running is cleared only when that
        // call answers; a null result is reported as ERROR_NO_RESPONSE.
        service.getJourney(config.journeyId, config.credentials, object : OnGetJourneyListener {
            override fun onGetJourney(response: ResponseJourney?) {
                running = false
                response?.let { view.finish(it, config.journeyId) }
                    ?: view.finishWithError(ERROR_NO_RESPONSE, "Empty journey", config.journeyId)
            }

            override fun onError(code: Int, message: String) {
                running = false
                view.finishWithError(code, message, config.journeyId)
            }
        })
    }

    override fun progressDialogPositiveClicked() {
        view.dismissDialog()
        // Retry repeats whatever lastUpload holds: a document upload, a liveness submit or a
        // passive-liveness submit.
        lastUpload?.invoke()
    }

    override fun progressDialogNegativeClicked() {
        view.dismissDialog()
        // Falls back to ERROR_NO_RESPONSE with an empty message when no failure has been recorded.
        val (code, message) = uploadError ?: (ERROR_NO_RESPONSE to "")
        running = false
        view.finishWithError(code, message, config.journeyId)
    }

    private fun submitPassiveLiveness(selfie: Bitmap) {
        showLoadingScreen(Action.PassiveLiveness)
        // The closure is stored before the first submit, so both the loading screen's retry and
        // the dialog's retry resend the same selfie.
        lastUpload = { service.submitPassiveLiveness(config.journeyId, selfie, passiveLivenessListener) }
        lastUpload?.invoke()
    }

    private val passiveLivenessListener = object : EnterpriseServiceListener<ResponseUpload> {
        override fun onSuccess(response: ResponseUpload?) {
            // A null answer or a FAILED result counts as a refusal. The answer, if any, is kept so
            // that onLoadingFinish can rerun the step it names, and the loading screen gets the
            // passive-liveness error, or ERROR_NO_RESPONSE when there is none.
            if (response == null || response.getCurrentResultEnum() == ResponseUpload.CurrentResultEnum.FAILED) {
                refusedUpload = response
                onLoadingError(ERROR_NO_RESPONSE, "Passive liveness failed", response?.passiveLivenessError ?: ERROR_NO_RESPONSE)
            } else {
                onLoadingUploaded(response)
            }
        }

        // On a transport error the screen gets the numeric code itself as its error.
        override fun onError(code: Int, message: String) = onLoadingError(code, message, code)
    }

    private fun submitLiveness(request: RequestLiveness) {
        showLoadingScreen(Action.Liveness)
        lastUpload = { service.submitLiveness(request, listener = livenessUploadListener) }
        lastUpload?.invoke()
    }

    private val livenessUploadListener = object : OnDocumentSubmittedListener {
        override fun onDocumentUploadedResponse(response: ResponseUpload?) {
            response?.let { onLoadingUploaded(it) } ?: onLoadingError(ERROR_NO_RESPONSE, "Empty answer", ERROR_NO_RESPONSE)
        }

        override fun onError(code: Int, message: String) = onLoadingError(code, message, code)
    }

    /** An answer refused by the server; when its loading screen is done, the step it names runs again. */
    private var refusedUpload: ResponseUpload? = null

    /** Retrofit answers on the main thread on Android; the loading screen is only touched there. */
    private val mainThread = Handler(Looper.getMainLooper())

    private fun showLoadingScreen(step: Action) {
        // Any earlier refusal is cleared so only this submit's refusal can rerun a step. The
        // navigator may return no screen, in which case errors fall back to the retry dialog.
        refusedUpload = null
        loadingFragment = navigator.onUploadStarted(step)?.also { view.showInjectedFragment(it) }
    }

    private fun onLoadingUploaded(response: ResponseUpload) {
        // Posted to the main thread so the screen removal and the next step both run there, with
        // the loading screen dropped first.
        mainThread.post {
            loadingFragment?.let { view.removeFragment(it) }
            loadingFragment = null
            onUploaded(response)
        }
    }

    private fun <E> onLoadingError(code: Int, message: String, error: E) {
        mainThread.post {
            // The error is recorded first so a later decline reports it; the loading screen shows
            // it when there is one, and the retry dialog otherwise.
            uploadError = code to message
            loadingFragment?.onError(error) ?: onUploadError(code, message)
        }
    }

    /** The loading screen's retry: the last upload is sent again. */
    fun onLoadingRetry() {
        lastUpload?.invoke()
    }

    /** The loading screen is done: a refused step is asked for again, any other error ends the journey. */
    fun onLoadingFinish() {
        // Only the first finish while a screen is present acts; clearing the field before posting
        // makes a second call return at once.
        val fragment = loadingFragment ?: return
        loadingFragment = null
        // Removed once its click is handled.
        mainThread.post {
            view.removeFragment(fragment)
            // A refused answer goes back through onUploaded, so the step the server named runs
            // again; otherwise the journey ends with the recorded error.
            refusedUpload?.let { onUploaded(it) } ?: progressDialogNegativeClicked()
        }
    }

    private val livenessListener = object : OnlineLivenessFragment.OnResultLivenessListener {
        // A liveness result closes the dialog and is submitted behind a loading screen; a liveness
        // error ends the journey.
        override fun onLivenessResult(request: RequestLiveness) {
            view.hideLivenessDialog()
            submitLiveness(request)
        }

        override fun onLivenessError(code: Int, message: String) {
            running = false
            view.finishWithError(code, message, config.journeyId)
        }
    }

    private val nfcListener = object : NFCScanning.NfcListener {
        // Success and failure of the chip read are handled alike, since both carry the next
        // action.
        override fun onSuccess(action: Action) = finishJourneyOrContinue(action)
        override fun onFailure(error: NFCError, action: Action) = finishJourneyOrContinue(action)
    }

    /** After the chip step the journey goes on unless the server named the chip step itself. */
    private fun finishJourneyOrContinue(next: Action) {
        if (next == Action.NfcScan || next == Action.None) finishJourney() else runAction(next, lastResponse)
    }

    override fun onUploadDataChecks(houseNameOrNumber: String, streetName: String, postCode: String, town: String) {
        // Data checks do not use the retry dialog: a null answer or an error shows the data-check
        // error dialog, while an answer moves on through onUploaded like any other upload.
        view.setDataChecksProgressBarVisibility(true)
        val request = RequestDataChecks(config.journeyId, houseNameOrNumber, streetName, postCode, town)
        service.submitDataChecks(request, object : EnterpriseServiceListener<ResponseUpload> {
            override fun onSuccess(response: ResponseUpload?) {
                view.setDataChecksProgressBarVisibility(false)
                view.dismissDialog()
                response?.let { onUploaded(it) } ?: view.showDataChecksErrorDialog()
            }

            override fun onError(code: Int, message: String) {
                view.setDataChecksProgressBarVisibility(false)
                view.showDataChecksErrorDialog()
            }
        })
    }

    override fun onBackPressed() = onCancelByUser()

    override fun onCancelByUser() {
        // The navigator may show a confirmation screen first; the journey ends only when
        // onCancelConfirmed runs, which happens at once when there is no such screen.
        navigator.actionBeforeCancel()?.let { view.showInjectedFragment(it) } ?: onCancelConfirmed()
    }

    /** The user ended the journey. */
    fun onCancelConfirmed() {
        running = false
        performer?.cancel()
        view.finishWithError(ERROR_USER_CANCEL, context.getString(R.string.MJCS_error_exit_journey), config.journeyId)
    }

    override fun cancelSmartCapture() {
        performer?.cancel()
        view.resetErrorState()
    }

    override fun setSmartCapturePipeline(isActive: Boolean) {
        // Switching the pipeline off marks the manual capture toggle as enabled in the metadata,
        // stops frames and cancels the performer; switching it on restarts the feed straight away.
        pipelineActive = isActive
        mjcsMetadata.setManualCaptureToggleEnabled(!isActive)
        if (isActive) view.startFrameFeed() else {
            view.stopFrameFeed()
            performer?.cancel()
        }
    }

    /**
     * Error codes this class reports to the view, next to the codes the service passes through.
     */
    companion object {
        private const val TAG = "CustomerJourneyStory"
        private const val MJCS_VERSION = "13.1.0"
        const val ERROR_CAMERA = 5
        const val ERROR_USER_CANCEL = 6
        const val ERROR_UNKNOWN_ACTION = 7
        const val ERROR_NO_RESPONSE = 8
    }
}
