/*
 * Splits the journey screen into two sides. View lists the UI operations the journey logic drives:
 * lifecycle, smart capture feedback, NFC, liveness, data checks, dialogs and manual extraction.
 * Journey lists the inputs the UI feeds back: frames, stills, animation completion, address entry,
 * back and cancel, and dialog button clicks.
 */
package com.wellenix.mjcs.customerJourney

import android.graphics.Bitmap
import android.os.Parcelable
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import com.renvovo.idscan.bento.enterprice.Credentials
import com.renvovo.idscan.bento.enterprice.EnterpriseService
import com.renvovo.idscan.bento.enterprice.ResponseUpload
import com.renvovo.idscan.bento.enterprice.journey.Action
import com.renvovo.idscan.bento.enterprice.response.data.JourneyDefinition
import com.wellenix.bento.annotation.Internal
import com.wellenix.mjcs.liveness.OnlineLivenessFragment
import com.wellenix.mjcs.nfc.NFCScanning
import com.wellenix.mjcs.performer.ImageQualityIssue
import com.wellenix.mjcs.util.ScannerType

@Internal
interface JourneyViewContract {

    /**
     * Implemented by the screen hosting the journey; the journey logic calls these.
     */
    interface View {

        // Life circle
        fun finish(resultResponse: Parcelable, journeyID: String)
        /**
         * An alternative to finish. It ends the journey with an error code and message tied to the
         * same journey id.
         */
        fun finishWithError(code: Int, message: String, journeyID: String)

        fun showInjectedFragment(fragment: Fragment)
        fun removeFragment(fragment: Fragment)

        // Smart Capture
        fun setHelpState(action: Action)
        fun showSmartCaptureActivated(active: Boolean)
        fun showSmartCaptureSuccess()
        fun showSmartCaptureError(error: ImageQualityIssue)
        fun hideSmartCaptureError()
        fun resetErrorState()
        fun startFrameFeed()
        fun stopFrameFeed()

        fun showNFC(
            journeyID: String,
            enterpriseService: EnterpriseService,
            responseUpload: ResponseUpload,
            nfcListener: NFCScanning.NfcListener
        )

        fun updateCameraConfiguration(cameraConfiguration: ScannerType)
        fun notifyDefinition(allowedCountries: ArrayList<JourneyDefinition>)
        fun notifyAction(action: Action)
        /**
         * Returns a modifier, so the view can change or replace the request settings before they
         * are used.
         */
        fun notifyRequest(requestModifier: EnterpriseRequestModifier): EnterpriseRequestModifier

        // Liveness
        fun animateHelp(active: Boolean)
        fun animateId()
        fun openCamera()
        fun closeCamera()
        fun openLiveness(
            livenessCallback: OnlineLivenessFragment.OnResultLivenessListener,
            responseUpload: ResponseUpload,
            enterpriseService: EnterpriseService,
            credentials: Credentials,
            journeyID: String
        )

        fun hideLivenessDialog()
        /**
         * Returns a function rather than acting, so the caller chooses when the retry runs.
         */
        fun livenessRetryAction(): () -> Unit
        fun livenessCancelAction(): () -> Unit

        // Data Checks
        fun showDataChecks()
        fun dismissDialog()
        /**
         * Shows or hides only the progress bar within the data checks UI, not the whole dialog.
         */
        fun setDataChecksProgressBarVisibility(show: Boolean)
        fun showDataChecksErrorDialog()

        // Dialogs
        fun showDialog(titleRes: Int, @StringRes messageRes: Int, icon: Int, isIndeterminate: Boolean)
        fun showRetryDialog(title: Int)

        // Manual Extraction
        fun openManualExtraction(documentImage: Bitmap, maxResize: Int, rotation: Int)
    }

    /**
     * Implemented by the journey logic; the view forwards camera output and user input through
     * these calls.
     */
    interface Journey {

        fun start()
        fun destroy()
        fun isRunning(): Boolean

        fun onStill(bitmap: Bitmap)
        /**
         * Takes a raw camera frame as bytes together with its width and height in pixels.
         */
        fun onFrameReady(data: ByteArray, width: Int, height: Int)
        fun onIdAnimationFinished()

        // Customer Journey
        fun onUploadDataChecks(houseNameOrNumber: String, streetName: String, postCode: String, town: String)

        fun onBackPressed()

        // Manual Extraction
        fun onManualExtractionFinish(result: Bitmap)

        fun onCancelByUser()

        /**
         * These two handle the positive and negative buttons of the dialog opened through
         * View.showDialog.
         */
        fun progressDialogPositiveClicked()
        fun progressDialogNegativeClicked()

        /**
         * Cancels the running smart capture without user action.
         */
        fun cancelSmartCapture()

        /**
         * Sets whether smart capture image pipeline should run or not.
         */
        fun setSmartCapturePipeline(isActive: Boolean)
    }
}
