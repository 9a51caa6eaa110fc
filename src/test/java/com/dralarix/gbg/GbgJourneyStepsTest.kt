/*
 * Drives the journey's later steps (liveness, passive liveness, address data checks and the chip
 * read) from a real gbgInit call through the Cordova host's PluginManager. Each test asserts both
 * what the journey server recorded and what reached the page's callback. setUp builds the device,
 * grants the camera and starts the host, then waits until the Gbg plugin has its event listener.
 * Each test then calls gbgInit, which issues a token and opens the journey activity. From there
 * the test feeds camera frames or sets the still through JourneyCameraShadow, pumping the main
 * looper with runUntil until the expected screen or result appears.
 */
package com.dralarix.gbg

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.dralarix.gbg.host.GbgHostActivity
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.renvovo.idscan.bento.enterprice.server.JourneyServer
import com.wellenix.cameracontroller.CameraFragment
import com.wellenix.cameracontroller.Frames
import com.wellenix.idfb.liveness.models.Action
import com.pelmelin.core.ReadIDData
import com.pelmelin.core.configuration.ICAONFCAccessKey
import com.pelmelin.nfc.flows.NFCOnlyFlow
import com.wellenix.mjcs.R
import com.wellenix.mjcs.customerJourney.CustomerJourneyActivity
import com.wellenix.mjcs.customerJourney.CustomerJourneyConfig
import com.wellenix.mjcs.liveness.Faces
import nl.galtatia.iddoc.connector.AndroidHeaderCase
import nl.galtatia.iddoc.connector.standin.VerificationServerStandIn
import java.time.Duration
import org.apache.cordova.PluginResult
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

/**
 * The journey's later steps (liveness, passive liveness, data checks, the chip) from gbgInit in the
 * Cordova host, against the journey server stand-in, with frames and stills from the camera's stand-in.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [JourneyCameraShadow::class, TurningBitmapShadow::class])
@GraphicsMode(GraphicsMode.Mode.LEGACY)
@ConscryptMode(ConscryptMode.Mode.OFF)
class GbgJourneyStepsTest {

    /**
     * Built fresh for each test in setUp, so every test gets its own server, trust-store
     * properties and back and front cameras, all undone by close in tearDown.
     */
    private lateinit var device: JourneyTestDevice
    private val server: JourneyServer get() = device.server
    /**
     * Kept as the controller, not only the activity, so tearDown can drive the host through pause,
     * stop and destroy.
     */
    private lateinit var hostScreen: ActivityController<GbgHostActivity>
    private lateinit var host: GbgHostActivity
    /**
     * Set by gbgInit and read again by the chip test, which hands "journeyId:token" to the
     * verification handler and expects the same string as the flow's access key.
     */
    private lateinit var token: String

    @Before
    fun setUp() {
        device = JourneyTestDevice()
        // Granted before the host starts, so gbgInit goes straight to the journey screen instead
        // of asking for the permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        hostScreen = Robolectric.buildActivity(GbgHostActivity::class.java).setup()
        host = hostScreen.get()
        // Reading service can throw before the plugin has set it up; runCatching turns that into
        // null so the loop keeps pumping the looper until a listener is present.
        runUntil("the plugin's listeners") {
            runCatching { (host.pluginManager.getPlugin("Gbg") as Gbg).service }.getOrNull()?.customerJourneyEventListener
        }
    }

    @After
    fun tearDown() {
        // Closing the host also ends its page's load timer, whose error dialog would reach a later test.
        hostScreen.pause().stop().destroy()
        // Closed after the host is destroyed: it clears the camera infos, stops the server and
        // puts back or clears the three trust-store properties.
        device.close()
    }

    @Test
    fun livenessJourneyPostsTheLivenessResultAndFinishes() {
        // The definition name picks the journey's steps on the server; here it runs front side,
        // back side and liveness.
        val (activity, journeyId) = gbgInit("DOCUMENT_LIVENESS")
        // Action.values() lists every instruction the liveness screen can give, and each one gets
        // the face frame that performs it.
        val faces = Action.values().associateWith { Faces.face(it) }
        // Keeps offering this frame while no instruction text is on screen, which carries the two
        // document sides through.
        val document = Frames.document()
        // The user does what the liveness screen asks; before it, the camera sees the document.
        val result = runUntil("the callback's result", step = {
            val asked = activity.findViewById<TextView?>(com.wellenix.mjcs.R.id.livenessInstructionText)?.text
            offerFrame(if (asked == null) document else faces.getValue(Action.values().firstOrNull { activity.getString(it.localizedName) == asked } ?: Action.TiltStraight))
        }) { results().poll() }

        // getValue throws if the journey id never reached the server, so this line also checks
        // that gbgInit's journey was created there.
        val journey = server.journeys.getValue(journeyId)
        assertEquals(listOf("FRONTSIDE", "BACKSIDE", "LIVENESS"), journey.steps.map { it.action })
        assertEquals("Passed", journey.steps.last().result)
        assertEquals("1", journey.data["LivenessFinalResult"])
        assertEquals("0", journey.data["LivenessFailureReason"])
        assertEquals(PluginResult.Status.OK.ordinal, result.status)
        assertEquals("Passed", JSONObject(result.message).getString("response"))
    }

    @Test
    fun passiveLivenessRefusalShowsItsMessageAndTheRetryPostsANewSelfie() {
        // This definition runs a front side followed by a passive-liveness selfie.
        val (activity, journeyId) = gbgInit("PASSPORT_PASSIVE_LIVENESS")
        // Offers document frames until the capture button is present and the last camera opened is
        // id 1, which JourneyTestDevice registers as the front camera, then clicks it.
        fun takeSelfie() = runUntil("the selfie camera", step = { offerFrame(Frames.document()) }) {
            activity.findViewById<View?>(com.wellenix.cameracontroller.R.id.captureButton)?.takeIf { JourneyCameraShadow.lastOpenedId == 1 }
        }.performClick()
        // A 120 by 160 still is the one the camera returns for the first selfie, and the screen is
        // expected to refuse it with the face-too-small message.
        JourneyCameraShadow.still = jpeg(120, 160)
        takeSelfie()
        runUntil("the refusal") {
            activity.findViewById<TextView?>(R.id.textViewLivenessUploadSubTitle)?.text?.toString()
                ?.takeIf { it == activity.getString(R.string.MJCS_passive_liveness_upload_error_face_too_small_message) }
        }
        // After the refusal only the front side is recorded, so no passive-liveness step was
        // posted for the small still.
        assertEquals(listOf("FRONTSIDE"), server.journeys.getValue(journeyId).steps.map { it.action })

        // Set before the retry's capture, since the camera shadow returns whatever still holds at
        // the moment the picture is taken.
        JourneyCameraShadow.still = jpeg(480, 640)
        activity.findViewById<View>(R.id.livenessUploadButton).performClick()
        takeSelfie()
        val result = runUntil("the callback's result") { results().poll() }
        assertEquals(listOf("FRONTSIDE" to "Passed", "PASSIVE_LIVENESS" to "Passed"), server.journeys.getValue(journeyId).steps.map { it.action to it.result })
        assertEquals(PluginResult.Status.OK.ordinal, result.status)
    }

    @Test
    fun dataChecksStepPostsTheAddressAndFinishes() {
        // This definition runs the front side and then an address document, and the address fields
        // are entered last.
        val (activity, journeyId) = gbgInit("ADDRESS")
        // The landscape still is the picture taken when the address document's capture button is
        // clicked.
        JourneyCameraShadow.still = jpeg(640, 480)
        // Reads whichever camera fragment currently fills R.id.root, so it returns the document
        // camera first and the address one later.
        fun camera() = activity.supportFragmentManager.findFragmentById(R.id.root) as? CameraFragment
        // Kept so the next wait can tell the two cameras apart by identity, as both sit in the
        // same container.
        val documentCamera = runUntil("the document camera") { camera() }
        // The address document has its own camera, which replaces the document's once the server's answer is in.
        runUntil("the address document camera", step = { offerFrame(Frames.document()) }) {
            camera()?.takeIf { it !== documentCamera }?.view?.findViewById<View?>(com.wellenix.cameracontroller.R.id.captureButton)?.takeIf { it.isShown }
        }.performClick()
        // rootView is taken from the submit button of the latest showing dialog so the address
        // fields below can be found in the same form.
        val form = runUntil("the data checks form") { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.findViewById<View?>(R.id.dataChecksSubmit)?.rootView }
        // These four values are expected to come back unchanged under HouseNumber, Street,
        // PostCode and Town in the journey's data.
        mapOf(R.id.dataChecksHouse to "12", R.id.dataChecksStreet to "High Street", R.id.dataChecksPostCode to "AB1 2CD", R.id.dataChecksTown to "Market Town")
            .forEach { (id, text) -> form.findViewById<EditText>(id).setText(text) }
        form.findViewById<View>(R.id.dataChecksSubmit).performClick()

        val result = runUntil("the callback's result") { results().poll() }
        val journey = server.journeys.getValue(journeyId)
        assertEquals(listOf("FRONTSIDE", "ADDRESSDOCUMENT", "DATACHECKS"), journey.steps.map { it.action })
        // Image keys on the server combine the step's action and the image name with a colon.
        assertTrue("ADDRESSDOCUMENT:WhiteImage" in journey.images)
        // filterKeys keeps only the four address keys, so other data the journey records does not
        // break the comparison.
        assertEquals(mapOf("HouseNumber" to "12", "Street" to "High Street", "PostCode" to "AB1 2CD", "Town" to "Market Town"),
            journey.data.filterKeys { it in setOf("HouseNumber", "Street", "PostCode", "Town") })
        assertEquals("Passed", journey.steps.last().result)
        assertEquals(PluginResult.Status.OK.ordinal, result.status)
    }

    @Test
    fun nfcStepReachesTheReadingUiWhoseReadEndsInTheLicenceDialogThenPostsNfcSkipAndGoesOn() {
        val app = RuntimeEnvironment.getApplication()
        // The device must report NFC as present and switched on, or the journey's chip step would
        // not open the reading UI.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true)
        val (activity, journeyId) = gbgInit("PASSPORT_NFC")
        // Mounted only after gbgInit, because its key needs the journey id that gbgInit returns.
        server.mountVerificationServer(VerificationServerStandIn("$journeyId:$token").handler)
        AndroidHeaderCase.forAllHttps()
        val passport = passportFrame()
        // Drains every activity the journey started for a result and keeps the first one with a
        // non-negative request code, which is the reading UI.
        val reading = runUntil("the reading UI", step = { offerFrame(passport) }) {
            generateSequence { shadowOf(activity).nextStartedActivityForResult }.firstOrNull { it.requestCode >= 0 }
        }
        // The chip's keys come from the document the server read: its machine-readable zone.
        val flow = ReadIDData.flow as NFCOnlyFlow
        // The flow's base URL is the server's base URL with the OData servlet path appended.
        assertEquals(server.baseUrl + "idscanenterprisesvc/odata/v1/ODataServlet/", flow.baseURL)
        assertEquals("$journeyId:$token", flow.accessKey)
        // These are the document number, date of birth and date of expiry that passportFrame's QR
        // code carries in the MRZ's second line.
        assertEquals(listOf("L898902C3", "740812", "120415"), (flow.nfcAccessKey as ICAONFCAccessKey).let { listOf(it.documentNumber, it.dateOfBirth, it.dateOfExpiry) })

        // Animations are off on this device, so the chip's instructions wait for the user's tap.
        Settings.Global.putFloat(app.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
        // The reading activity's class is known only by the name in the intent's component, so it
        // is loaded by name and cast unchecked.
        @Suppress("UNCHECKED_CAST")
        val readActivity = Robolectric.buildActivity(Class.forName(reading.intent.component!!.className) as Class<Activity>, reading.intent).setup().get()
        // Clicking the primary button moves past the instructions and starts the read.
        runUntil("the instructions") { readActivity.findViewById<View?>(com.pelmelin.core.R.id.btnPrimary)?.takeIf { it.isShown } }.performClick()
        // The engine's licence check ends the read in its dialog; the user closes it and leaves the reading UI.
        runUntil("the licence dialog") { ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing } }
            .getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Back leads from the reading screen to the instructions, and from them out of the reading UI.
        runUntil("the reading UI's end", step = { readActivity.onBackPressed() }) { readActivity.takeIf { it.isFinishing } }
        // Hands the reading activity's result code and result intent back to the journey activity,
        // matched to the original request by its intent, as if the reading UI had returned.
        shadowOf(activity).receiveResult(reading.intent, shadowOf(readActivity).resultCode, shadowOf(readActivity).resultIntent)

        val result = runUntil("the callback's result") { results().poll() }
        val journey = server.journeys.getValue(journeyId)
        assertEquals(listOf("FRONTSIDE" to "Passed", "NFC" to "Skipped"), journey.steps.map { it.action to it.result })
        // Cancelling out of the reading UI turns into a skipped NFC step whose reason the journey
        // data records.
        assertEquals("User cancelled error", journey.data["NfcSkipReason"])
        assertEquals(PluginResult.Status.OK.ordinal, result.status)
    }

    /** The camera's frame of a passport's data page whose machine-readable zone (ICAO's specimen) is also in a QR code. */
    private fun passportFrame(): ByteArray {
        // Frames.document() gives a new frame each time, so writing the QR code into it leaves
        // other tests' frames untouched.
        val frame = Frames.document()
        val mrz = "P<UTOERIKSSON<<ANNA<MARIA<<<<<<<<<<<<<<<<<<<\nL898902C36UTO7408122F1204159ZE184226B<<<<<10"
        // Width and height of zero ask for the smallest matrix that fits the text, quiet zone
        // included.
        val code = QRCodeWriter().encode(mrz, BarcodeFormat.QR_CODE, 0, 0)
        // Each QR module becomes a 4 by 4 block of pixels so that the frame's reader can resolve
        // it.
        val scale = 4
        for (y in 0 until code.height * scale) for (x in 0 until code.width * scale) {
            // Row-major luminance write at an offset: module (0,0) fills rows 110 to 113 and
            // columns 140 to 143, dark modules getting 50 and light ones 200.
            frame[(110 + y) * Frames.WIDTH + 140 + x] = (if (code.get(x / scale, y / scale)) 50 else 200).toByte()
        }
        return frame
    }

    /** The bridge's call gbgInit with the plugin's five arguments; the journey screen it starts. */
    private fun gbgInit(definition: String): Pair<CustomerJourneyActivity, String> {
        // Stored in the field so the chip test can build its "journeyId:token" key from it.
        token = server.issueToken()
        // The argument order is definition, profile, token, custom reference and server base URL;
        // the reference later appears on the server as customReference.
        val args = JSONArray(listOf(definition, "profile", token, "reference-7", server.baseUrl))
        host.pluginManager.exec("Gbg", "gbgInit", "Gbg1", args.toString())
        // Idling the main looper lets the plugin's queued work run, so the journey activity's
        // start is recorded before it is read.
        shadowOf(Looper.getMainLooper()).idle()
        val intent = shadowOf(host).nextStartedActivity
        // The config extra carries the journey id that the server uses to key this journey.
        val config = intent.getParcelableExtra<CustomerJourneyConfig>(CustomerJourneyActivity.EXTRA_CONFIG)!!
        // Returns the journey activity once it has been created, started and resumed, paired with
        // that id.
        return Robolectric.buildActivity(CustomerJourneyActivity::class.java, intent).setup().get() to config.journeyId
    }

    /**
     * The host's web view collects what the plugin sends to the page, and poll returns null until
     * a result arrives.
     */
    private fun results() = host.webView.results

    /**
     * Allows 60 seconds per wait, because these journeys pass through several camera and server
     * round trips.
     */
    private fun <T : Any> runUntil(what: String, step: () -> Unit = {}, done: () -> T?): T =
        runUntil(what, 60_000, step, done)

    /** A photo with some detail (a soft gradient crossed by darker lines). */
    private fun jpeg(width: Int, height: Int): ByteArray =
        jpeg(width, height) { x, y -> if (y % 12 < 4 && x % 7 < 4) 0x202020 else (x * 200 / width) shl 16 or (y * 200 / height) }
}
