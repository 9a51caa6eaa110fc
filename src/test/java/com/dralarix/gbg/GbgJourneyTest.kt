/*
 * Tests the journey's start as the Cordova host joins it: the bridge's gbgInit reaches Gbg through
 * the PluginManager, the journey screen runs against the HTTPS journey server, and the plugin's
 * result is read from the host's web view. startHost sets the camera permission and the
 * multiple-journeys preference before building the host, then waits for the plugin's listeners.
 * gbgInit sends the five arguments and idles the looper, and startJourney builds the journey
 * activity from the intent the host started. The tests cover success, poor frames, a user's
 * cancel, a refused upload, a missing camera permission, a definition picked from a list and a
 * selfie step.
 */
package com.dralarix.gbg

import android.Manifest
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.preference.PreferenceManager
import org.robolectric.RuntimeEnvironment
import com.dralarix.gbg.host.GbgHostActivity
import com.renvovo.idscan.bento.enterprice.response.data.JourneyDefinition
import com.renvovo.idscan.bento.enterprice.server.JourneyServer
import com.wellenix.cameracontroller.CameraFragment
import com.wellenix.cameracontroller.Frames
import com.wellenix.mjcs.MultiJourneyDefinitionListener
import com.wellenix.mjcs.R
import com.wellenix.mjcs.customerJourney.CustomerJourneyActivity
import com.wellenix.mjcs.customerJourney.CustomerJourneyConfig
import java.time.Duration
import org.apache.cordova.PluginResult
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog

/**
 * The start as the host joins it: Cordova's activity loads config.xml, the JavaScript bridge's call
 * gbgInit reaches Gbg through the PluginManager, the journey screen runs against the journey server
 * stand-in (HTTPS, trusted as a device would trust it) with frames and stills from the camera's
 * stand-in, and the plugin's result is read where the host hands it to the page.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [JourneyCameraShadow::class, TurningBitmapShadow::class])
@GraphicsMode(GraphicsMode.Mode.LEGACY)
class GbgJourneyTest {

    private lateinit var device: JourneyTestDevice
    private val server: JourneyServer get() = device.server
    private lateinit var host: GbgHostActivity
    private lateinit var gbg: Gbg
    /**
     * Every activity built in a test is recorded here so tearDown can destroy them in reverse
     * order, journey screens before the host.
     */
    private val screens = mutableListOf<ActivityController<*>>()

    @Before
    fun setUp() {
        // Only the device is built here; each test calls startHost itself because the permission
        // and the preference differ between tests.
        device = JourneyTestDevice()
    }

    @After
    fun tearDown() {
        // The host's plugin and the journey screens leave the event service, as they do when the app closes.
        screens.asReversed().forEach { it.pause().stop().destroy() }
        device.close()
    }

    @Test
    fun frontAndBackSidesAreCapturedUploadedAndTheCallbackGetsTheJourneysResult() {
        startHost()
        val journey = startJourney(gbgInit("DOCUMENT"))
        // Offering document frames repeatedly carries the journey through both sides until the
        // callback's result appears.
        val result = runUntil("the callback's result", step = { offerFrame(Frames.document()) }) { results().poll() }

        val journeyId = journey.journeyId
        val steps = server.journeys.getValue(journeyId).steps
        // Prints the recorded steps and the callback to the test output as a diagnostic, on top of
        // the assertions that follow.
        println("Journey $journeyId steps: " + steps.joinToString { "${it.action}=${it.result}" })
        println("Callback ${PluginResult.StatusMessages[result.status]}: ${result.message}")
        assertEquals(listOf("FRONTSIDE", "BACKSIDE"), steps.map { it.action })
        // Compared as an exact set, so an extra or missing upload fails the test.
        assertEquals(setOf("FRONTSIDE:WhiteImage", "BACKSIDE:WhiteImage"), server.journeys.getValue(journeyId).images.keys)
        // "reference-7" is the fourth argument gbgInit sends.
        assertEquals("reference-7", server.journeys.getValue(journeyId).additionalData["customReference"])
        assertEquals(PluginResult.Status.OK.ordinal, result.status)
        val answer = JSONObject(result.message)
        assertEquals(journeyId, answer.getString("journeyId"))
        assertEquals("Passed", answer.getString("response"))
        assertTrue(journey.activity.isFinishing)
    }

    @Test
    fun poorFrameShowsTheQualityErrorAndARefusedStillAsksForTheSideAgain() {
        startHost()
        val journey = startJourney(gbgInit("DOCUMENT"))
        val activity = journey.activity
        // Keeps offering a blurred document frame until the error title shows the blur message.
        runUntil("the blur error", step = { offerFrame(Frames.blur(Frames.document())) }) {
            activity.findViewById<TextView?>(R.id.smartCaptureErrorTitleTextView)
                ?.takeIf { it.text == activity.getString(R.string.MJCS_quality_error_blur_title) }
        }

        // The user turns manual capture on and takes the picture by hand: a blank page, which the server refuses.
        JourneyCameraShadow.still = jpeg(640, 480) { _, _ -> 0x808080 }
        runUntil("the manual-capture switch") {
            activity.findViewById<View?>(com.wellenix.cameracontroller.R.id.manualCaptureSwitch)?.takeIf { it.isShown }
        }.performClick()
        activity.findViewById<View>(com.wellenix.cameracontroller.R.id.captureButton).performClick()
        // Manual capture passes through the crop editor, and Done there uploads the still.
        runUntil("the crop editor") { activity.findViewById<View?>(R.id.manualExtractionDone) }.performClick()
        val retry = runUntil("the second scan screen") { activity.findViewById<View?>(R.id.tripleScanRetryButton) }
        // The server counts the refused upload and records no step for it.
        assertEquals(1, server.journeys.getValue(journey.journeyId).refusedAttempts)
        // The second scan screen lists the earlier blur problem among its reasons.
        assertTrue(activity.findViewById<TextView>(R.id.tripleScanReasons).text.contains(activity.getString(R.string.MJCS_quality_error_blur_description)))

        retry.performClick()
        // Retry brings back the camera for the same side, which runUntil waits for before offering
        // frames again.
        runUntil("the camera for the same side") {
            activity.supportFragmentManager.findFragmentById(R.id.root) as? CameraFragment
        }
        runUntil("the front side taken again", step = { offerFrame(Frames.document()) }) {
            // Returns the first recorded step once the good frame is uploaded, which must be the
            // front side and not a later side.
            server.journeys.getValue(journey.journeyId).steps.firstOrNull()
        }.let { assertEquals("FRONTSIDE", it.action) }
    }

    @Test
    fun usersCancelReachesTheCallbackAsAnErrorWithItsCode() {
        startHost()
        val journey = startJourney(gbgInit("DOCUMENT"))
        // The cancel button is on the camera screen, so waiting for it also waits for the camera
        // to open.
        runUntil("the camera") { journey.activity.findViewById<View?>(com.wellenix.cameracontroller.R.id.cancelButton) }.performClick()

        val result = runUntil("the callback's result") { results().poll() }
        assertEquals(PluginResult.Status.ERROR.ordinal, result.status)
        val answer = JSONObject(result.message)
        assertEquals(journey.journeyId, answer.getString("journeyId"))
        // The error code is compared as the string the plugin puts in its JSON answer.
        assertEquals("6", answer.getString("errorCode"))
        assertEquals(journey.activity.getString(R.string.MJCS_error_exit_journey), answer.getString("error"))
        assertTrue(journey.activity.isFinishing)
    }

    @Test
    fun refusedUploadOffersARetryAndGivingUpReachesTheCallbackAsAFailureWithTheServersCode() {
        startHost()
        // This token was never issued by the server, so the upload is refused and no journey is
        // created.
        val journey = startJourney(gbgInit("DOCUMENT", token = "not-a-session"))
        // Waits for a showing dialog whose negative button is visible, which is the retry dialog's
        // give-up choice.
        val giveUp = runUntil("the retry dialog", step = { offerFrame(Frames.document()) }) {
            ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.findViewById<View?>(R.id.popup_negative_button)?.takeIf { it.isShown }
        }
        giveUp.performClick()

        val result = runUntil("the callback's result") { results().poll() }
        assertEquals(PluginResult.Status.ERROR.ordinal, result.status)
        val answer = JSONObject(result.message)
        assertEquals(journey.journeyId, answer.getString("journeyId"))
        // The code in the callback is the one the server returned for the refused upload.
        assertEquals("401", answer.getString("errorCode"))
        assertTrue(server.journeys.isEmpty())
    }

    @Test
    fun withoutCameraPermissionGbgInitAsksForItAndStartsTheJourneyOnceItIsGranted() {
        // With the permission denied, gbgInit has to ask for it before it starts anything.
        startHost(cameraGranted = false)
        val callbackId = gbgInit("DOCUMENT")

        val request = shadowOf(host).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())
        // Drains every started activity so the check covers all of them, not only the first.
        val started = generateSequence { shadowOf(host).nextStartedActivity }.toList()
        assertTrue(started.none { it.component?.className == CustomerJourneyActivity::class.java.name })
        assertNull(results().poll())
        assertTrue(server.journeys.isEmpty())

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        // Granting in the shadow app first matters because the host may check the permission again
        // when the result arrives.
        host.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        // The journey intent is expected to be the next activity started once the grant reaches
        // the host.
        startJourney(callbackId)
    }

    @Test
    fun withTheMultipleJourneysPreferenceTheListenerPicksTheGivenDefinition() {
        // The preference makes the plugin set up a multi-journey definition listener, which
        // startHost also waits for.
        startHost(multipleJourneys = true)
        val offered = mutableListOf<List<JourneyDefinition>>()
        // Keeps the plugin's own listener so that the wrapper below can delegate to it and still
        // record each list it is offered.
        val listener = gbg.service.multiJourneyDefinitionListener!!
        gbg.service.setMultiJourneyDefinitionListener(object : MultiJourneyDefinitionListener {
            // Delegates first, so the plugin still picks the definition, and records the list
            // afterwards.
            override fun onList(list: List<JourneyDefinition>) = listener.onList(list).also { offered += list }
        })

        val journey = startJourney(gbgInit("PASSPORT_NFC"))
        val result = runUntil("the callback's result", step = { offerFrame(Frames.document()) }) { results().poll() }

        // single() fails unless exactly one list was offered, and that list must hold six
        // definitions.
        assertEquals(6, offered.single().size)
        assertEquals("PASSPORT_NFC", server.journeys.getValue(journey.journeyId).definition.id)
        // Without the chip reader in the app the chip step is skipped on the server, and the journey ends.
        assertEquals(listOf("FRONTSIDE" to "Passed", "NFC" to "Skipped"), server.journeys.getValue(journey.journeyId).steps.map { it.action to it.result })
        assertEquals(PluginResult.Status.OK.ordinal, result.status)
        // The journey's answer differs here from the Passed of a full document journey because the
        // chip step was skipped.
        assertEquals("Refer", JSONObject(result.message).getString("response"))
    }

    @Test
    fun selfieStepCapturesAndUploadsTheSelfie() {
        startHost()
        val selfieJourney = startJourney(gbgInit("DOCUMENT_SELFIE"))
        // A portrait gradient still is what the selfie capture returns.
        JourneyCameraShadow.still = jpeg(480, 640) { x, y -> (x * 255 / 480) shl 16 or (y * 255 / 640) }
        runUntil("the selfie camera", step = { offerFrame(Frames.document()) }) {
            // The capture button is clicked only once camera id 1, the front camera, is the one
            // open, so the document steps are finished first.
            selfieJourney.activity.findViewById<View?>(com.wellenix.cameracontroller.R.id.captureButton)?.takeIf { isFrontCameraOpen() }
        }.performClick()
        assertEquals(PluginResult.Status.OK.ordinal, runUntil("the selfie journey's result") { results().poll() }.status)
        assertEquals(listOf("FRONTSIDE", "BACKSIDE", "SELFIE"), server.journeys.getValue(selfieJourney.journeyId).steps.map { it.action })
        assertTrue("SELFIE:SelfiePhoto" in server.journeys.getValue(selfieJourney.journeyId).images)

    }

    private class Journey(val activity: CustomerJourneyActivity, val journeyId: String)

    /**
     * Permission and preference are both set before the host is built, so the plugin sees them as
     * it starts.
     */
    private fun startHost(cameraGranted: Boolean = true, multipleJourneys: Boolean = false) {
        val app = RuntimeEnvironment.getApplication()
        if (cameraGranted) shadowOf(app).grantPermissions(Manifest.permission.CAMERA) else shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
        /**
         * commit writes synchronously, so the value is in place before the host reads it.
         */
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("customer_journey_definition", multipleJourneys).commit()
        host = Robolectric.buildActivity(GbgHostActivity::class.java).setup().also { screens += it }.get()
        gbg = host.pluginManager.getPlugin("Gbg") as Gbg
        /**
         * Waits until the event listener is present and the multi-journey listener is present
         * exactly when multipleJourneys is true.
         */
        runUntil("the plugin's listeners") {
            runCatching { gbg.service }.getOrNull()?.takeIf {
                it.customerJourneyEventListener != null && (it.multiJourneyDefinitionListener != null) == multipleJourneys
            }
        }
    }

    /** The bridge's call, with the plugin's five arguments. */
    private fun gbgInit(definition: String, token: String = server.issueToken()): String {
        val callbackId = "Gbg1"
        val args = JSONArray(listOf(definition, "profile", token, "reference-7", server.baseUrl))
        host.pluginManager.exec("Gbg", "gbgInit", callbackId, args.toString())
        shadowOf(Looper.getMainLooper()).idle()
        return callbackId
    }

    private fun startJourney(@Suppress("UNUSED_PARAMETER") callbackId: String): Journey {
        // Reads the next started activity, which is expected to be the journey screen that gbgInit
        // or the permission grant started.
        val intent = shadowOf(host).nextStartedActivity
        val config = intent.getParcelableExtra<CustomerJourneyConfig>(CustomerJourneyActivity.EXTRA_CONFIG)!!
        val screen = Robolectric.buildActivity(CustomerJourneyActivity::class.java, intent).setup().also { screens += it }
        return Journey(screen.get(), config.journeyId)
    }

    private fun results() = host.webView.results

    /**
     * Camera id 1 is the front camera that JourneyTestDevice registers.
     */
    private fun isFrontCameraOpen(): Boolean = JourneyCameraShadow.lastOpenedId == 1

    /**
     * Allows 30 seconds per wait before the shared runUntil throws its timeout error.
     */
    private fun <T : Any> runUntil(what: String, step: () -> Unit = {}, done: () -> T?): T =
        runUntil(what, 30_000, step, done)
}
