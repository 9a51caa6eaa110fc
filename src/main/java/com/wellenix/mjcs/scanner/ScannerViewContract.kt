package com.wellenix.mjcs.scanner

import android.graphics.Bitmap
import com.wellenix.bento.annotation.Internal
import com.wellenix.mjcs.performer.ImageQualityIssue
import com.wellenix.mjcs.performer.SmartCaptureImage

/**
 * The stand-alone scanner split in two: the screen ([View]) and the story that decides what a
 * frame, a still or a crop leads to ([Scanner]).
 */
@Internal
interface ScannerViewContract {

    /** Calls made into the screen. */
    interface View {
        fun openCamera()
        fun openManualExtraction(documentImage: Bitmap)

        fun alertNoRectangle()
        fun alertProgress()
        fun dismissProgress()

        /** Ends the scanner with an error; [error] is the code the host receives. */
        fun finish(error: Int, message: String)

        /** Ends the scanner with a document image. */
        fun finish(image: SmartCaptureImage)

        /** Ends the scanner with a selfie. */
        fun finish(bitmap: Bitmap)

        // Smart Capture
        fun showSmartCaptureError(issue: ImageQualityIssue)
        fun hideSmartCaptureError()
        fun showSmartCaptureSuccess()
        fun showSmartCaptureActivated(active: Boolean)
        fun animateHelp(active: Boolean)
        fun animateId()
        /**
         * Called when smart capture is cancelled or its pipeline turned off.
         */
        fun resetErrorState()
    }

    /** Events going the other way: the camera's frames and stills, the crop and the user's choices. */
    interface Scanner {
        /** The camera screen was put in place; a new capture begins. */
        fun onCameraOpen()

        /** The ID animation ended; frames are judged from now on. */
        fun onIdAnimationFinished()

        /**
         * The story may ignore a frame; whether it is judged depends on the animation, a pending
         * still and whether an image was taken.
         */
        fun onFrameReady(frame: ByteArray, width: Int, height: Int)

        /** The capture button was pressed; [onStill] follows with the picture. */
        fun onStillClick()
        /**
         * Ends the progress shown since onStillClick. The still is dropped if an image was already
         * taken.
         */
        fun onStill(bitmap: Bitmap)

        /**
         * Ends the scanner with the crop; no quality check runs on it.
         */
        fun onManualExtractionFinish(image: Bitmap)

        /** Stops the running smart capture, e.g. while the help is shown. */
        fun cancelSmartCapture()

        /** Sets whether smart capture should judge frames (false while manual capture is chosen). */
        fun setSmartCapturePipeline(isActive: Boolean)

        /** Stops the work in flight; the story can be used again on the next [onCameraOpen]. */
        fun destroy()
    }
}
