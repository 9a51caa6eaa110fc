/*
 * Starts DocumentScannerActivity as a caller would, with an intent naming the scanner type, and
 * checks what reaches the listener registered on MjcsEventService. registerHost must run before
 * launch so the listener is in place, and every image, bitmap or ScannerError lands in the results
 * queue. Preview frames enter through ShadowCamera's preview callback on the camera
 * CameraDeviceShadow opened last. Stills enter through that shadow's still field, and both fields
 * are reached by reflection. The main looper is idled by hand after each step so that posted UI
 * work runs.
 */
package com.wellenix.mjcs.scanner

import android.Manifest
import android.content.Intent
import android.graphics.Bitmap
import android.hardware.Camera
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import androidx.constraintlayout.widget.ConstraintLayout
import com.wellenix.cameracontroller.CameraDeviceShadow
import com.wellenix.cameracontroller.Frames
import com.wellenix.mjcs.MjcsEventService
import com.wellenix.mjcs.R
import com.wellenix.mjcs.performer.SmartCaptureImage
import com.wellenix.mjcs.ui.SmartCaptureErrorView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCamera
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO

/** The scanner as a native caller starts it: an intent with the scanner type, the result at the host's listener. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CameraDeviceShadow::class])
@GraphicsMode(GraphicsMode.Mode.LEGACY)
class DocumentScannerActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    private val results = LinkedBlockingQueue<Any>()
    /**
     * Set only inside the registerService callback. If that callback never runs, clear() fails on
     * the uninitialized property.
     */
    private lateinit var service: MjcsEventService

    @Before
    fun registerHost() {
        MjcsEventService.registerService(app) {
            service = it
            it.setDocumentScannerEventListener(object : DocumentScannerEventListener {
                override fun onDocumentCaptured(image: SmartCaptureImage) { results += image }
                override fun onSelfieCaptured(bitmap: Bitmap) { results += bitmap }
                override fun onDocumentScannerError(error: ScannerError) { results += error }
            })
        }
    }

    @After
    fun clear() {
        // The listener is removed before the service is unregistered. Camera info is cleared so
        // the next launch registers its camera afresh.
        service.setDocumentScannerEventListener(null)
        service.unregisterService(app)
        ShadowCamera.clearCameraInfo()
    }

    private fun launch(
        type: Int,
        facing: Int = Camera.CameraInfo.CAMERA_FACING_BACK,
        permitted: Boolean = true,
        extras: Intent.() -> Unit = {}
    ): DocumentScannerActivity {
        // Camera 0 gets the requested facing; the selfie test asks for front-facing.
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().also { it.facing = facing })
        // The permission must be decided before the activity is built, because setup() creates,
        // starts and resumes it at once.
        if (permitted) shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        else shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
        val intent = Intent(app, DocumentScannerActivity::class.java)
            .putExtra(DocumentScannerActivity.EXTRA_SCANNER_TYPE, type)
            .apply(extras)
        val activity = Robolectric.buildActivity(DocumentScannerActivity::class.java, intent).setup().get()
        // The camera opens, then the ID animation plays before frames are judged.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        return activity
    }

    /** Runs the main thread until the host hears of the result. */
    private fun result(): Any {
        // Up to 100 rounds of idling the main looper and waiting 50 ms, about 5 seconds of waiting
        // in all.
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idle()
            results.poll(50, TimeUnit.MILLISECONDS)?.let { return it }
        }
        throw AssertionError("No result reached the host")
    }

    /**
     * The shadow's static fields are package-private in another package, so they are read by name
     * through reflection, with get(null) because they are static. Renaming a field in the shadow
     * breaks this only at run time.
     */
    private fun <T> cameraDevice(field: String): T = CameraDeviceShadow::class.java.getDeclaredField(field)
        .apply { isAccessible = true }.get(null).let {
            @Suppress("UNCHECKED_CAST")
            it as T
        }

    private fun takeStill(activity: DocumentScannerActivity, width: Int, height: Int) {
        val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
        // Draws a green ramp: pixel x gets green x*255/width, so x = 319 of 320 gives 254. The
        // JPEG of this image becomes the shadow's still.
        for (y in 0 until height) for (x in 0 until width) image.setRGB(x, y, (x * 255 / width) shl 8)
        CameraDeviceShadow::class.java.getDeclaredField("still").apply { isAccessible = true }
            .set(null, ByteArrayOutputStream().also { ImageIO.write(image, "jpg", it) }.toByteArray())
        // The capture button comes from the camera controller's resources, and idling afterwards
        // delivers the still.
        activity.findViewById<View>(com.wellenix.cameracontroller.R.id.captureButton).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Like a preview stream, the frame comes again (while the camera drops it as busy) until [done],
     * at most [attempts] times; tells whether [done] came true.
     */
    private fun preview(frame: ByteArray, attempts: Int = 200, done: () -> Boolean): Boolean {
        val camera = Shadow.extract<ShadowCamera>(cameraDevice<Camera>("lastOpened"))
        repeat(attempts) {
            camera.invokePreviewCallback(frame)
            // Each round sleeps 50 ms and then idles the main looper, so the default 200 attempts
            // last at least 10 seconds before preview gives up.
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
        }
        return false
    }

    @Test
    fun standardDocumentFromTheCameraReachesTheHostAsASmartCaptureImage() {
        val activity = launch(DocumentScannerActivity.SCANNER_TYPE_STANDARD)
        assertTrue(preview(Frames.document()) { results.isNotEmpty() })
        val image = results.poll() as SmartCaptureImage
        assertTrue(image.hasNoQualityIssues)
        assertTrue(image.isDocumentPresent)
        // 480 wide: the 640x480 frame arrives turned to portrait.
        assertEquals(480, image.image.width)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun selfieStillReachesTheHostAsABitmap() {
        val activity = launch(DocumentScannerActivity.SCANNER_TYPE_SELFIE, Camera.CameraInfo.CAMERA_FACING_FRONT)
        takeStill(activity, 320, 240)
        val selfie = result() as Bitmap
        // Only the pixel count, 76800, is compared, so the selfie may come back in either
        // orientation.
        assertEquals(320 * 240, selfie.width * selfie.height)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun proofOfAddressShowsTheA4TemplateAndItsCropReachesTheHost() {
        val activity = launch(DocumentScannerActivity.SCANNER_TYPE_ADDRESS_OF_PROOF)
        val template = activity.findViewById<ViewGroup>(com.wellenix.cameracontroller.R.id.templateContainerView).getChildAt(0) as ViewGroup
        // 0.707 is about 1/√2, the width-to-height ratio of A4.
        assertEquals("0.707", (template.getChildAt(0).layoutParams as ConstraintLayout.LayoutParams).dimensionRatio)

        takeStill(activity, 400, 600)
        activity.findViewById<View>(R.id.manualExtractionDone).performClick()
        val crop = result() as SmartCaptureImage
        // The crop must be strictly smaller than the 400x600 still on both sides.
        assertTrue(crop.image.width < 400 && crop.image.height < 600)
        assertTrue(crop.isDocumentPresent)
    }

    @Test
    fun aBlurredDocumentIsNotTakenButShownAsAnErrorUntilASharpOneComes() {
        val activity = launch(DocumentScannerActivity.SCANNER_TYPE_STANDARD)
        val frameState = activity.findViewById<ViewGroup>(com.wellenix.cameracontroller.R.id.frameStateContainer)
        // The blurred frame puts a view in the frame-state container, and that view must be the
        // error view. Meanwhile no result reaches the host and the activity stays open.
        assertTrue(preview(Frames.blur(Frames.document())) { frameState.childCount > 0 })
        assertTrue(frameState.getChildAt(0) is SmartCaptureErrorView)
        assertTrue(results.isEmpty())
        assertFalse(activity.isFinishing)

        // The same activity then accepts a sharp frame.
        assertTrue(preview(Frames.document()) { results.isNotEmpty() })
        assertTrue((results.poll() as SmartCaptureImage).hasNoQualityIssues)
    }

    @Test
    fun manualCaptureToggleStopsSmartCaptureUntilItIsTurnedOffAgain() {
        val activity = launch(DocumentScannerActivity.SCANNER_TYPE_STANDARD) {
            putExtra(DocumentScannerActivity.EXTRA_MANUAL_CAPTURE_TOGGLE_ENABLED, true)
        }
        val toggle = activity.findViewById<CompoundButton>(com.wellenix.cameracontroller.R.id.manualCaptureSwitch)
        toggle.isChecked = true
        // 40 frames, at least 2 seconds, with manual capture on must bring no result.
        assertFalse(preview(Frames.document(), attempts = 40) { results.isNotEmpty() })

        toggle.isChecked = false
        // Smart capture is armed again once the ID animation has played anew.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertTrue(preview(Frames.document()) { results.isNotEmpty() })
        assertTrue((results.poll() as SmartCaptureImage).hasNoQualityIssues)
    }

    @Test
    fun backFromTheCropReturnsToTheCameraForAnotherStill() {
        val activity = launch(DocumentScannerActivity.SCANNER_TYPE_ADDRESS_OF_PROOF)
        takeStill(activity, 400, 600)
        activity.onBackPressed()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertTrue(results.isEmpty())
        assertFalse(activity.isFinishing)
        // The done button is gone, so the activity is back at the camera rather than the crop.
        assertEquals(null, activity.findViewById<View>(R.id.manualExtractionDone))

        takeStill(activity, 300, 500)
        activity.findViewById<View>(R.id.manualExtractionDone).performClick()
        // A height below 500 ties the crop to the second, 300x500 still, while a crop of the first
        // still need only be under 600.
        assertTrue((result() as SmartCaptureImage).image.height < 500)
    }

    @Test
    fun userExitReachesTheHostAsScannerError6() {
        val activity = launch(DocumentScannerActivity.SCANNER_TYPE_STANDARD)
        activity.onBackPressed()
        // Going back from the camera screen ends the journey with code 6 and the exit message from
        // resources.
        assertEquals(ScannerError(6, activity.getString(R.string.MJCS_error_exit_journey)), result())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun missingCameraPermissionReachesTheHostAsScannerError21() {
        launch(DocumentScannerActivity.SCANNER_TYPE_STANDARD, permitted = false)
        // With the camera permission denied, the host hears ScannerError code 21.
        assertEquals(21, (result() as ScannerError).code)
    }
}
