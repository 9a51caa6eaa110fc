/*
 * Drives a CameraFragment inside a Robolectric activity whose camera is CameraDeviceShadow, and
 * checks what comes out of preview frames and stills. One queue, events, collects everything in
 * arrival order: callback events as strings or bitmaps, and the SmartCaptureImage verdicts or
 * error messages the performer reports. Preview frames go from the shadow camera through the
 * fragment's onFrame callback straight into the performer, whose scanner puts its verdict on the
 * same queue. Setup must register camera info before the fragment is attached, and "ready" must be
 * the first event before any test runs.
 */
package com.wellenix.cameracontroller

import android.graphics.Bitmap
import android.hardware.Camera
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import com.wellenix.mjcs.performer.ImageQualityCheck
import com.wellenix.mjcs.performer.ImageQualityIssue
import com.wellenix.mjcs.performer.PerformerScannerContract
import com.wellenix.mjcs.performer.SmartCaptureImage
import com.wellenix.mjcs.performer.SmartCapturePerformer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCamera
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CameraDeviceShadow::class])
@GraphicsMode(GraphicsMode.Mode.LEGACY)
class CameraFragmentImplTest {

    /**
     * The scanner below and the fragment callback both write here. previewFrame waits on it with a
     * timeout, while other calls to poll() return at once with null when it is empty.
     */
    private val events = LinkedBlockingQueue<Any>()
    private lateinit var fragment: CameraFragment

    /** The host as a scanner joins it: frames go to the smart-capture performer, results are kept. */
    private val performer = SmartCapturePerformer(object : PerformerScannerContract.Scanner {
        override fun onPerformingFinished(image: SmartCaptureImage) { events += image }
        override fun onError(message: String) { events += message }
    })

    private val callback = object : Callback {
        override fun onCameraReady() { events += "ready" }
        override fun onCaptureClicked() { events += "clicked" }
        override fun onStill(photo: Bitmap) { events += photo }
        // Frames skip the queue and go straight to the performer, so only its verdict lands in
        // events. The !! turns a null width or height from the fragment into a
        // NullPointerException here.
        override fun onFrame(frame: ByteArray, width: Int?, height: Int?) { performer.onFrameReady(frame, width!!, height!!) }
        // A null exception is recorded as the string "error" because LinkedBlockingQueue rejects
        // null elements.
        override fun onError(exception: Exception?) { events += exception ?: "error" }
        override fun onCancel() { events += "cancel" }
    }

    @Before
    fun openCamera() {
        // Camera 0 is registered as back-facing before the fragment is attached, and clear()
        // removes the entry after each test.
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK })
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        fragment = CameraFragment.Builder()
            .setDefaultTemplates(Constants.ID_TEMPLATE)
            .setCaptureButtonVisibility(true)
            .build()
        fragment.registerCallback(callback)
        fragment.frameFeedEnabled = true
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        // commitNow attaches the fragment, and idling the main looper then runs the work it
        // posted. After that "ready" must head the queue, since poll() without a timeout gives
        // null if it has not arrived.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("ready", events.poll())
    }

    @After
    fun clear() = ShadowCamera.clearCameraInfo()

    /** Like a preview stream, the frame is offered again while the stand-in drops it as busy. */
    private fun previewFrame(frame: ByteArray): SmartCaptureImage {
        // Each of up to 10 rounds feeds the frame to the camera CameraDeviceShadow opened last and
        // waits up to 5 seconds for a verdict, so a frame that never gets through fails after
        // about 50 seconds. The first event is cast to SmartCaptureImage, so an error message
        // arriving instead ends in a ClassCastException.
        repeat(10) {
            Shadow.extract<ShadowCamera>(CameraDeviceShadow.lastOpened).invokePreviewCallback(frame)
            events.poll(5, TimeUnit.SECONDS)?.let { return it as SmartCaptureImage }
        }
        throw AssertionError("No frame reached the performer")
    }

    /**
     * Keeps only the issues whose check fired; checks that ran but found nothing drop out of the
     * set.
     */
    private fun SmartCaptureImage.detected() = checks.filter(ImageQualityCheck::isDetected).map { it.issue }.toSet()

    @Test
    fun previewFramesReachThePerformerAndAreJudgedByTheirPixels() {
        val sharp = previewFrame(Frames.document())
        assertTrue(sharp.hasNoQualityIssues)
        assertTrue(sharp.isDocumentPresent)
        assertEquals(ImageQualityIssue.values().toSet(), sharp.checks.map { it.issue }.toSet())
        assertEquals(emptySet<ImageQualityIssue>(), sharp.detected())
        // The frame comes as a portrait bitmap: 640x480 turned by 90 degrees.
        assertEquals(480, sharp.image.width)
        assertEquals(640, sharp.image.height)

        val blurred = previewFrame(Frames.blur(Frames.document()))
        assertFalse(blurred.hasNoQualityIssues)
        assertTrue(blurred.isDocumentPresent)
        assertEquals(setOf(ImageQualityIssue.BLUR), blurred.detected())

        val blank = previewFrame(Frames.blank())
        assertFalse(blank.isDocumentPresent)
        // containsAll lets the blank frame report more issues than these two.
        assertTrue(blank.detected().containsAll(listOf(ImageQualityIssue.NOT_IN_FRAME, ImageQualityIssue.BLUR)))
    }

    @Test
    fun aFrameTheEngineRejectsAsInputLetsScanningContinueSilently() {
        // 100 bytes are far short of a 640x480 NV21 frame (640*480*3/2 = 460800). The performer
        // refuses it, returns false and reports nothing, so the queue stays empty.
        assertFalse(performer.onFrameReady(ByteArray(100), Frames.WIDTH, Frames.HEIGHT))
        assertEquals(null, events.poll())
    }

    @Test
    fun captureButtonTakesAStillThatReachesTheCallback() {
        // The shadow's takePicture hands a copy of this JPEG to the fragment's picture callback.
        CameraDeviceShadow.still = jpeg(320, 240)
        fragment.requireView().findViewById<android.view.View>(R.id.captureButton).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("clicked", events.poll())
        val still = events.poll() as Bitmap?
        assertNotNull(still)
        // Unlike preview frames, the still keeps its 320x240 orientation.
        assertEquals(320, still!!.width)
        assertEquals(240, still.height)
    }

    private fun jpeg(width: Int, height: Int): ByteArray {
        val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
        for (y in 0 until height) for (x in 0 until width) image.setRGB(x, y, (x * 255 / width) shl 8)
        return ByteArrayOutputStream().also { ImageIO.write(image, "jpg", it) }.toByteArray()
    }
}
