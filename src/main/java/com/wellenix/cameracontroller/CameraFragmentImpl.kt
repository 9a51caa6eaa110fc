/*
 * Runs one camera session per view lifetime: onCreate picks the facing, onViewCreated wires the
 * buttons and builds the Fotoapparat instance on the preview view, start opens it, and
 * onDestroyView stops and drops it. The facing and torch fields feed configuration(), which
 * switchFacing rebuilds, so the torch setting and frame processor carry over to the new lens.
 * Every camera call goes through the nullable instance, so calls before the view exists or after
 * it is destroyed do nothing.
 */
package com.wellenix.cameracontroller

import android.graphics.Bitmap
import android.graphics.Matrix
import android.hardware.Camera
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import io.fotoapparat.Fotoapparat
import io.fotoapparat.configuration.CameraConfiguration
import io.fotoapparat.configuration.UpdateConfiguration
import io.fotoapparat.exception.CameraException
import io.fotoapparat.preview.Frame
import io.fotoapparat.selector.LensPositionSelector
import io.fotoapparat.selector.back
import io.fotoapparat.selector.front
import io.fotoapparat.selector.off
import io.fotoapparat.selector.torch

/**
 * The camera screen on io.fotoapparat: preview frames go to [Callback.onFrame] while the frame
 * feed is enabled, the capture button takes a still for [Callback.onStill], the facing and
 * flash buttons switch the lens and the torch, and a tap on the preview focuses when allowed.
 */
class CameraFragmentImpl : CameraFragment() {

    /**
     * Null outside the view's lifetime; set in onViewCreated and cleared in onDestroyView.
     */
    private var fotoapparat: Fotoapparat? = null
    /**
     * A Camera.CameraInfo facing constant, changed only by switchFacing once the other lens is
     * known to exist.
     */
    private var facing: Int = Camera.CameraInfo.CAMERA_FACING_BACK
    private var isTorchOn = false

    /** Read on the frame thread, set on the main thread. */
    @Volatile
    override var frameFeedEnabled: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no saved state, or no saved facing in it, defaultFacing is used.
        facing = savedInstanceState?.getInt(CAMERA_FACING_PARAM, defaultFacing) ?: defaultFacing
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<View>(R.id.captureButton).setOnClickListener { takePhoto() }
        view.findViewById<View>(R.id.idCaptureButton).setOnClickListener { takePhoto() }
        view.findViewById<AppCompatImageView>(R.id.facingButton).setOnClickListener { switchFacing() }
        view.findViewById<AppCompatImageView>(R.id.flashButton).setOnClickListener { toggleTorch() }
        view.findViewById<View>(R.id.idCameraView).setOnClickListener {
            if (isTapToFocusAllowed) fotoapparat?.focus()
        }
        // Camera errors reported by the library go straight to the callback's onError.
        fotoapparat = Fotoapparat(
            requireContext(),
            view.findViewById(R.id.idCameraView),
            lensPosition(facing),
            configuration(),
            cameraErrorCallback = { callback?.onError(it) }
        )
    }

    override fun onDestroyView() {
        // Stops the camera while the instance is still reachable; clearing the field first would
        // make this stop call a no-op.
        stop()
        fotoapparat = null
        super.onDestroyView()
    }

    override fun start() {
        val camera = fotoapparat ?: return
        // When the lens is missing, onError is sent and onCameraReady is not.
        if (!camera.isAvailable(lensPosition(facing))) {
            callback?.onError(CameraException("No camera with facing $facing"))
            return
        }
        camera.start()
        callback?.onCameraReady()
    }

    override fun stop() {
        fotoapparat?.stop()
    }

    override fun getCurrentFacing(): Int = facing

    /**
     * The frame processor reads frameFeedEnabled on every frame, so turning the feed on or off
     * needs no new configuration.
     */
    private fun configuration() = CameraConfiguration(
        flashMode = if (isTorchOn) torch() else off(),
        frameProcessor = { frame: Frame ->
            if (frameFeedEnabled) callback?.onFrame(frame.image, frame.size.width, frame.size.height)
        }
    )

    private fun lensPosition(facing: Int): LensPositionSelector =
        if (facing == Camera.CameraInfo.CAMERA_FACING_FRONT) front() else back()

    private fun takePhoto() {
        // Sent before the camera check, so the host hears of the press even with no camera.
        callback?.onCaptureClicked()
        val camera = fotoapparat ?: return
        // The picture arrives asynchronously; a null result becomes an onError instead of onStill.
        camera.takePicture().toBitmap().whenAvailable { photo ->
            if (photo == null) {
                callback?.onError(CameraException("The picture could not be taken"))
            } else {
                callback?.onStill(upright(photo.bitmap, photo.rotationDegrees))
            }
        }
    }

    private fun upright(bitmap: Bitmap, degrees: Int): Bitmap {
        // Multiples of 360, such as 0, keep the bitmap as it is; 90 turns a 1920x1080 picture into
        // a 1080x1920 one.
        if (degrees % 360 == 0) return bitmap
        val matrix = Matrix().apply { postRotate(degrees.toFloat()) }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }

    private fun switchFacing() {
        val other = if (facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            Camera.CameraInfo.CAMERA_FACING_BACK
        } else {
            Camera.CameraInfo.CAMERA_FACING_FRONT
        }
        val camera = fotoapparat ?: return
        // If the other lens is missing, facing stays as it was and nothing switches.
        if (!camera.isAvailable(lensPosition(other))) return
        facing = other
        camera.switchTo(lensPosition(facing), configuration())
    }

    private fun toggleTorch() {
        // The flag flips first so the flash mode and the button's activated state both follow the
        // new value.
        isTorchOn = !isTorchOn
        fotoapparat?.updateConfiguration(UpdateConfiguration(flashMode = if (isTorchOn) torch() else off()))
        requireView().findViewById<AppCompatImageView>(R.id.flashButton).isActivated = isTorchOn
    }
}
