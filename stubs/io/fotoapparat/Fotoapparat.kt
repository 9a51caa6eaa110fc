// Stand-in for the camera library io.fotoapparat (not served anywhere reachable): only the members this
// project calls, built on android.hardware.Camera. Preview frames (NV21) go to the frame processor on a
// worker thread, a frame that arrives while the last one is still processed is dropped; stills are the
// device's JPEG.
package io.fotoapparat

import android.content.Context
import android.hardware.Camera
import android.os.Handler
import android.os.Looper
import android.view.Surface
import android.view.WindowManager
import io.fotoapparat.configuration.CameraConfiguration
import io.fotoapparat.configuration.UpdateConfiguration
import io.fotoapparat.exception.CameraException
import io.fotoapparat.parameter.Resolution
import io.fotoapparat.preview.Frame
import io.fotoapparat.result.Photo
import io.fotoapparat.result.PhotoResult
import io.fotoapparat.selector.FlashSelector
import io.fotoapparat.selector.LensPositionSelector
import io.fotoapparat.selector.back
import io.fotoapparat.view.CameraView
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Unlike the library's constructor, this one takes no focus view, scale type or logger. Its
 * default configuration also leaves every setting to the device.
 */
class Fotoapparat @JvmOverloads constructor(
    private val context: Context,
    private val view: CameraView,
    private var lensPosition: LensPositionSelector = back(),
    private var cameraConfiguration: CameraConfiguration = CameraConfiguration(),
    private val cameraErrorCallback: (CameraException) -> Unit = {}
) {
    private var camera: Camera? = null
    private var cameraId = -1
    private val main = Handler(Looper.getMainLooper())
    private var frameExecutor: ExecutorService? = null
    private val frameBusy = AtomicBoolean(false)

    /** Tells whether the device has a lens that [selector] accepts. */
    fun isAvailable(selector: LensPositionSelector): Boolean = findCamera(selector) >= 0

    // The camera is opened and set up on the calling thread here, whereas the library's start and
    // stop hand this work to a background thread and return at once.
    fun start() {
        if (camera != null) return
        val id = findCamera(lensPosition)
        if (id < 0) {
            report(CameraException("No camera for the requested lens position"))
            return
        }
        try {
            val opened = Camera.open(id)
            camera = opened
            cameraId = id
            opened.setDisplayOrientation(displayOrientation())
            applyFlash(opened, cameraConfiguration.flashMode)
            frameExecutor = Executors.newSingleThreadExecutor()
            opened.setPreviewCallback { data, cam -> onPreviewFrame(data, cam) }
            view.whenSurfaceReady { holder ->
                try {
                    camera?.setPreviewDisplay(holder)
                    camera?.startPreview()
                } catch (e: Exception) {
                    report(CameraException("Preview failed", e))
                }
            }
        } catch (e: RuntimeException) {
            release()
            report(CameraException("Camera could not be opened", e))
        }
    }

    fun stop() {
        view.whenSurfaceReady(null)
        release()
    }

    fun switchTo(lensPosition: LensPositionSelector, cameraConfiguration: CameraConfiguration) {
        this.lensPosition = lensPosition
        this.cameraConfiguration = cameraConfiguration
        if (camera != null) {
            stop()
            start()
        }
    }

    // Only the flash mode is applied here, while the library's UpdateConfiguration can also change
    // the focus mode, frame processor, resolutions and other settings.
    fun updateConfiguration(update: UpdateConfiguration) {
        cameraConfiguration = cameraConfiguration.copy(flashMode = update.flashMode ?: cameraConfiguration.flashMode)
        camera?.let { applyFlash(it, cameraConfiguration.flashMode) }
    }

    /** Focuses once where the device's focus areas are; a camera that cannot focus now is left as it is. */
    fun focus() {
        // The library's focus returns a pending focus result; this stub returns nothing and drops
        // the autofocus outcome.
        try {
            camera?.autoFocus { _, _ -> }
        } catch (e: RuntimeException) {
            // autoFocus throws while the preview is not running
        }
    }

    /** The JPEG the device takes; the preview is started again afterwards, as the device stops it. */
    fun takePicture(): PhotoResult {
        val pending = PhotoResult.pending()
        val current = camera
        if (current == null) {
            pending.complete(null)
            return PhotoResult(pending)
        }
        val rotation = imageRotation()
        try {
            current.takePicture(null, null) { data, cam ->
                pending.complete(data?.let { Photo(it, rotation) })
                if (cam === camera) cam.startPreview()
            }
        } catch (e: RuntimeException) {
            pending.complete(null)
            report(CameraException("Picture failed", e))
        }
        return PhotoResult(pending)
    }

    private fun onPreviewFrame(data: ByteArray?, cam: Camera) {
        val processor = cameraConfiguration.frameProcessor ?: return
        val executor = frameExecutor ?: return
        if (data == null || !frameBusy.compareAndSet(false, true)) return
        val size = cam.parameters.previewSize
        val frame = Frame(Resolution(size.width, size.height), data, imageRotation())
        executor.execute {
            try {
                processor(frame)
            } finally {
                frameBusy.set(false)
            }
        }
    }

    private fun applyFlash(cam: Camera, selector: FlashSelector?) {
        selector ?: return
        val parameters = cam.parameters
        val mode = parameters.supportedFlashModes?.selector() ?: return
        parameters.flashMode = mode
        cam.parameters = parameters
    }

    private fun findCamera(selector: LensPositionSelector): Int {
        val facings = (0 until Camera.getNumberOfCameras()).map { id ->
            Camera.CameraInfo().also { Camera.getCameraInfo(id, it) }.facing
        }
        val wanted = facings.selector() ?: return -1
        return facings.indexOf(wanted)
    }

    private fun screenDegrees(): Int {
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        @Suppress("DEPRECATION")
        return when (windowManager.defaultDisplay.rotation) {
            Surface.ROTATION_90 -> 90
            Surface.ROTATION_180 -> 180
            Surface.ROTATION_270 -> 270
            else -> 0
        }
    }

    private fun displayOrientation(): Int {
        val info = Camera.CameraInfo().also { Camera.getCameraInfo(cameraId, it) }
        return if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            (360 - (info.orientation + screenDegrees()) % 360) % 360
        } else {
            (info.orientation - screenDegrees() + 360) % 360
        }
    }

    /** Clockwise degrees that turn the sensor's image upright on screen. */
    private fun imageRotation(): Int {
        val info = Camera.CameraInfo().also { Camera.getCameraInfo(cameraId, it) }
        return if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            (info.orientation + screenDegrees()) % 360
        } else {
            (info.orientation - screenDegrees() + 360) % 360
        }
    }

    private fun release() {
        camera?.let {
            it.setPreviewCallback(null)
            it.stopPreview()
            it.release()
        }
        camera = null
        frameExecutor?.shutdown()
        frameExecutor = null
    }

    private fun report(exception: CameraException) {
        main.post { cameraErrorCallback(exception) }
    }
}
