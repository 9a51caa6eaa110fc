/*
 * Runs the connector's client-server sessions under Robolectric against VerificationServerStandIn,
 * an in-process HTTPS server, and checks both what the client ends up with and what the server
 * recorded. Before each test, the server is started at its mounted path and its certificate is
 * pinned. The configuration then gets the server's access key and a base URL whose connections
 * report header names case-insensitively. Each connector call is driven through await, which hands
 * back whatever the success or error callback delivers and then idles the main looper. Tests then
 * look up the server's per-session record by session id, so a session must first be created
 * through newSession.
 */
package nl.galtatia.iddoc.connector

import android.os.Looper
import java.io.BufferedInputStream
import java.io.ByteArrayInputStream
import java.io.InputStream
import java.io.Serializable
import java.math.BigInteger
import java.security.KeyPairGenerator
import java.security.spec.ECGenParameterSpec
import nl.galtatia.docmetadata.MetadataDB
import nl.galtatia.iddoc.connector.api.orchestration.RetrieveIProovVerifyTokenCallback
import nl.galtatia.iddoc.connector.data.orchestration.ErrorResponseError
import nl.galtatia.iddoc.connector.data.orchestration.IProovResult
import nl.galtatia.iddoc.connector.data.orchestration.OrchestrationResult
import nl.galtatia.iddoc.connector.data.orchestration.RetrieveIProovVerifyTokenResponse
import nl.galtatia.iddoc.connector.http.HttpException
import nl.galtatia.iddoc.connector.http.HttpRequest
import nl.galtatia.iddoc.connector.http.response.MultipartResponse
import nl.galtatia.iddoc.connector.http.response.TextHttpResponse
import nl.galtatia.iddoc.connector.model.ClientServerNfcSession
import nl.galtatia.iddoc.connector.model.ClientServerReadIDSession
import nl.galtatia.iddoc.connector.model.MRTDSessionManager
import nl.galtatia.iddoc.connector.standin.VerificationServerStandIn
import nl.galtatia.nfcjmrtd.ServerSession
import nl.galtatia.nfcjmrtd.TestDocuments
import nl.galtatia.logging.data.LogMessage
import nl.galtatia.mrtd.ExtendedReaderStatus
import nl.galtatia.mrtd.InterpretedBytes
import nl.galtatia.mrtd.MRTDCallbackAdapter
import nl.galtatia.mrtd.MRTDReader
import nl.galtatia.mrtd.ReaderConfigBuilder
import nl.galtatia.mrtd.VerifierConfigBuilder
import nl.galtatia.mrtd.model.AccessControlStatus
import nl.galtatia.mrtd.model.DocumentType
import nl.galtatia.mrtd.model.VerificationStatus
import org.jmrtd.BACKey
import org.jmrtd.lds.ChipAuthenticationInfo
import org.jmrtd.lds.ChipAuthenticationPublicKeyInfo
import org.jmrtd.lds.LDSFile
import org.jmrtd.lds.icao.COMFile
import org.jmrtd.lds.icao.DG14File
import org.jmrtd.lds.icao.DG15File
import org.jmrtd.lds.icao.DG1File
import org.jmrtd.lds.icao.MRZInfo
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ConscryptMode
import standin.icao.IcaoChipService

/** Client-server sessions through the connector against the verification server stand-in. */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class ClientServerSessionTest {
    /**
     * The server accepts only this access key; startServer gives the configuration the same key,
     * and refusedCallEndsInHttpException overrides it to provoke a refusal.
     */
    private val server = VerificationServerStandIn("access-key-1")
    /**
     * Rebuilt in every startServer call, so a test that changes the key or other settings does not
     * affect the next test.
     */
    private lateinit var config: MRTDConnectorConfiguration

    @Before
    fun startServer() {
        // Mounted as the journey server will serve it.
        val base = server.start("/idscanenterprisesvc/odata/v1/ODataServlet/")
        // Pinning must be in place before the first request, because every connector call in these
        // tests goes over HTTPS to this server.
        HttpRequest.setupPinning(server.certificatePem)
        config = MRTDConnectorConfiguration().apply {
            accessKey = "access-key-1"
            // The JDK server sends "Content-type", so without the case-insensitive header map from
            // AndroidHeaderCase, lookups by other spellings of that header would miss.
            baseURL = AndroidHeaderCase.url(base)
        }
    }

    /**
     * Each test starts its own server in startServer and stops it here, so server state such as
     * sessions and analytics events belongs to one test only.
     */
    @After
    fun stopServer() = server.stop()

    /** Waits for a callback that the connector posts to the main looper. */
    private fun <T> await(start: (done: (Any?) -> Unit) -> Unit): T =
        ServerSession.await<T>(start).also { shadowOf(Looper.getMainLooper()).idle() }

    /**
     * Both callbacks feed done, so the result is either the new session or the error the connector
     * reports, and each test casts it to the kind it expects; an unexpected outcome fails with
     * ClassCastException.
     */
    private fun newSession(): Any? = await { done ->
        MRTDSessionManager(config).newSession(RuntimeEnvironment.getApplication(), { done(it) }, { done(it) })
    }

    @Test
    fun newSessionTakesConfigAndChallengeFromTheServer() {
        val session = newSession() as ClientServerReadIDSession

        // The server keeps every session it issued, keyed by id, so a client id the server never
        // issued gives null here.
        val issued = server.sessions[session.sessionId]
        assertNotNull(issued)
        val nfcSession = session.nfcSession as ClientServerNfcSession
        // The Active Authentication challenge the client will send to the chip must be the exact
        // bytes the server issued for this session.
        assertArrayEquals(issued!!.challenge, nfcSession.getAAChallenge())
        assertEquals(issued.sessionId, nfcSession.sessionId)
    }

    @Test
    fun sessionReadFromTheChipWithTheServersChallengeCommits() {
        val session = newSession() as ClientServerReadIDSession
        val nfcSession = session.nfcSession as ClientServerNfcSession
        // A fresh chip with its own RSA key for Active Authentication; its files are handed to the
        // session by hand in the callback below.
        val chip = TestChip()

        // The chip signs the server's challenge; what the reader hands over goes into the session.
        MRTDReader(null, null).read(chip.service(), BACKey(TestChip.NUMBER, TestChip.BIRTH, TestChip.EXPIRY),
            ReaderConfigBuilder().withAAChallenge(nfcSession.getAAChallenge()).build(), VerifierConfigBuilder().build(),
            null, object : MRTDCallbackAdapter() {
                // The reader's final result is replayed into the NFC session in this order:
                // document start, then EF.SOD and EF.COM from the chip's files, then each data
                // group's raw bytes, then both statuses.
                override fun onDocumentFinished(type: DocumentType, dataGroups: Map<Int, InterpretedBytes<Any>>,
                    accessControlStatus: AccessControlStatus, verificationStatus: VerificationStatus,
                    extendedStatus: ExtendedReaderStatus, extra: Serializable?) {
                    nfcSession.onDocumentStart(type)
                    // 0x011D holds EF.SOD and 0x011E holds EF.COM, as filled in TestChip's init.
                    nfcSession.onSODFinished(chip.files[0x011D.toShort()], chip.files[0x011E.toShort()])
                    dataGroups.forEach { (dg, bytes) -> nfcSession.onDGFinished(dg, bytes.rawBytes) }
                    nfcSession.accessControlStatus = accessControlStatus
                    nfcSession.verificationStatus = verificationStatus
                }
            }, null, null)

        // The cast requires the success path; an HttpException from the error callback would fail
        // the test here.
        val committed = await<Any?> { done -> session.commit({ done(it) }, { done(it) }) } as ClientServerReadIDSession

        val held = server.sessions[session.sessionId]!!
        // Holds only if the chip signed the server's own challenge, which reached the reader
        // through withAAChallenge.
        assertEquals(true, held.aaVerified)
        val files = held.committed!!.getJSONObject("nfcSession").getJSONArray("data")
        // Four entries, one for each file TestChip holds: EF.COM, EF.SOD, DG1 and DG15.
        assertEquals(4, files.length())
        assertEquals(TestChip.NUMBER, committed.documentContent.documentNumber)
        // JANSEN is the primary identifier in TestChip's MRZ.
        assertEquals("JANSEN", committed.documentContent.primaryIdentifier)
        val verdicts = committed.nfcSession.verificationStatus
        // These verdicts are read from the session returned by commit, not from the statuses set
        // in the reader callback.
        assertEquals(VerificationStatus.Verdict.PRESENT_SUCCEEDED, verdicts.aa)
        assertEquals(VerificationStatus.Verdict.PRESENT_SUCCEEDED, verdicts.ht)
    }

    @Test
    fun aMultipartAnswerArrivingInPiecesSplitsAtItsBoundaries() {
        // Two text/plain parts, "first" and "second", separated by the boundary "b=1", with
        // "--b=1--" closing the body.
        val body = ("--b=1\r\nContent-Type: text/plain\r\n\r\nfirst\r\n" +
            "--b=1\r\nContent-Type: text/plain\r\n\r\nsecond\r\n--b=1--\r\n").toByteArray()
        // Like a socket, the stream hands over at most three bytes a read.
        val arriving = object : InputStream() {
            // Index of the next byte of body to hand out.
            var at = 0
            // The mask returns bytes at or above 0x80 as 128..255, so they cannot be mistaken for
            // the -1 end-of-stream value.
            override fun read() = if (at < body.size) body[at++].toInt() and 0xFF else -1
            override fun read(b: ByteArray, off: Int, len: Int): Int {
                if (at == body.size) return -1
                // Never more than three bytes, so boundary lines are split across reads; for
                // example, with two bytes left and len 8192, only two are copied.
                val n = minOf(len, 3, body.size - at)
                System.arraycopy(body, at, b, off, n)
                at += n
                return n
            }
        }
        // The boundary parameter itself contains '=', so the whole value "b=1" must be taken as
        // the boundary for the expected split to come out.
        val answer = MultipartResponse(mapOf("Content-Type" to listOf("multipart/mixed; boundary=b=1")), BufferedInputStream(arriving))
        // Each part's text must exclude the CRLF that precedes the next delimiter, or the
        // comparison with "first" and "second" fails.
        assertEquals(listOf("first", "second"), answer.parts.map { (it as TextHttpResponse).text })
    }

    @Test
    fun refusedCallEndsInHttpException() {
        // The server expects "access-key-1", so this key makes it answer 401, and the error
        // callback delivers an HttpException.
        config.accessKey = "wrong-key"

        val error = newSession() as HttpException

        assertEquals(401, error.responseCode)
    }

    @Test
    fun expiredSessionEndsInTheErrorsTheCodeReports() {
        // A negative lifetime makes each challenge expire as soon as it is issued, so the session
        // is still created but later calls on it are refused.
        server.challengeLifetimeMillis = -1
        val session = newSession() as ClientServerReadIDSession
        session.nfcSession.onDocumentStart(DocumentType.ICAO_MRTD)

        val error = await<Any?> { done -> session.commit({ done(it) }, { done(it) }) } as HttpException

        assertEquals(410, error.responseCode)
        // A refused commit leaves nothing committed on the server for this session.
        assertNull(server.sessions[session.sessionId]!!.committed)

        // The face check of the same session is refused with the server's reasons.
        val result = await<Any?> { done ->
            session.retrieveIProovVerifyToken(object : RetrieveIProovVerifyTokenCallback {
                // The expected refusal arrives as a result carrying the server's errors; a
                // Throwable through the error callback would fail the cast below.
                override fun onRetrieveIProovVerifyTokenResult(iProovResult: IProovResult<RetrieveIProovVerifyTokenResponse>) = done(iProovResult)
                override fun onRetrieveIProovVerifyTokenError(throwable: Throwable) = done(throwable)
            })
        } as IProovResult<*>
        assertEquals(OrchestrationResult.State.ERROR, result.state)
        val reason: ErrorResponseError = result.orchestrationError!!.errors.single()
        assertEquals("SESSION_EXPIRED", reason.reason)
    }

    @Test
    fun analyticsEventReachesTheServer() {
        val session = newSession() as ClientServerReadIDSession
        val message = LogMessage()

        // sendAnalytics takes no callback, so the test polls the server below.
        session.sendAnalytics(message)

        // Polls every 20 ms for up to 10 s. single() then requires exactly one event, so a
        // duplicate send fails the test as well.
        val until = System.currentTimeMillis() + 10_000
        while (server.analyticsEvents.isEmpty() && System.currentTimeMillis() < until) Thread.sleep(20)
        val event = server.analyticsEvents.single()
        assertEquals(message.identifier.toString(), event.getString("identifier"))
        assertEquals("LogMessage", event.getString("name"))
        assertEquals(session.sessionId, event.getString("sessionId"))
    }

    @Test
    fun metadataAndDeviceLocationLookUpsGiveTheServersAnswers() {
        val session = newSession() as ClientServerReadIDSession

        // The server knows the Google Pixel 7 and answers 5. Acme X1 is unknown, and assertNull
        // below requires that it come back as null through the success callback rather than as an
        // error.
        val location = await<Any?> { done -> session.getDeviceNFCLocation("Google", "Pixel 7", { done(it) }, { done(it) }) }
        val unknown = await<Any?> { done -> session.getDeviceNFCLocation("Acme", "X1", { done(it) }, { done(it) }) }
        // The ICAO answer is raw bytes that MetadataDB can parse. For P/NLD it must yield exactly
        // one document info.
        val icao = await<Any?> { done ->
            session.getICAODocumentInfo("P", "NLD", "850312", "310101", { done(it) }, { done(it) })
        } as ByteArray

        assertEquals(5, location)
        assertNull(unknown)
        val infos = MetadataDB(ByteArrayInputStream(icao)).getDocumentInfos("P", "NLD")
        assertEquals(1, infos.size)
    }

    @Test
    fun blindedChipAuthenticationParametersFollowTheDg14Sent() {
        val session = newSession() as ClientServerReadIDSession
        val nfcSession = session.nfcSession as ClientServerNfcSession
        // A fresh P-256 key pair acts as the chip's Chip Authentication key.
        val chipKey = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
        // DG14 declares ECDH with AES-128 CBC/CMAC Chip Authentication, version 1, and a public
        // key, both under key id 1.
        val dg14 = DG14File(listOf(
            ChipAuthenticationInfo(ChipAuthenticationInfo.ID_CA_ECDH_AES_CBC_CMAC_128, ChipAuthenticationInfo.VERSION_1, BigInteger.ONE),
            ChipAuthenticationPublicKeyInfo(chipKey.public, BigInteger.ONE)
        )).encoded

        // Fires the request without waiting for its answer; getCAChallenge below collects the
        // result.
        nfcSession.requestCAChallenge(dg14)
        // The connector waits at most 2 s for the answer; on a busy machine give the server its time first.
        val until = System.currentTimeMillis() + 10_000
        // Polls every 20 ms for up to 10 s until the server has stored its CA wrapper for this
        // session.
        while (server.sessions[session.sessionId]!!.caWrapper == null && System.currentTimeMillis() < until) Thread.sleep(20)
        // !! fails the test if no parameters came back in time.
        val parameters = nfcSession.getCAChallenge(dg14)!!

        // Key id and OID must echo what the DG14 declared.
        assertEquals(BigInteger.ONE, parameters.getKeyId())
        assertEquals(ChipAuthenticationInfo.ID_CA_ECDH_AES_CBC_CMAC_128, parameters.getOid())
        // The ephemeral key is encoded as an X.509 SubjectPublicKeyInfo; decoding it and comparing
        // curves shows it was made on the chip key's curve.
        val pcdKey = java.security.KeyFactory.getInstance("EC")
            .generatePublic(java.security.spec.X509EncodedKeySpec(parameters.getEphemeralPublicKey())) as java.security.interfaces.ECPublicKey
        assertEquals((chipKey.public as java.security.interfaces.ECPublicKey).params.curve, pcdKey.params.curve)
    }

    /** A passport chip (the engine's stand-in chip service) with DG1, DG15, EF.COM and EF.SOD. */
    private class TestChip {
        companion object {
            /**
             * Document number, date of birth and date of expiry (YYMMDD): they feed both the MRZ
             * and the BAC key.
             */
            const val NUMBER = "XB7654321"
            const val BIRTH = "900101"
            const val EXPIRY = "320101"
        }

        /**
         * The public half goes into DG15 and the private half to the chip service, which signs
         * Active Authentication challenges with it.
         */
        private val aaKeys = KeyPairGenerator.getInstance("RSA").apply { initialize(1024) }.generateKeyPair()
        /**
         * Chip files keyed by file identifier; the callback above reads EF.SOD and EF.COM from
         * here.
         */
        val files = HashMap<Short, ByteArray>()

        init {
            val mrz = MRZInfo("P<", "NLD", "JANSEN", "PIETER", NUMBER, "NLD", BIRTH, net.sf.scuba.data.Gender.MALE, EXPIRY, "")
            val dg1 = DG1File(mrz).encoded
            val dg15 = DG15File(aaKeys.public).encoded
            // EF.COM lists only the DG1 and DG15 tags, matching the data groups the chip holds.
            val com = COMFile("1.7", "4.0.0", intArrayOf(LDSFile.EF_DG1_TAG, LDSFile.EF_DG15_TAG)).encoded
            // The security object is built over data groups 1 and 15, so both pass hash checks.
            val sod = TestDocuments.sod(1 to dg1, 15 to dg15)
            // ICAO file identifiers: 0x011E is EF.COM, 0x011D is EF.SOD, 0x0101 is DG1 and 0x010F
            // is DG15.
            files[0x011E] = com
            files[0x011D] = sod
            files[0x0101] = dg1
            files[0x010F] = dg15
        }

        /**
         * Each call gives a new chip service over the same files and AA key.
         */
        fun service() = IcaoChipService(files, NUMBER, BIRTH, EXPIRY, aaKeys.private)
    }
}
