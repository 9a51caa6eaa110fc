package com.wellenix.mjcs.scanner

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import com.renvovo.idscan.bento.enterprice.metadata.MetadataManager
import com.wellenix.mjcs.metadata.MjcsMetadata
import com.wellenix.mjcs.performer.PerformerScannerContract
import com.wellenix.mjcs.performer.SmartCaptureImage
import com.wellenix.mjcs.performer.SmartCapturePerformer
import com.wellenix.mjcs.util.QualityCheckErrorHandler
import com.wellenix.mjcs.util.ScannerType
import com.wellenix.mjcs.util.SmarteCaptureImageUtil
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The stand-alone scanner's story: one image is taken, either by smart capture on the camera's
 * frames (from the end of the ID animation on, while the pipeline is active) or by the capture
 * button. A selfie still is the result as it is; a document still goes to manual extraction first.
 * A good frame or a crop ends the scanner with a [SmartCaptureImage].
 */
internal class IdentityScannerStory(
    private val view: ScannerViewContract.View,
    private val scannerType: ScannerType
) : ScannerViewContract.Scanner, PerformerScannerContract.Scanner {

    /**
     * finish calls are posted here so they run on the main looper whatever thread the frame or
     * performer callback came on.
     */
    private val main = Handler(Looper.getMainLooper())
    private var performer: SmartCapturePerformer? = null

    /** Set once a frame or still is taken, so no second one is used. */
    private val captured = AtomicBoolean(false)

    @Volatile
    private var pipelineActive = true

    @Volatile
    private var idAnimationFinished = false

    /** Between the capture button and its still no frame is judged. */
    @Volatile
    private var stillPending = false

    /** The activity puts the scanner's metadata in place before the story is made. */
    private val metadata: MjcsMetadata
        get() = MetadataManager.mjcsMetadata as MjcsMetadata

    override fun onCameraOpen() {
        // Reset on every camera open so a reopened camera can capture again. The performer is kept
        // across opens.
        captured.set(false)
        idAnimationFinished = false
        stillPending = false
        // Only frame-processing scanner types get a performer. Without one every frame is ignored
        // and only the capture button takes an image.
        if (scannerType.isFrameProcessing && performer == null) performer = SmartCapturePerformer(this)
        metadata.captureType = MjcsMetadata.CaptureType.SMART_CAPTURE
    }

    override fun onIdAnimationFinished() {
        idAnimationFinished = true
    }

    override fun onFrameReady(frame: ByteArray, width: Int, height: Int) {
        val performer = performer ?: return
        // Frames are dropped before the ID animation ends, while a still is pending, after an
        // image was taken, or with the pipeline off.
        if (!pipelineActive || !idAnimationFinished || stillPending || captured.get()) return
        metadata.setSmartCaptureStartTime()
        metadata.incrementSmartCaptureFrameCount()
        performer.onFrameReady(frame, width, height)
    }

    override fun onPerformingFinished(image: SmartCaptureImage) {
        // A performer verdict can arrive after a still was asked for or an image was taken; it is
        // then dropped.
        if (!pipelineActive || stillPending || captured.get()) return
        // With quality alerts off no check is reported either way, so the engine's own verdict
        // decides.
        if (!scannerType.qualityCheckConfig.enableAlert) {
            if (image.hasNoQualityIssues) onGoodFrame(image)
            return
        }
        SmarteCaptureImageUtil.checkSmartCaptureImageQuality(
            image, scannerType, metadata,
            showQualityError = { issue ->
                QualityCheckErrorHandler.onQualityIssue(issue, view::showSmartCaptureError) { view.hideSmartCaptureError() }
            },
            onGoodImageQuality = { onGoodFrame(image) }
        )
    }

    private fun onGoodFrame(image: SmartCaptureImage) {
        // A frame with no document is never used, whatever its quality. compareAndSet lets only
        // the first of a racing frame, still or error end the scanner.
        if (!image.isDocumentPresent || !captured.compareAndSet(false, true)) return
        metadata.setSmartCaptureTime()
        view.showSmartCaptureSuccess()
        main.post { view.finish(image) }
    }

    /** The performer failed on a frame: the camera's images cannot be used. */
    override fun onError(message: String) {
        // An error only ends the scanner if no image was taken yet.
        if (captured.compareAndSet(false, true)) main.post { view.finish(ERROR_CAMERA, message) }
    }

    override fun onStillClick() {
        if (captured.get()) return
        // Set before cancelling, so frames arriving in between are dropped.
        stillPending = true
        performer?.cancel()
        view.alertProgress()
    }

    override fun onStill(bitmap: Bitmap) {
        stillPending = false
        view.dismissProgress()
        // A good frame may have won between the click and the still. The still is then dropped,
        // but the progress is dismissed either way.
        if (!captured.compareAndSet(false, true)) return
        performer?.cancel()
        metadata.captureType = MjcsMetadata.CaptureType.MANUAL_CAPTURE
        when (scannerType.type) {
            // Selfie and passive liveness end with the still as it is. Other types go through the
            // crop editor, which comes back through onManualExtractionFinish.
            ScannerType.Type.SELFIE, ScannerType.Type.PASSIVE_LIVENESS -> main.post { view.finish(bitmap) }
            else -> view.openManualExtraction(bitmap)
        }
    }

    /**
     * The user's crop of a still. No quality check ran on it, so it is not vouched for as free of
     * issues; the user framed the document, so it counts as present.
     */
    override fun onManualExtractionFinish(image: Bitmap) {
        view.finish(SmartCaptureImage(image, hasNoQualityIssues = false, checks = emptyList(), isDocumentPresent = true))
    }

    override fun cancelSmartCapture() {
        performer?.cancel()
        view.resetErrorState()
    }

    override fun setSmartCapturePipeline(isActive: Boolean) {
        pipelineActive = isActive
        if (isActive) {
            // Frames count again once the ID animation has been shown anew.
            idAnimationFinished = false
            view.animateId()
        } else {
            // Turning the pipeline off also cancels the frame in flight and clears any quality
            // error on screen.
            performer?.cancel()
            view.resetErrorState()
        }
    }

    override fun destroy() {
        performer?.cancel()
    }

    companion object {
        const val ERROR_CAMERA = 5
    }
}
