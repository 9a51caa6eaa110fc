package com.wellenix.cameracontroller

import android.graphics.Bitmap

/**
 * Camera events for the host of a [CameraView].
 */
interface Callback {
    /** The camera is open and the screen's controls can be set up. */
    fun onCameraReady()

    /** The capture button was pressed; [onStill] follows with the picture. */
    fun onCaptureClicked()

    /**
     * The picture arrives already turned upright.
     */
    fun onStill(photo: Bitmap)

    /** A preview frame in NV21 while the frame feed is enabled. */
    fun onFrame(frame: ByteArray, width: Int?, height: Int?)

    /**
     * The exception may be null.
     */
    fun onError(exception: Exception?)

    /**
     * Separate from onError; a cancel is not an error.
     */
    fun onCancel()
}
