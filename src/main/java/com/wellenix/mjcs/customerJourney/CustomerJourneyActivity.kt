/*
 * Hosts the journey that CustomerJourneyStory runs. onCreate reads the config from the intent,
 * wires the fragment results, registers with MjcsEventService, checks the camera permission and
 * only then starts the story. From there the story drives the screen through the View methods: it
 * opens and closes the camera, injects screens, and shows dialogs, the chip step and liveness. The
 * camera callbacks, fragment results and dialog buttons lead back into the story. Most View
 * methods wrap their work in runOnUiThread, so they may be called from any thread. The journey
 * ends through finish or finishWithError, and the host hears a single outcome.
 */
package com.wellenix.mjcs.customerJourney

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import android.view.View
import android.view.WindowManager
import android.view.accessibility.AccessibilityManager
import android.widget.EditText
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import com.renvovo.idscan.bento.enterprice.Credentials
import com.renvovo.idscan.bento.enterprice.EnterpriseService
import com.renvovo.idscan.bento.enterprice.ResponseUpload
import com.renvovo.idscan.bento.enterprice.journey.Action
import com.renvovo.idscan.bento.enterprice.response.ResponseJourney
import com.renvovo.idscan.bento.enterprice.response.data.JourneyDefinition
import com.wellenix.cameracontroller.Callback
import com.wellenix.cameracontroller.CameraFragment
import com.wellenix.cameracontroller.view.FrameViewState
import com.wellenix.mjcs.MJCS
import com.wellenix.mjcs.MJCSActivity
import com.wellenix.mjcs.MjcsEventService
import com.wellenix.mjcs.R
import com.wellenix.mjcs.liveness.OnlineLivenessFragment
import com.wellenix.mjcs.nfc.NFCScanning
import com.wellenix.mjcs.performer.ImageQualityIssue
import com.wellenix.mjcs.ui.ProgressOverlay
import com.wellenix.mjcs.ui.SmartCaptureErrorView
import com.wellenix.mjcs.ui.SmartCaptureSuccessView
import com.wellenix.mjcs.ui.editor.ManualExtractionArguments
import com.wellenix.mjcs.ui.editor.ManualExtractionFragment
import com.wellenix.mjcs.util.AnnouncementManager
import com.wellenix.mjcs.util.DefaultAnimationListener
import com.wellenix.mjcs.util.ImageQualityErrorViewDetailsMap
import com.wellenix.mjcs.util.QualityCheckErrorHandler
import com.wellenix.mjcs.util.ScannerType
import com.wellenix.mjcs.util.isProgressDialogVisible
import com.wellenix.mjcs.util.isSafeToShow
import com.wellenix.mjcs.util.setHelpListener

/**
 * The journey's screen. It takes its whole setup from [EXTRA_CONFIG], shows what the journey asks
 * for (camera, crop editor, screens before a step, dialogs, the chip and liveness steps) and tells
 * the host's listener how the journey ended.
 */
open class CustomerJourneyActivity : MJCSActivity(), JourneyViewContract.View, Callback,
    ManualExtractionFragment.BoundsEditorFragmentListener {

    companion object {
        const val EXTRA_CONFIG = "CustomerJourneyActivity.config"
        private const val TAG = "CustomerJourneyActivity"
        /**
         * Sent through finishWithError when onCreate finds the camera permission missing.
         */
        private const val ERROR_NO_CAMERA_PERMISSION = 21
        /**
         * Passed as the last argument of updateView by showDialog, while showRetryDialog passes
         * TAG_RETRY.
         */
        private const val TAG_PROGRESS = "progress"
        private const val TAG_RETRY = "retry"
    }

    /**
     * Set in onCreate, so any method that reads it, such as onError, must run after onCreate.
     */
    private lateinit var config: CustomerJourneyConfig
    /**
     * Stays null when the permission check fails, so every `journey?.` call then does nothing.
     */
    internal var journey: CustomerJourneyStory? = null
    /**
     * registerService calls its callback before it returns, so this is set before the permission
     * check and before the story is built.
     */
    private var service: MjcsEventService? = null
    private var cameraFragment: CameraFragment? = null
    /**
     * Only stored by updateCameraConfiguration and read by openCamera and onCameraReady. New
     * settings therefore apply from the next openCamera on.
     */
    private var scannerType = ScannerType()
    /**
     * The last action from notifyAction; it goes to the host with every request it may change.
     */
    private var currentAction = Action.FrontSide
    private var progressOverlay: ProgressOverlay? = null
    private var dataChecksDialog: AlertDialog? = null
    private var nfcScanning: NFCScanning? = null
    private var nfcListener: NFCScanning.NfcListener? = null
    /**
     * Lets only the first of finish and finishWithError reach the host and close the activity.
     */
    private var finished = false
    /**
     * Runs the delayed manual-capture posts. openCamera, closeCamera and onDestroy clear it so a
     * late post cannot touch a fragment that was replaced.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val accessibilityManager by lazy { getSystemService(Context.ACCESSIBILITY_SERVICE) as? AccessibilityManager }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fragment)
        // The starter must put a CustomerJourneyConfig under EXTRA_CONFIG, because without one the
        // `!!` throws.
        config = intent.getParcelableExtra(EXTRA_CONFIG)!!
        // Unless screenshots are allowed, FLAG_SECURE keeps the window out of screenshots and
        // recordings.
        if (!config.documentScannerConfig.enableScreenshots) {
            window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
        }
        // With accessibility on, an issue stays on screen for at least 5000 ms. For example, 3000
        // becomes 5000 and 8000 stays 8000. With accessibility off, the configured period is used
        // as is.
        val displayPeriod = config.documentScannerConfig.qualityCheckConfig.errorDisplayPeriodMilliseconds
        QualityCheckErrorHandler.qualityIssueDisplayDuration =
            if (accessibilityManager?.isEnabled == true && displayPeriod < 5000L) 5000L else displayPeriod

        // The cancel screen's answer; only a true result confirms the cancel.
        supportFragmentManager.setFragmentResultListener(CustomerJourneyCancelFragment.KEY_CUSTOMER_JOURNEY_CANCEL_REQUEST, this) { _, result ->
            if (result.getBoolean(CustomerJourneyCancelFragment.KEY_CUSTOMER_JOURNEY_CANCEL_RESULT)) journey?.onCancelConfirmed()
        }
        // Any result from an injected screen, whatever its bundle, lets the step it preceded go
        // on.
        supportFragmentManager.setFragmentResultListener(CustomerJourneyFragment.KEY_CUSTOMER_JOURNEY_FRAGMENT_REQUEST, this) { _, _ ->
            journey?.onInjectedFragmentFinished()
        }
        // The loading screen's retry flag picks between retrying the upload and finishing.
        supportFragmentManager.setFragmentResultListener(CustomerJourneyLoadingFragment.KEY_CUSTOMER_JOURNEY_LOADING_REQUEST, this) { _, result ->
            if (result.getBoolean(CustomerJourneyLoadingFragment.KEY_CUSTOMER_JOURNEY_LOADING_RETRY)) journey?.onLoadingRetry()
            else journey?.onLoadingFinish()
        }

        // Registering before the permission check keeps the count balanced, because an early
        // finish still reaches onDestroy's unregister.
        MjcsEventService.registerService(this) { service = it }

        // Without the permission, the host gets a failure and no story is made.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            finishWithError(ERROR_NO_CAMERA_PERMISSION, "Camera permission missing", config.journeyId)
            return
        }
        // Holds this activity as its view, the application context, the config and the service.
        journey = CustomerJourneyStory(this, applicationContext, config, service).also { it.start() }
    }

    override fun onResume() {
        super.onResume()
        // Re-applies full-screen or normal mode for whatever screen is now in the root container.
        WindowUiConfigController.apply(this, R.id.root)
    }

    override fun onDestroy() {
        // The story is destroyed first, so it stops calling back before the views and dialogs it
        // uses go away.
        journey?.destroy()
        handler.removeCallbacksAndMessages(null)
        QualityCheckErrorHandler.destroy()
        AnnouncementManager.cancel()
        progressOverlay?.dismiss()
        dataChecksDialog?.dismiss()
        // Ends this screen's registration; the last registration to leave also clears the host's
        // listeners.
        service?.unregisterService(this)
        super.onDestroy()
    }

    override fun onBackPressed() {
        // Back goes to the story only. super is not called, so the activity never closes on its
        // own here.
        journey?.onBackPressed()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results are forwarded only after showNFC has stored a listener.
        val listener = nfcListener ?: return
        nfcScanning?.handleReadIDUIResult(requestCode, resultCode, data, listener)
    }

    // Life cycle

    override fun finish(resultResponse: Parcelable, journeyID: String) = runOnUiThread {
        // A repeated finish, or one after finishWithError, is ignored.
        if (finished) return@runOnUiThread
        finished = true
        // The story must pass a ResponseJourney, because the cast throws for any other type.
        service?.customerJourneyEventListener?.onJourneyCompleted(resultResponse as ResponseJourney)
        finish()
    }

    /** A user's cancel reaches the host as a cancel, any other code as a failure. */
    override fun finishWithError(code: Int, message: String, journeyID: String) = runOnUiThread {
        if (finished) return@runOnUiThread
        finished = true
        // Stops frames so none reach the story while the activity closes.
        cameraFragment?.frameFeedEnabled = false
        MJCS.logD(TAG, "finishWithError($code, $message)")
        val cause = CustomerJourneyError(journeyID, code, message)
        val listener = service?.customerJourneyEventListener
        // Only ERROR_USER_CANCEL counts as a cancel; every other code, such as the missing
        // permission or ERROR_CAMERA, arrives as onJourneyFailed.
        if (code == CustomerJourneyStory.ERROR_USER_CANCEL) listener?.onJourneyCanceled(cause) else listener?.onJourneyFailed(cause)
        finish()
    }

    override fun showInjectedFragment(fragment: Fragment) = runOnUiThread {
        // The screen is added over the camera rather than replacing it, so frames are paused until
        // the story starts them again.
        cameraFragment?.frameFeedEnabled = false
        // commitNowAllowingStateLoss applies the change at once, even after the state has been
        // saved.
        supportFragmentManager.beginTransaction().add(R.id.root, fragment).commitNowAllowingStateLoss()
    }

    override fun removeFragment(fragment: Fragment) = runOnUiThread {
        // A fragment that was never added, or was already removed, is skipped.
        if (fragment.isAdded) supportFragmentManager.beginTransaction().remove(fragment).commitNowAllowingStateLoss()
    }

    // Camera

    override fun updateCameraConfiguration(cameraConfiguration: ScannerType) {
        scannerType = cameraConfiguration
    }

    override fun openCamera() = runOnUiThread {
        val type = scannerType
        // The capture button starts hidden, and onCameraReady decides when it appears.
        val fragment = CameraFragment.Builder()
            .allowTapToFocus(true)
            .setInfoButtonVisibility(type.isInfoButtonVisible)
            .setCaptureButtonVisibility(false)
            .setCancelButtonVisibility(true)
            .setDefaultFacing(type.cameraFacing)
            .setDefaultTemplates(type.template)
            .setPhotoSize(type.photoSize)
            .build()
        fragment.registerCallback(this)
        // Frames stay off until the story calls startFrameFeed.
        fragment.frameFeedEnabled = false
        handler.removeCallbacksAndMessages(null)
        cameraFragment = fragment
        // replace clears whatever was in the root container, whether an injected screen, the
        // editor or liveness.
        supportFragmentManager.beginTransaction().replace(R.id.root, fragment).commitNowAllowingStateLoss()
    }

    override fun closeCamera() = runOnUiThread {
        handler.removeCallbacksAndMessages(null)
        cameraFragment?.let {
            it.frameFeedEnabled = false
            it.unregisterCallback()
            if (it.isAdded) supportFragmentManager.beginTransaction().remove(it).commitNowAllowingStateLoss()
        }
        // Cleared even when no fragment was open, so the later camera calls do nothing.
        cameraFragment = null
    }

    override fun onCameraReady() = runOnUiThread {
        // The camera may have been closed before it became ready.
        val fragment = cameraFragment ?: return@runOnUiThread
        val type = scannerType
        val scannerConfig = config.documentScannerConfig
        fragment.isLogoVisible = MJCS.configuration.mjcsLogoShow
        fragment.isFlashButtonVisible = true
        fragment.isFacingButtonVisible = type.isSwitchButtonVisible
        fragment.isCancelButtonVisible = true
        fragment.showTemplate(type.template, -1L)
        // A popupMessage of 0 means none was set, so the default scanning message shows.
        val popup = if (type.popupMessage != 0) getString(type.popupMessage) else getString(R.string.MJCS_scanning_message)
        fragment.showPopup(popup, type.popupDuration)
        fragment.cameraFrameInteraction.setCameraManualCaptureSwitchVisibility(visible = false, animate = false)
        fragment.cameraFrameInteraction.setHelpManualCaptureSwitchVisibility(visible = false, animate = false)
        // Without frame processing, the user captures by hand at once. With the toggle enabled,
        // the switches appear after manualCaptureToggleAppearTime. Otherwise the capture button
        // appears after manualCaptureAppearTime, unless manual capture is disabled, in which case
        // it never appears.
        if (!type.isFrameProcessing) {
            fragment.isCaptureButtonVisible = true
        } else if (scannerConfig.manualCaptureToggleEnabled) {
            handler.postDelayed({
                fragment.cameraFrameInteraction.setCameraManualCaptureSwitchVisibility(true)
                fragment.cameraFrameInteraction.setHelpManualCaptureSwitchVisibility(true)
            }, scannerConfig.manualCaptureToggleAppearTime)
        } else if (!scannerConfig.manualCaptureDisabled) {
            handler.postDelayed({ fragment.isCaptureButtonVisible = true }, scannerConfig.manualCaptureAppearTime)
        }
        // Switching to manual shows the capture button, announces it, and turns the smart-capture
        // pipeline off; switching back reverses this.
        fragment.cameraFrameInteraction.manualCaptureStateChangeAction = { manual ->
            fragment.isCaptureButtonVisible = manual
            if (manual) {
                AnnouncementManager.announce(accessibilityManager, getString(R.string.MJCS_accessibility_capture_button_announcement))
            }
            journey?.setSmartCapturePipeline(!manual)
        }
        fragment.setHelpListener(type.isFrameProcessing, { journey?.cancelSmartCapture() }, { hideSmartCaptureError() })
        if (type.isFrameProcessing) {
            // Smart capture starts inactive, and the ID animation plays first; its end is reported
            // to the story.
            showSmartCaptureActivated(false)
            fragment.cameraFrameInteraction.idAnimationListener =
                DefaultAnimationListener(onAnimationEnd = { journey?.onIdAnimationFinished() })
            fragment.cameraFrameInteraction.showIdAnimation()
        }
    }

    override fun onCaptureClicked() {
        // Frames stop when the button is tapped, so none reach the story alongside the still.
        cameraFragment?.frameFeedEnabled = false
    }

    override fun onStill(photo: Bitmap) {
        // The story gets a mutable copy. A bitmap with no config is copied as ARGB_8888.
        journey?.onStill(photo.copy(photo.config ?: Bitmap.Config.ARGB_8888, true))
    }

    override fun onFrame(frame: ByteArray, width: Int?, height: Int?) {
        // The camera must report both sizes, because a null width or height throws here.
        journey?.onFrameReady(frame, width!!, height!!)
    }

    override fun onError(exception: Exception?) {
        // Any camera error ends the journey with ERROR_CAMERA, and "Camera error" is used when the
        // exception has no message.
        finishWithError(CustomerJourneyStory.ERROR_CAMERA, exception?.message ?: "Camera error", config.journeyId)
    }

    override fun onCancel() {
        // The cancel button is handed to the story, which decides what follows.
        journey?.onCancelByUser()
    }

    // Smart capture

    override fun setHelpState(action: Action) = animateHelp(false)

    override fun showSmartCaptureActivated(active: Boolean) = runOnUiThread {
        cameraFragment?.cameraFrameInteraction?.onSmartCaptureStateChange(active)
    }

    override fun showSmartCaptureSuccess() = runOnUiThread {
        // Pending quality-issue display is dropped so it cannot cover the success view.
        QualityCheckErrorHandler.destroy()
        cameraFragment?.cameraFrameInteraction?.onStateChange(SmartCaptureSuccessView(this), FrameViewState.SUCCESS)
    }

    override fun showSmartCaptureError(error: ImageQualityIssue) = runOnUiThread {
        // QualityCheckErrorHandler decides when show and hide run. show builds the view from the
        // issue's details and announces the title only when details exist.
        QualityCheckErrorHandler.onQualityIssue(error, show = { issue ->
            val details = ImageQualityErrorViewDetailsMap.getDetails(issue)
            val errorView = SmartCaptureErrorView(this)
            errorView.setErrorViews(details)
            details?.let { AnnouncementManager.announce(accessibilityManager, getString(it.titleRes)) }
            cameraFragment?.cameraFrameInteraction?.onStateChange(errorView, FrameViewState.ERROR)
        }, hide = { hideSmartCaptureError() })
    }

    override fun hideSmartCaptureError() = runOnUiThread {
        cameraFragment?.cameraFrameInteraction?.onStateChange(null, FrameViewState.DEFAULT)
    }

    override fun resetErrorState() = runOnUiThread {
        // Stops frames and clears the error, the help animation and pending issues, so the next
        // attempt starts clean.
        cameraFragment?.frameFeedEnabled = false
        hideSmartCaptureError()
        animateHelp(false)
        QualityCheckErrorHandler.destroy()
    }

    override fun startFrameFeed() {
        // Does nothing while no camera is open.
        cameraFragment?.frameFeedEnabled = true
    }

    override fun stopFrameFeed() {
        cameraFragment?.frameFeedEnabled = false
    }

    override fun animateHelp(active: Boolean) = runOnUiThread {
        cameraFragment?.cameraFrameInteraction?.onHelpStateChange(active)
    }

    override fun animateId() = runOnUiThread {
        cameraFragment?.cameraFrameInteraction?.showIdAnimation()
    }

    // Journey

    override fun showNFC(
        journeyID: String,
        enterpriseService: EnterpriseService,
        responseUpload: ResponseUpload,
        nfcListener: NFCScanning.NfcListener
    ) = runOnUiThread {
        // The listener is kept for onActivityResult, which routes the chip screen's result back
        // through it.
        this.nfcListener = nfcListener
        nfcScanning = NFCScanning(this, enterpriseService, journeyID).also {
            it.startActivityForResult(responseUpload, nfcListener, config.documentScannerConfig.enableScreenshots)
        }
    }

    /** Asks the host's listener which definition to run; without one the configured definition runs. */
    override fun notifyDefinition(allowedCountries: ArrayList<JourneyDefinition>) = runOnUiThread {
        // The host's listener picks the definition from the list. Without a listener or a service,
        // config.journeyDefinitionId runs.
        val id = service?.multiJourneyDefinitionListener?.onList(allowedCountries) ?: config.journeyDefinitionId
        journey?.onDefinitionSelected(id)
    }

    override fun notifyAction(action: Action) {
        currentAction = action
        MJCS.logD(TAG, "notifyAction(${action.rawAction})")
    }

    /**
     * The host may return a changed modifier. Without a listener, the given one goes on unchanged.
     */
    override fun notifyRequest(requestModifier: EnterpriseRequestModifier): EnterpriseRequestModifier =
        service?.customerJourneyEventListener?.onEnterpriseRequest(requestModifier, currentAction) ?: requestModifier

    // Liveness

    override fun openLiveness(
        livenessCallback: OnlineLivenessFragment.OnResultLivenessListener,
        responseUpload: ResponseUpload,
        enterpriseService: EnterpriseService,
        credentials: Credentials,
        journeyID: String
    ) = runOnUiThread {
        // The liveness screen replaces the camera, and its results go to livenessCallback.
        val fragment = OnlineLivenessFragment().apply { livenessListener = livenessCallback }
        supportFragmentManager.beginTransaction().replace(R.id.root, fragment).commitNowAllowingStateLoss()
    }

    override fun hideLivenessDialog() = runOnUiThread {
        // Removes every liveness fragment currently added.
        supportFragmentManager.fragments.filterIsInstance<OnlineLivenessFragment>().forEach { removeFragment(it) }
    }

    /**
     * The lambda reads journey when it is invoked, not when it is made.
     */
    override fun livenessRetryAction(): () -> Unit = { journey?.onLoadingRetry() }

    override fun livenessCancelAction(): () -> Unit = { journey?.onCancelByUser() }

    // Data checks

    override fun showDataChecks() = runOnUiThread {
        val form = layoutInflater.inflate(R.layout.dialog_data_checks, null)
        fun text(id: Int) = form.findViewById<EditText>(id).text.toString()
        // The dialog cannot be cancelled, so it stays until dismissDialog closes it.
        dataChecksDialog = AlertDialog.Builder(this)
            .setTitle(R.string.MJCS_data_checks_title)
            .setView(form)
            .setCancelable(false)
            .create()
        form.findViewById<View>(R.id.dataChecksSubmit).setOnClickListener {
            // The fields go in the order house, street, post code, town; submitting does not close
            // the dialog.
            journey?.onUploadDataChecks(text(R.id.dataChecksHouse), text(R.id.dataChecksStreet), text(R.id.dataChecksPostCode), text(R.id.dataChecksTown))
        }
        // Shown only when isSafeToShow() returns true, while the dialog is created either way.
        if (isSafeToShow()) dataChecksDialog?.show()
    }

    override fun dismissDialog() = runOnUiThread {
        // Each dialog is dismissed only when it is showing.
        if (isProgressDialogVisible(progressOverlay)) progressOverlay?.dismiss()
        if (isProgressDialogVisible(dataChecksDialog)) dataChecksDialog?.dismiss()
    }

    override fun setDataChecksProgressBarVisibility(show: Boolean) = runOnUiThread {
        // Does nothing when the data-checks dialog was never made.
        dataChecksDialog?.findViewById<ProgressBar>(R.id.dataChecksProgress)?.visibility = if (show) View.VISIBLE else View.GONE
    }

    override fun showDataChecksErrorDialog() = runOnUiThread {
        if (isSafeToShow()) {
            AlertDialog.Builder(this).setMessage(R.string.MJCS_data_checks_error).setPositiveButton(android.R.string.ok, null).show()
        }
    }

    // Dialogs

    private fun overlay(): ProgressOverlay = progressOverlay ?: ProgressOverlay(
        this,
        { journey?.progressDialogPositiveClicked() },
        { journey?.progressDialogNegativeClicked() }
    ).also {
        // The overlay is made once and reused, and its two buttons always go to the story.
        it.setCancelable(false)
        progressOverlay = it
    }

    override fun showDialog(titleRes: Int, messageRes: Int, icon: Int, isIndeterminate: Boolean) = runOnUiThread {
        if (!isSafeToShow()) return@runOnUiThread
        // overlay() returns the same instance on later calls, so show and updateView act on one
        // dialog.
        overlay().show()
        overlay().updateView(getString(titleRes), getString(messageRes), icon, isIndeterminate, TAG_PROGRESS)
    }

    override fun showRetryDialog(title: Int) = runOnUiThread {
        if (!isSafeToShow()) return@runOnUiThread
        overlay().show()
        // Uses the same overlay as showDialog, which the TAG_RETRY tag sets apart.
        overlay().updateView(getString(title), getString(R.string.MJCS_retry_negative), getString(R.string.MJCS_retry_positive), 0, TAG_RETRY)
    }

    // Manual extraction

    override fun openManualExtraction(documentImage: Bitmap, maxResize: Int, rotation: Int) = runOnUiThread {
        // The camera is closed first, so frames and delayed posts stop before the editor takes the
        // root container.
        closeCamera()
        val editor = ManualExtractionFragment.createInstance(
            bundleOf(
                ManualExtractionArguments.EXTRA_ROTATION to rotation,
                ManualExtractionArguments.EXTRA_IS_CROPPED to true,
                ManualExtractionArguments.EXTRA_MAX_IMAGE_LONGEST_EDGE_LENGHT to maxResize
            )
        )
        // The bitmap is set directly on the fragment rather than put in the arguments bundle.
        editor.memoryBitmap = documentImage
        editor.setBoundsEditorFragmentListener(this)
        supportFragmentManager.beginTransaction()
            .setCustomAnimations(R.anim.activity_open_enter, R.anim.activity_open_exit, R.anim.activity_close_enter, R.anim.activity_close_exit)
            .replace(R.id.root, editor)
            .commitNowAllowingStateLoss()
    }

    override fun onFeatureExtracted(fragment: ManualExtractionFragment, image: Bitmap?, rotation: Int) {
        removeFragment(fragment)
        // A null image leaves the story without a call.
        image?.let { journey?.onManualExtractionFinish(it) }
    }
}
