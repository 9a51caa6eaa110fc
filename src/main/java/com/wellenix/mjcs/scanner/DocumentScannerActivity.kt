/*
 * Runs a document, proof-of-address or selfie capture screen whose setup comes from launch intent
 * extras, which are copied into companion-object state and into a ScannerType before anything else
 * is built. One container view swaps between a camera fragment and a manual-extraction fragment.
 * Camera callbacks such as frames, stills, readiness and errors go to an IdentityScannerStory,
 * which calls back through the ScannerViewContract.View methods to change the frame overlay, show
 * progress or finish. Results and errors go to an event service bound in onStart, and then the
 * activity closes. onCreate must set sScannerType before the story and camera are built, because
 * both read it.
 */
package com.wellenix.mjcs.scanner

import android.Manifest
import android.app.ProgressDialog
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.accessibility.AccessibilityManager
import androidx.core.app.ActivityCompat
import com.renvovo.idscan.bento.enterprice.metadata.GeneralMetadata
import com.renvovo.idscan.bento.enterprice.metadata.MetadataManager
import com.wellenix.bento.annotation.Beta
import com.wellenix.bento.annotation.Internal
import com.wellenix.cameracontroller.Callback
import com.wellenix.cameracontroller.CameraFragment
import com.wellenix.cameracontroller.view.FrameViewState
import com.wellenix.mjcs.MJCS
import com.wellenix.mjcs.MJCSActivity
import com.wellenix.mjcs.MjcsEventService
import com.wellenix.mjcs.R
import com.wellenix.mjcs.customerJourney.WindowUiConfigController
import com.wellenix.mjcs.metadata.MjcsMetadata
import com.wellenix.mjcs.performer.ImageQualityIssue
import com.wellenix.mjcs.performer.SmartCaptureImage
import com.wellenix.mjcs.ui.SmartCaptureErrorView
import com.wellenix.mjcs.ui.SmartCaptureSuccessView
import com.wellenix.mjcs.ui.editor.ManualExtractionArguments
import com.wellenix.mjcs.ui.editor.ManualExtractionFragment
import com.wellenix.mjcs.util.AnnouncementManager
import com.wellenix.mjcs.util.DefaultAnimationListener
import com.wellenix.mjcs.util.ImageQualityErrorViewDetailsMap
import com.wellenix.mjcs.util.ManualCaptureToggleDelayManager
import com.wellenix.mjcs.util.QualityCheckErrorHandler
import com.wellenix.mjcs.util.ScannerType
import com.wellenix.mjcs.util.ScannerType.Factory.getFrontScanner
import com.wellenix.mjcs.util.ScannerType.Factory.getProofOfAddressScanner
import com.wellenix.mjcs.util.ScannerType.Factory.getSelfieScanner
import com.wellenix.mjcs.util.enableFullScreenMode
import com.wellenix.mjcs.util.setHelpListener
import com.wellenix.mjcs.util.isSafeToShow
import com.wellenix.mjcs.util.isProgressDialogVisible

/**
 * Acts as the story's view, the manual-extraction listener and the camera fragment's callback, so
 * each camera event enters through an override below.
 */
class DocumentScannerActivity : MJCSActivity(), ScannerViewContract.View,
    ManualExtractionFragment.BoundsEditorFragmentListener, Callback {

    companion object {

        /**
         * Time in milliseconds that the no-rectangle popup stays visible.
         */
        private const val SHOW_MESSAGE_TIME = 5000L
        /**
         * onCameraReady reads trigger delays this way: a negative value keeps the capture button
         * hidden, 0 shows it at once, and a positive value shows it after that many milliseconds
         * (15000 means 15 s).
         */
        const val CAMERA_TRIGGER_DEFAULT_APPEAR = 15000
        const val CAMERA_TRIGGER_OFF = -1L
        const val CAMERA_TRIGGER_ALWAYS_ON = 0
        const val CAMERA_MANUAL_CAPTURE_TOGGLE_DEFAULT_APPEAR = 15000
        internal const val ALERT_DIALOG_SHOW = true
        internal const val ALERT_DIALOG_HIDDEN = false
        internal val TAG: String = DocumentScannerActivity::class.java.simpleName

        @Beta
        const val EXTRA_SCANNER_CUSTOM = "scannerCustom"

        @JvmField
        val EXTRA_SCANNER_TYPE = "$TAG.scannerType"
        @JvmField
        val EXTRA_ALERT_DIALOG = "$TAG.alertDialog"
        @JvmField
        val EXTRA_ALERT_DIALOG_SHOW_TIME = "$TAG.alertDialogTime"
        @JvmField
        val EXTRA_ALERT_DIALOG_MESSAGE = "$TAG.alertDialogMessage"
        @JvmField
        val EXTRA_CAMERA_SWITCH_IS_VISIBLE = "$TAG.cameraSwitchVisibility"
        @JvmField
        val EXTRA_CAMERA_HELP_IS_VISIBLE = "$TAG.cameraHelpVisibility"
        @JvmField
        val EXTRA_CAMERA_TRIGGER = "$TAG.cameraTriggerVisibility"
        const val EXTRA_MANUAL_CAPTURE_TOGGLE_ENABLED = "manual_capture_toggle_enabled"
        @JvmField
        val EXTRA_CAMERA_MANUAL_CAPTURE_TOGGLE_SWITCH = "$TAG.cameraManualCaptureToggleSwitchVisibility"

        const val SCANNER_TYPE_STANDARD = 1
        const val SCANNER_TYPE_ADDRESS_OF_PROOF = 4
        const val SCANNER_TYPE_SELFIE = 5

        @Beta
        const val SCANNER_TYPE_CUSTOM = 7

        /**
         * Companion state lives for the whole process, so it is shared across launches of this
         * activity; onCreate overwrites it only when the intent carries extras.
         */
        internal var DIALOG_SHOW = ALERT_DIALOG_HIDDEN

        /**
         * Keeps the value from the previous launch when the intent has no extras, because the
         * assignment in onCreate sits inside the extras check.
         */
        internal var USER_STORY = SCANNER_TYPE_STANDARD

        internal var sCustomScanner: ScannerType? = null

        /**
         * Assigned in onCreate before any other code in this class reads it; the story and the
         * camera builder both depend on it.
         */
        internal lateinit var sScannerType: ScannerType

        @JvmField
        val EXTRA_SCREENSHOTS_ENABLED = "$TAG.screenshotsEnabled"
    }

    /**
     * Created at the end of onCreate; every camera event is forwarded here, and a null story makes
     * those calls no-ops.
     */
    internal var mStory: ScannerViewContract.Scanner? = null

    private var mProgressDialog: ProgressDialog? = null
    private var cameraFragment: CameraFragment? = null
    private var manualExtractionFragment: ManualExtractionFragment? = null
    private lateinit var dialogMessage: String

    private var service: MjcsEventService? = null

    /**
     * Tells onBackPressed which fragment is showing: true means cancel the journey, false means
     * return to the camera.
     */
    private var isCameraOpen = true
    private var isManualCaptureToggleEnabled = true
    private var manualCaptureToggleAppearDelay = CAMERA_MANUAL_CAPTURE_TOGGLE_DEFAULT_APPEAR.toLong()
    private var triggerButtonAppearDelay = CAMERA_TRIGGER_DEFAULT_APPEAR.toLong()

    /**
     * Created during construction on the main thread, so its posted runnables run there. Only the
     * frame-feed re-enable from executeOnCameraReady uses it, which lets the manual-capture toggle
     * cancel that runnable with removeCallbacksAndMessages.
     */
    private val cameraHandler = Handler()

    /**
     * Resolved on first use; stays null if the system service is not an AccessibilityManager, and
     * callers handle that with safe calls.
     */
    private val accessibilityManager by lazy { getSystemService(Context.ACCESSIBILITY_SERVICE) as? AccessibilityManager }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        requestWindowFeature(Window.FEATURE_NO_TITLE)
        enableFullScreenMode()

        setContentView(R.layout.activity_fragment)

        // Screenshots are blocked by FLAG_SECURE unless the extra is explicitly true; a missing
        // extra or missing extras both keep the window secure.
        if (intent.extras?.getBoolean(EXTRA_SCREENSHOTS_ENABLED, false) != true) {
            window.setFlags(
                WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE
            )
        }

        // With no extras, every field below keeps its initializer value (toggle on, 15000 ms
        // delays) and the companion values stay as they were.
        if (intent.extras != null) {
            USER_STORY =
                intent.extras?.getInt(
                    EXTRA_SCANNER_TYPE,
                    SCANNER_TYPE_STANDARD
                ) ?: SCANNER_TYPE_STANDARD
            sCustomScanner = intent.extras?.getParcelable(EXTRA_SCANNER_CUSTOM)
            // getBoolean without a default returns false for a missing key, so the toggle is off
            // unless the caller sets it.
            isManualCaptureToggleEnabled =
                intent.extras?.getBoolean(EXTRA_MANUAL_CAPTURE_TOGGLE_ENABLED) ?: false
            manualCaptureToggleAppearDelay =
                ManualCaptureToggleDelayManager.calculateDelay(
                    accessibilityManager,
                    isManualCaptureToggleEnabled,
                    (intent.extras?.getInt(EXTRA_CAMERA_MANUAL_CAPTURE_TOGGLE_SWITCH) ?: CAMERA_MANUAL_CAPTURE_TOGGLE_DEFAULT_APPEAR).toLong()
                )

            // A missing trigger key yields 0 here, which onCameraReady treats as showing the
            // capture button at once.
            triggerButtonAppearDelay =
                intent.extras?.getInt(EXTRA_CAMERA_TRIGGER)?.toLong()
                    ?: CAMERA_TRIGGER_DEFAULT_APPEAR.toLong()
        }

        // Maps the story code to a scanner configuration. 4 and 5 pick the proof-of-address and
        // selfie presets, and 7 uses the parcelable custom scanner. Any other value, including 7
        // with no parcelable, falls back to the front scanner.
        sScannerType = when (USER_STORY) {
            SCANNER_TYPE_ADDRESS_OF_PROOF ->
                getProofOfAddressScanner(R.string.MJCS_journey_action_poa)
            SCANNER_TYPE_SELFIE ->
                getSelfieScanner(R.string.MJCS_journey_action_selfie)
            SCANNER_TYPE_CUSTOM ->
                sCustomScanner ?: getFrontScanner(R.string.MJCS_scanning_message)
            else ->
                getFrontScanner(R.string.MJCS_scanning_message)
        }

        // run returns Unit when extras exist, so the trailing lambda after ?: runs only when
        // extras are null; that path still initializes the lateinit dialogMessage.
        intent.extras?.run {
            // The popup is on by default when the preset has a non-zero popup duration. For
            // example, a preset duration of 3000 and no extra gives true and keeps 3000, while an
            // extra of false sets the duration to 0.
            DIALOG_SHOW =
                getBoolean(
                    EXTRA_ALERT_DIALOG,
                    sScannerType.popupDuration.toInt() != 0
                )
            sScannerType.popupDuration =
                if (DIALOG_SHOW)
                    getInt(
                        EXTRA_ALERT_DIALOG_SHOW_TIME,
                        sScannerType.popupDuration.toInt()
                    ).toLong()
                else 0L
            // The two-argument getString returns the default, an empty string, when the key is
            // missing.
            dialogMessage = getString(EXTRA_ALERT_DIALOG_MESSAGE, "")

            // Intent values override the preset's capture delay and button visibility; when a key
            // is absent, the preset's current value is used as the default.
            sScannerType.captureButtonShowDelay = triggerButtonAppearDelay
            sScannerType.isInfoButtonVisible =
                getBoolean(EXTRA_CAMERA_HELP_IS_VISIBLE, sScannerType.isInfoButtonVisible)
            sScannerType.isSwitchButtonVisible =
                getBoolean(EXTRA_CAMERA_SWITCH_IS_VISIBLE, sScannerType.isSwitchButtonVisible)
        } ?: { dialogMessage = "" }()

        // Picks the popup text in priority order: the intent message, then the preset's string
        // resource, then the preset's literal text, then the generic scanning message.
        sScannerType.popupMessageString =
            when {
                dialogMessage.isNotBlank() -> dialogMessage
                sScannerType.popupMessage != 0 -> getString(sScannerType.popupMessage)
                sScannerType.popupMessageString.isNotBlank() -> sScannerType.popupMessageString
                else -> getString(R.string.MJCS_scanning_message)
            }

        MJCS.logD(TAG, "onCreate() -> ScannerType: $sScannerType")

        // Built once per onCreate and reused each time the user switches to manual extraction; the
        // crop and rotation settings come from the chosen scanner.
        manualExtractionFragment = ManualExtractionFragment.createInstance(
            Bundle().apply {
                putInt(ManualExtractionArguments.EXTRA_ROTATION, sScannerType.rotation)
                putBoolean(ManualExtractionArguments.EXTRA_IS_CROPPED, true)
                putInt(
                    ManualExtractionArguments.EXTRA_MAX_IMAGE_LONGEST_EDGE_LENGHT,
                    sScannerType.maxEdgeLength
                )
            }
        )

        MetadataManager.mjcsMetadata = MjcsMetadata(this)
        MetadataManager.generalMetadata = GeneralMetadata(this)
        // The quality-check flags come from the custom scanner whenever one was parcelled, even if
        // the story code chose another preset. Each Boolean is stored as "1" or "0", so enableBlur
        // = true becomes blurEnabled = "1".
        MetadataManager.generalMetadata = GeneralMetadata(applicationContext).apply {
            mjcsVersion = "13.1.0"
            blurEnabled = (sCustomScanner ?: sScannerType).qualityCheckConfig.enableBlur.let {
                if (it) "1" else "0"
            }
            glareEnabled = (sCustomScanner ?: sScannerType).qualityCheckConfig.enableGlare.let {
                if (it) "1" else "0"
            }
            lowResEnabled = (sCustomScanner ?: sScannerType).qualityCheckConfig.enableDistance.let {
                if (it) "1" else "0"
            }
            boundaryEnabled = (sCustomScanner ?: sScannerType).qualityCheckConfig.enableBoundary.let {
                if (it) "1" else "0"
            }
            implementationType = "DOCUMENT_SCANNER"
        }

        // Runs before the story is created, so the error handler already has its display duration
        // when the first quality issue arrives.
        setQualityIssueErrorDisplayDuration()

        mStory = IdentityScannerStory(this, sScannerType)

        // Must come after the story is created, because openCamera leads to transitionToCamera,
        // which calls mStory.onCameraOpen.
        setUpCamera()
    }

    private fun setQualityIssueErrorDisplayDuration() {
        // With accessibility on, a configured 2000 ms becomes 5000 ms and 8000 ms stays 8000 ms;
        // with it off, or no manager, the configured value is used unchanged.
        val configDuration = sScannerType.qualityCheckConfig.errorDisplayPeriodMilliseconds

        // With accessibility enabled, errors stay on screen for at least 5 seconds
        val duration = accessibilityManager?.isEnabled?.takeIf { it && configDuration < 5000L }
            ?.let { 5000L } ?: configDuration

        QualityCheckErrorHandler.qualityIssueDisplayDuration = duration
    }

    override fun onStart() {
        super.onStart()
        // The service arrives through a callback; until it is set, the finish overloads close the
        // activity without reporting anything, because they use service?.
        MjcsEventService.registerService(this) {
            service = it
        }
    }

    override fun onStop() {
        // Tears down the story and the progress dialog; nulling the dialog makes alertProgress
        // build a fresh one tied to the current window next time.
        mStory?.destroy()
        dismissProgress()
        mProgressDialog = null
        super.onStop()
    }

    override fun onDestroy() {
        // Clears the shared error-handler and announcement state, which would otherwise outlive
        // this activity.
        QualityCheckErrorHandler.destroy()
        AnnouncementManager.cancel()

        super.onDestroy()
    }

    private fun setUpCamera() {

        // The old fragment is removed synchronously with commitNow, so the replace that follows
        // never sees it; back press from manual extraction comes through here.
        if (cameraFragment != null) {
            supportFragmentManager
                .beginTransaction()
                .remove(cameraFragment!!)
                .commitNow()
        }

        cameraFragment = null

        // The capture button starts hidden at build time; onCameraReady decides later whether and
        // when it appears.
        cameraFragment =
            CameraFragment
                .Builder()
                .allowTapToFocus(true)
                .setInfoButtonVisibility(sScannerType.isInfoButtonVisible)
                .setCaptureButtonVisibility(false)
                .setDefaultFacing(sScannerType.cameraFacing)
                .setDefaultTemplates(sScannerType.template)
                .setPhotoSize(sScannerType.photoSize)
                .build()

        cameraFragment?.registerCallback(this)

        // Frame delivery follows the preset; onCameraReady may switch it off briefly and turn it
        // back on through executeOnCameraReady.
        cameraFragment?.frameFeedEnabled = sScannerType.isFrameProcessing

        openCamera()
    }

    override fun onResume() {
        super.onResume()

        WindowUiConfigController.apply(this, R.id.root)

        // Checked on every resume. A missing camera permission ends the journey with code 21, and
        // nothing here asks for the permission.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            finish(21, "Camera permission missing")
        }
    }

    @Internal
    override fun openManualExtraction(documentImage: Bitmap) {
        // A fragment transaction can throw IllegalStateException. One retry is made; if that also
        // fails, the journey ends with code 2.
        try {
            transitionToManualExtraction(documentImage)
        } catch (exception: IllegalStateException) {
            MJCS.logD(TAG, getString(R.string.log_tryng_to_recover, exception.localizedMessage))
            try {
                transitionToManualExtraction(documentImage)
            } catch (exception2: IllegalStateException) {
                finish(2, exception2.localizedMessage)
            }
        }
    }

    /**
     * The bitmap and listener are handed to the fragment before the replace, so they are in place
     * when the fragment attaches.
     */
    private fun transitionToManualExtraction(documentImage: Bitmap) {
        // Stash the bitmap for later retrieval
        manualExtractionFragment?.memoryBitmap = documentImage
        manualExtractionFragment?.setBoundsEditorFragmentListener(this)

        // Swap the views in the container
        supportFragmentManager
            .beginTransaction()
            .setCustomAnimations(
                R.anim.activity_open_enter,
                R.anim.activity_open_exit,
                R.anim.activity_close_enter,
                R.anim.activity_close_exit
            )
            .replace(R.id.root, manualExtractionFragment!!)
            .commit()

        // From now on, back press rebuilds the camera instead of cancelling.
        isCameraOpen = false
    }

    @Internal
    override fun openCamera() {
        MJCS.logI(TAG, "openCamera()")
        // Same single-retry pattern as manual extraction, but a second failure ends the journey
        // with code 5.
        try {
            transitionToCamera()
        } catch (exception: IllegalStateException) {
            MJCS.logD(TAG, getString(R.string.log_tryng_to_recover, exception.localizedMessage))
            try {
                transitionToCamera()
            } catch (exception2: IllegalStateException) {
                finish(5, exception2.localizedMessage)
            }   
        }
    }

    private fun transitionToCamera() {
        // Swap the views in the container
        supportFragmentManager
            .beginTransaction()
            .setCustomAnimations(
                R.anim.activity_open_enter,
                R.anim.activity_open_exit,
                R.anim.activity_close_enter,
                R.anim.activity_close_exit
            )
            .replace(R.id.root, cameraFragment!!)
            .commit()

        isCameraOpen = true
        // Tells the story the camera is showing again, both on first setup and after a return from
        // manual extraction.
        mStory?.onCameraOpen()
    }

    @Internal
    override fun alertNoRectangle() {
        // The popup is skipped when there is no fragment or it is detached.
        if (cameraFragment != null && !cameraFragment!!.isDetached) {
            cameraFragment?.showPopup(getString(R.string.MJCS_no_rectangle), SHOW_MESSAGE_TIME)
        }
    }

    @Internal
    override fun alertProgress() {
        // Built lazily and reused until onStop clears it.
        if (mProgressDialog == null) {
            mProgressDialog = ProgressDialog(this)
            mProgressDialog!!.setMessage(getString(R.string.MJCS_action_processing))
        }

        // The dialog is only shown when isSafeToShow allows it; otherwise the request is dropped.
        if (isSafeToShow()) {
            mProgressDialog?.show()
        }
    }

    @Internal
    override fun dismissProgress() {
        if (isProgressDialogVisible(mProgressDialog)) {
            mProgressDialog?.dismiss()
        }
    }

    @Internal
    override fun finish(error: Int, message: String) {
        // Each finish overload first stops frame delivery so the story gets no more frames while
        // the activity closes.
        cameraFragment?.frameFeedEnabled = false
        MJCS.logD(TAG, "finish($error, $message)")
        // Errors carry a numeric code: 2 and 5 for transition or camera failures, 6 for cancel, 21
        // for a missing permission.
        service?.registerDocumentScannerError(ScannerError(error, message))
        finish()
    }

    @Internal
    override fun finish(image: SmartCaptureImage) {
        cameraFragment?.frameFeedEnabled = false
        MJCS.logD(TAG, "finish($image)")
        service?.registerDocumentScannerEvent(image)
        finish()
    }

    override fun finish(bitmap: Bitmap) {
        cameraFragment?.frameFeedEnabled = false
        MJCS.logD(TAG, "finish()")
        service?.registerSelfieEvent(bitmap)
        finish()
    }

    @Internal
    override fun onFeatureExtracted(fragment: ManualExtractionFragment, image: Bitmap?, rotation: Int) {
        // Expects a non-null image; a null would throw at the !! assertion.
        mStory?.onManualExtractionFinish(image!!)
    }

    /**
     * Hooks the story's onIdAnimationFinished to the end of the ID animation, or calls it at once
     * when there is no frame interaction. It then posts the frame-feed and smart-capture enable
     * through cameraHandler, so the manual toggle can cancel it.
     */
    private fun DocumentScannerActivity.executeOnCameraReady() {
        var idAnimationListener: DefaultAnimationListener? = null

        cameraFragment?.cameraFrameInteraction
            ?.run {
                idAnimationListener = DefaultAnimationListener(
                    onAnimationEnd = { mStory?.onIdAnimationFinished() }
                )
            }
            ?: run { mStory?.onIdAnimationFinished() }

        idAnimationListener?.let { cameraFragment?.cameraFrameInteraction?.idAnimationListener = it }

        cameraHandler.post {
            cameraFragment?.frameFeedEnabled = true
            showSmartCaptureActivated(sScannerType.isFrameProcessing)
        }
    }

    /**
     * Runs each time the camera becomes ready. It sets the button visibility, decides how the
     * capture button or manual toggle appears, shows the intent popup and starts smart capture, in
     * that order.
     */
    @Internal
    override fun onCameraReady() {
        cameraFragment?.isLogoVisible = MJCS.configuration.mjcsLogoShow
        cameraFragment?.isFlashButtonVisible = true
        cameraFragment?.isFacingButtonVisible = sScannerType.isSwitchButtonVisible
        cameraFragment?.isInfoButtonVisible = sScannerType.isInfoButtonVisible

        cameraFragment?.showTemplate(sScannerType.template, -1L)
        cameraFragment?.isCaptureButtonVisible = false
        cameraFragment?.cameraFrameInteraction?.setCameraManualCaptureSwitchVisibility(visible = false, animate = false)
        cameraFragment?.cameraFrameInteraction?.setHelpManualCaptureSwitchVisibility(visible = false, animate = false)

        // Manual-capture timing applies to front and back scans only.
        val isScannerFrontOrDoc = sScannerType.type == ScannerType.Type.FRONT || sScannerType.type == ScannerType.Type.BACK

        // Toggle enabled: the capture button stays hidden and the toggle appears after the
        // calculated delay. Front or back without the toggle: the capture button follows the
        // trigger delay rules. Other types, such as selfie or proof of address, show the capture
        // button at once.
        if (isManualCaptureToggleEnabled && isScannerFrontOrDoc) {
            cameraFragment?.isCaptureButtonVisible = false

            // Posted on a new Handler, not cameraHandler, so removeCallbacksAndMessages on
            // cameraHandler does not cancel it.
            Handler().postDelayed({
            cameraFragment?.cameraFrameInteraction?.setHelpManualCaptureSwitchVisibility(true)
            cameraFragment?.cameraFrameInteraction?.setCameraManualCaptureSwitchVisibility(true)
            }, manualCaptureToggleAppearDelay)

        } else if (isScannerFrontOrDoc) {
            cameraFragment?.cameraFrameInteraction?.setHelpManualCaptureSwitchVisibility(false)
            cameraFragment?.cameraFrameInteraction?.setCameraManualCaptureSwitchVisibility(false)

            if (triggerButtonAppearDelay < 0) {
                cameraFragment?.isCaptureButtonVisible = false

            } else if (triggerButtonAppearDelay == 0L) {
                cameraFragment?.isCaptureButtonVisible = true

            } else {
                Handler().postDelayed({
                    cameraFragment?.isCaptureButtonVisible = true

                }, triggerButtonAppearDelay)
            }
        } else {
            cameraFragment?.isCaptureButtonVisible = true
        }

        // Only a message passed in the intent is shown here; the fallback text chosen in onCreate
        // is not used by this popup.
        if (DIALOG_SHOW && dialogMessage.isNotEmpty())
            cameraFragment?.showPopup(
                text = dialogMessage,
                duration = -1L
            )

        // The feed and the smart-capture indicator are switched off first, and
        // executeOnCameraReady turns both back on in a posted runnable.
        if (sScannerType.isFrameProcessing) {
            showSmartCaptureActivated(false)
            cameraFragment?.frameFeedEnabled = false
            executeOnCameraReady()
        } else {
            cameraFragment?.frameFeedEnabled = sScannerType.isFrameProcessing
        }

        cameraFragment?.setHelpListener(sScannerType.isFrameProcessing, cancelSmartCapture = {
            mStory?.cancelSmartCapture()
        }, hideErrors = {
            hideSmartCaptureError()
        })

        hideSmartCaptureError()
        cameraFragment?.cameraFrameInteraction?.showIdAnimation()
        // Checked means manual capture: the smart pipeline stops, the capture button is announced,
        // the pending feed re-enable is cancelled and the choice is saved in metadata. Unchecked
        // restarts smart capture through executeOnCameraReady.
        cameraFragment?.cameraFrameInteraction?.manualCaptureStateChangeAction = { isChecked ->
            mStory?.setSmartCapturePipeline(!isChecked)

            if (isChecked) {
                announceCaptureButtonVisibilityIfNeeded()
                cameraHandler.removeCallbacksAndMessages(null)
                (MetadataManager.mjcsMetadata as MjcsMetadata).setManualCaptureToggleEnabled(isChecked)
            } else {
                executeOnCameraReady()
            }
        }
    }

    private fun announceCaptureButtonVisibilityIfNeeded() {
        AnnouncementManager.announce(accessibilityManager, getString(R.string.MJCS_accessibility_capture_button_announcement))
    }

    @Internal
    override fun onCaptureClicked() {
        mStory?.onStillClick()
    }

    @Internal
    override fun onStill(photo: Bitmap) {
        // A mutable copy is passed so the story can change it without touching the camera's
        // bitmap.
        mStory?.onStill(photo.copy(photo.config, true))
    }

    @Internal
    override fun onFrame(frame: ByteArray, width: Int?, height: Int?) {
        // Width and height are asserted non-null; a null would throw here.
        mStory?.onFrameReady(frame, width!!, height!!)
    }

    @Internal
    override fun onError(exception: Exception?) {
        // Camera errors end the journey with code 5, using an empty message when the exception or
        // its message is null.
        finish(5, exception?.message ?: "")
    }

    @Internal
    override fun onCancel() {
        // When the configuration overrides cancel, this callback does nothing and the activity
        // stays open.
        if (!MJCS.configuration.isOverrideDocumentScannerCancelEnabled) {
            finish(6, getString(R.string.MJCS_error_exit_journey))
        }
    }

    override fun showSmartCaptureError(issue: ImageQualityIssue) {
        // Every overlay update runs on the UI thread, so the story can call these methods from any
        // thread.
        runOnUiThread {
            // The details may be null; the error view is still shown, but the spoken announcement
            // is skipped.
            val error = ImageQualityErrorViewDetailsMap.getDetails(issue)

            val errorView = SmartCaptureErrorView(this)
            errorView.setErrorViews(error)
            error?.let { AnnouncementManager.announce(accessibilityManager, getString(error.titleRes)) }

            cameraFragment?.cameraFrameInteraction?.onStateChange(errorView, FrameViewState.ERROR)
        }
    }

    override fun hideSmartCaptureError() {
        runOnUiThread {
            cameraFragment?.cameraFrameInteraction?.onStateChange(null, FrameViewState.DEFAULT)
        }
    }

    override fun showSmartCaptureSuccess() {
        runOnUiThread {
            val view = SmartCaptureSuccessView(this)
            cameraFragment?.cameraFrameInteraction?.onStateChange(view, FrameViewState.SUCCESS)
        }
    }

    override fun showSmartCaptureActivated(active: Boolean) {
        runOnUiThread {
            cameraFragment?.cameraFrameInteraction?.onSmartCaptureStateChange(active)
        }
    }

    override fun animateHelp(active: Boolean) {
        runOnUiThread {
            cameraFragment?.cameraFrameInteraction?.onHelpStateChange(active)
        }
    }

    override fun animateId() {
        cameraFragment?.cameraFrameInteraction?.showIdAnimation()
    }

    /**
     * Stops frame delivery, clears the overlay and help animation, and resets the shared error
     * handler.
     */
    override fun resetErrorState() {
        cameraFragment?.frameFeedEnabled = false
        hideSmartCaptureError()
        animateHelp(false)
        QualityCheckErrorHandler.destroy()
    }

    private fun systemUIFlags() {
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Window UI settings are applied again whenever focus changes, as well as in onResume.
        WindowUiConfigController.apply(this, R.id.root)
    }

    override fun onBackPressed() {

        // On the camera, back reports a cancel with code 6 unless the configuration overrides it,
        // and then runs the default back behavior. On manual extraction, it rebuilds a fresh
        // camera fragment.
        if (isCameraOpen) {
            if (!MJCS.configuration.isOverrideDocumentScannerCancelEnabled) {
                finish(6, getString(R.string.MJCS_error_exit_journey))
            }
            super.onBackPressed()
        } else {
            setUpCamera()
        }
    }
}
