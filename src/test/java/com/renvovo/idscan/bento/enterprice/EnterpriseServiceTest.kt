/*
 * Runs EnterpriseService under Robolectric against a JourneyServer started over HTTPS for each
 * test. Before each test, the server's trust store is written to a temporary PKCS12 file and the
 * javax.net.ssl trust properties point at it; their old values are kept and restored after the
 * server stops. Every call answers through listener callbacks, which complete a future, and each
 * test blocks on that future before checking the parsed response or the error code and message.
 * Services are built with the server's base URL and its pin for JourneyServer.HOST; only the
 * pinning test gives a different pin.
 */
package com.renvovo.idscan.bento.enterprice

import android.graphics.Bitmap
import com.renvovo.idscan.bento.enterprice.data.Certificate
import com.renvovo.idscan.bento.enterprice.data.liveness.PassiveLivenessError
import com.renvovo.idscan.bento.enterprice.journey.Action
import com.renvovo.idscan.bento.enterprice.journey.ImageQualityCheck.ImageQualityCheckStatus
import com.renvovo.idscan.bento.enterprice.journey.RequiredActionAttempted
import com.renvovo.idscan.bento.enterprice.listeners.EnterpriseServiceListener
import com.renvovo.idscan.bento.enterprice.listeners.OnGetJourneyListener
import com.renvovo.idscan.bento.enterprice.listeners.OnJourneyDefinitionCallback
import com.renvovo.idscan.bento.enterprice.listeners.OnServerVersionCallback
import com.renvovo.idscan.bento.enterprice.response.ResponseJourney
import com.renvovo.idscan.bento.enterprice.response.data.JourneyDefinition
import com.renvovo.idscan.bento.enterprice.response.data.ResponseVersionInfo
import com.renvovo.idscan.bento.enterprice.server.JourneyServer
import com.renvovo.idscan.bento.enterprice.utils.HighLevelResultEnum
import com.wellenix.idfb.liveness.models.ActionResult
import com.wellenix.idfb.liveness.models.ActionResultState
import java.io.File
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * EnterpriseService against the journey server stand-in over HTTPS. The device trusts the
 * stand-in's self-signed certificate (the JVM's trust store points at it) and the service pins it
 * through Builder.certificates, as a caller would.
 */
@RunWith(RobolectricTestRunner::class)
class EnterpriseServiceTest {

    private lateinit var server: JourneyServer
    private lateinit var trustStore: File
    /**
     * A null value means the property was unset, so the after hook clears it rather than setting
     * it.
     */
    private val savedProperties = mutableMapOf<String, String?>()

    @Before
    fun startServer() {
        server = JourneyServer(USER, PASSWORD).start()
        trustStore = File.createTempFile("journey-trust", ".p12")
        // writeTrustStore returns the password the store was written with, which the JVM needs to
        // open it.
        val password = server.writeTrustStore(trustStore)
        trust("javax.net.ssl.trustStore", trustStore.path)
        trust("javax.net.ssl.trustStorePassword", password)
        trust("javax.net.ssl.trustStoreType", "PKCS12")
    }

    @After
    fun stopServer() {
        server.stop()
        // Restoring the properties keeps one test's trust store from carrying over into the next.
        savedProperties.forEach { (key, value) -> if (value == null) System.clearProperty(key) else System.setProperty(key, value) }
        trustStore.delete()
    }

    @Test
    fun frontSideUploadReturnsTheNextActionOfTheJourneysDefinition() {
        // The token is issued by the server directly, so this service never logs in.
        val service = service(Credentials().setToken(server.issueToken()))

        val response = upload(service, UUID.randomUUID().toString(), "PASSPORT_NFC").get()

        assertEquals("Pass", response.currentResult)
        assertEquals(Action.NfcScan, response.nextRequiredAction)
        assertFalse(response.isFinished)
        assertEquals(ImageQualityCheckStatus.PASSED, response.imageQualityCheck.blurCheck)
    }

    @Test
    fun finishedJourneyGivesItsHighLevelResult() {
        val service = service(Credentials().setToken(server.issueToken()))
        val journeyId = UUID.randomUUID().toString()
        // The DOCUMENT journey takes two uploads: the first asks for the back side, and the second
        // finishes with no further action.
        assertEquals(Action.BackSide, upload(service, journeyId, "DOCUMENT").get().nextRequiredAction)
        val last = upload(service, journeyId, "DOCUMENT").get()
        assertTrue(last.isFinished)
        assertEquals(Action.None, last.nextRequiredAction)

        val journey = CompletableFuture<ResponseJourney?>()
        service.getJourney(journeyId, onGetJourneyListener = object : OnGetJourneyListener {
            override fun onGetJourney(response: ResponseJourney?) { journey.complete(response) }
            override fun onError(code: Int, message: String) { journey.completeExceptionally(AssertionError("$code $message")) }
        })

        // A null answer from onGetJourney would fail at the !! here.
        val result = journey.get(20, TimeUnit.SECONDS)!!
        assertEquals(journeyId, result.journeyId)
        assertEquals(HighLevelResultEnum.PASSED, result.getHighLevelResultEnum())
        // The details map is keyed by side name, one entry for each of the two uploads.
        assertEquals(mapOf("FRONTSIDE" to "Passed", "BACKSIDE" to "Passed"), result.getResultDetailsMap())
        assertEquals(2, result.processedDocuments!!.size)
    }

    @Test
    fun definitionsAndVersionComeFromTheServer() {
        val service = service(Credentials().setToken(server.issueToken()))
        val definitions = CompletableFuture<List<JourneyDefinition>>()
        service.getPossibleJourneyDefinitions(object : OnJourneyDefinitionCallback {
            override fun onSuccess(list: List<JourneyDefinition>) { definitions.complete(list) }
            override fun onError(code: Int, message: String) { definitions.completeExceptionally(AssertionError("$code $message")) }
        })
        val version = CompletableFuture<ResponseVersionInfo>()
        service.serverVersion(object : OnServerVersionCallback {
            override fun onSuccess(info: ResponseVersionInfo) { version.complete(info) }
            override fun onError(code: Int, message: String) { version.completeExceptionally(AssertionError("$code $message")) }
        })

        // The list is compared in order, so it must follow the key order of DEFINITIONS.
        assertEquals(JourneyServer.DEFINITIONS.keys.toList(), definitions.get(20, TimeUnit.SECONDS).map { it.journeyDefinitionId })
        assertEquals(JourneyServer.VERSION, version.get(20, TimeUnit.SECONDS).version)
    }

    @Test
    fun wrongTokenEndsInOnErrorWithTheHttpCode() {
        // This token was never issued by the server, so every call is refused.
        val service = service(Credentials().setToken("not-a-token"))
        // A photo-sized upload: noise keeps its JPEG at about 900 KB.
        val noise = java.util.Random(7)
        // Seed 7 gives the same image on every run, and the OR sets alpha to 0xFF so every pixel
        // is opaque.
        val photo = Bitmap.createBitmap(IntArray(1024 * 768) { noise.nextInt() or (0xFF shl 24) }, 1024, 768, Bitmap.Config.ARGB_8888)
        val upload = submit(service, RequestDocumentSend().setDocumentImage(photo).setJourneyId(UUID.randomUUID().toString()))

        assertEquals(401, journeyError(service).first)
        // submit fails the future with an AssertionError worded "code message", and get wraps it
        // in an ExecutionException. The text before the first space of the cause's message is the
        // code, e.g. 401.
        assertEquals("401", runCatching { upload.get() }.exceptionOrNull()?.cause?.message?.substringBefore(' '))
    }

    @Test
    fun unreachableServerEndsInOnErrorWithTheUnreachableCode() {
        val service = service(Credentials().setToken(server.issueToken()))
        // Stopping the server after the service is built leaves its address refusing connections,
        // which the service reports as EXCEPTION_SERVER_UNREACHABLE.
        server.stop()

        assertEquals(EnterpriseService.EXCEPTION_SERVER_UNREACHABLE, journeyError(service).first)
    }

    @Test
    fun loginGetsATokenThatLaterCallsUse() {
        // No token is set here, so the first call logs in with the user and password, and the
        // service stores the token on this same Credentials object.
        val credentials = Credentials(USER, PASSWORD)
        val service = service(credentials)
        val journeyId = UUID.randomUUID().toString()

        assertEquals(Action.BackSide, upload(service, journeyId, "DOCUMENT_SELFIE").get().nextRequiredAction)
        val token = credentials.token
        assertTrue(server.isValidToken(token))
        // The second upload goes with the cached token: the server issues no other one.
        assertEquals(Action.Selfie, upload(service, journeyId, "DOCUMENT_SELFIE").get().nextRequiredAction)
        assertEquals(token, credentials.token)
    }

    @Test
    fun wrongPasswordEndsInOnErrorWithTheLoginAnswer() {
        // The login is refused before any upload, so the listener receives the login's 400 and its
        // invalid_grant text through onError.
        val service = service(Credentials(USER, "wrong"))

        val error = CompletableFuture<Pair<Int, String>>()
        service.submitDocument(request(UUID.randomUUID().toString(), "DOCUMENT"), object : OnDocumentSubmittedListener {
            override fun onDocumentUploadedResponse(response: ResponseUpload?) { error.completeExceptionally(AssertionError("uploaded")) }
            override fun onError(code: Int, message: String) { error.complete(code to message) }
        })

        val (code, message) = error.get(20, TimeUnit.SECONDS)
        assertEquals(400, code)
        assertTrue(message, message.contains("invalid_grant"))
    }

    @Test
    fun certificateThatDoesNotMatchThePinIsRefused() {
        // The pin given here is not server.pin, so the test expects the connection to be refused
        // with EXCEPTION_ERROR and a message that mentions pinning.
        val service = EnterpriseService.Builder(RuntimeEnvironment.getApplication())
            .baseUrl(server.baseUrl)
            .credentials(Credentials().setToken(server.issueToken()))
            .certificates(listOf(Certificate(JourneyServer.HOST, "AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=")))
            .build()

        val (code, message) = journeyError(service)
        assertEquals(EnterpriseService.EXCEPTION_ERROR, code)
        assertTrue(message, message.contains("pinning"))
    }

    @Test
    fun refusedDocumentImageIsAskedForAgainAsASecondScan() {
        val service = service(Credentials().setToken(server.issueToken()))
        // The test expects the plain white image to fail the glare check, so the server asks for
        // the front side again as a second attempt and marks the journey REFER.
        val white = Bitmap.createBitmap(IntArray(640 * 400) { 0xFFFFFFFF.toInt() }, 640, 400, Bitmap.Config.ARGB_8888)
        val request = RequestDocumentSend().setDocumentImage(white)
            .setJourneyId(UUID.randomUUID().toString()).setJourneyDefinition("DOCUMENT")

        val response = submit(service, request).get()
        val next = response.nextRequiredAction

        assertEquals(Action.FrontSide, next)
        assertEquals(RequiredActionAttempted.REQUIRED_ACTION_SECOND_ATTEMPT, next.attempt)
        assertTrue(next.isRetry)
        assertEquals(HighLevelResultEnum.REFER, response.tripleScanReason)
        assertEquals(ImageQualityCheckStatus.FAILED, response.imageQualityCheck.glareCheck)
    }

    @Test
    fun multipartLivenessResultIsReadAndEndsTheJourney() {
        val service = service(Credentials().setToken(server.issueToken()))
        val journeyId = UUID.randomUUID().toString()
        // The first upload is the front side; the second should leave liveness as the next action.
        upload(service, journeyId, "DOCUMENT_LIVENESS").get()
        assertEquals(Action.Liveness, upload(service, journeyId, "DOCUMENT_LIVENESS").get().nextRequiredAction)

        val answer = Answer<ResponseUpload>()
        val details = listOf(ActionResultState(com.wellenix.idfb.liveness.models.Action.Smile, ActionResult.Failed, 2400, documentImage()))
        // The test expects the server's multipart answer to end the journey as Failed with a REFER
        // result.
        service.submitLiveness(RequestLiveness(journeyId, 0, 2, details, "checksum"), listener = object : OnDocumentSubmittedListener {
            override fun onDocumentUploadedResponse(response: ResponseUpload?) { answer.complete(response!!) }
            override fun onError(code: Int, message: String) { answer.completeExceptionally(AssertionError("$code $message")) }
        })

        val response = answer.get()
        assertEquals("Failed", response.currentResult)
        assertTrue(response.isFinished)
        assertEquals(HighLevelResultEnum.REFER, response.getHighLevelResultEnum())
    }

    @Test
    fun passiveLivenessRefusalCarriesTheServersReason() {
        val service = service(Credentials().setToken(server.issueToken()))
        val journeyId = UUID.randomUUID().toString()
        assertEquals(Action.PassiveLiveness, upload(service, journeyId, "PASSPORT_PASSIVE_LIVENESS").get().nextRequiredAction)

        val answer = Answer<ResponseUpload?>()
        // The test expects this small grey image to be refused as FACE_TOO_SMALL. The refusal
        // arrives through onSuccess with isHasError set, and passive liveness stays the next
        // action.
        val selfie = Bitmap.createBitmap(IntArray(80 * 80) { 0xFF808080.toInt() }, 80, 80, Bitmap.Config.ARGB_8888)
        service.submitPassiveLiveness(journeyId, selfie, object : EnterpriseServiceListener<ResponseUpload> {
            override fun onSuccess(response: ResponseUpload?) { answer.complete(response) }
            override fun onError(code: Int, message: String) { answer.completeExceptionally(AssertionError("$code $message")) }
        })

        val response = answer.get()!!
        assertTrue(response.isHasError)
        assertEquals(PassiveLivenessError.FACE_TOO_SMALL, response.passiveLivenessError)
        assertEquals(Action.PassiveLiveness, response.nextRequiredAction)
    }

    /**
     * Every service except the pinning test's is built here, pinned to the server's own pin.
     */
    private fun service(credentials: Credentials) = EnterpriseService.Builder(RuntimeEnvironment.getApplication())
        .baseUrl(server.baseUrl)
        .credentials(credentials)
        .certificates(listOf(Certificate(JourneyServer.HOST, server.pin)))
        .build()

    private fun request(journeyId: String, definitionId: String) = RequestDocumentSend()
        .setDocumentImage(documentImage())
        .setJourneyId(journeyId)
        .setJourneyDefinition(definitionId)

    private fun upload(service: EnterpriseService, journeyId: String, definitionId: String) =
        submit(service, request(journeyId, definitionId))

    /**
     * Errors complete the future exceptionally with an AssertionError worded "code message", so a
     * test calling get sees an ExecutionException carrying that message as its cause.
     */
    private fun submit(service: EnterpriseService, request: RequestDocumentSend): Answer<ResponseUpload> {
        val answer = Answer<ResponseUpload>()
        service.submitDocument(request, object : OnDocumentSubmittedListener {
            override fun onDocumentUploadedResponse(response: ResponseUpload?) { answer.complete(response!!) }
            override fun onError(code: Int, message: String) { answer.completeExceptionally(AssertionError("$code $message")) }
        })
        return answer
    }

    /**
     * The journey id does not matter, because this expects getJourney to fail; an answer completes
     * the future exceptionally.
     */
    private fun journeyError(service: EnterpriseService): Pair<Int, String> {
        val error = CompletableFuture<Pair<Int, String>>()
        service.getJourney("any", onGetJourneyListener = object : OnGetJourneyListener {
            override fun onGetJourney(response: ResponseJourney?) { error.completeExceptionally(AssertionError("answered")) }
            override fun onError(code: Int, message: String) { error.complete(code to message) }
        })
        return error.get(20, TimeUnit.SECONDS)
    }

    /** A document-like image: fine stripes, no glare, above the server's minimum resolution. */
    private fun documentImage(): Bitmap = Bitmap.createBitmap(
        IntArray(640 * 400) { i -> val v = 40 + ((i % 640) * 7 + (i / 640) * 13) % 160; (0xFF shl 24) or (v shl 16) or (v shl 8) or v },
        640, 400, Bitmap.Config.ARGB_8888)

    private fun trust(key: String, value: String) {
        // The previous value, or null, is saved before it is overwritten, so stopServer can put it
        // back.
        savedProperties[key] = System.getProperty(key)
        System.setProperty(key, value)
    }

    private class Answer<T> : CompletableFuture<T>() {
        /**
         * A plain get waits at most 20 s and then throws TimeoutException, so a listener that is
         * never called fails the test instead of hanging it.
         */
        override fun get(): T = get(20, TimeUnit.SECONDS)
    }

    private companion object {
        /**
         * The server is started with these, and the login tests use them to get a token.
         */
        const val USER = "scanner"
        const val PASSWORD = "secret-pass"
    }
}
