/*
 * Robolectric tests of MRTDReadRequestBuilder and of the access-control choice for a retry. The
 * first test builds a request from MRZ data through a server session and checks what the callback
 * receives. The second checks that build fails early without MRZ data and stores no key. The third
 * records a failed PACE attempt in SessionStateStore and checks the configuration built for the
 * next attempt.
 */
package nl.galtatia.nfcjmrtd

import nl.galtatia.iddoc.connector.standin.VerificationServerStandIn
import nl.galtatia.mrtd.ReaderStatus
import nl.galtatia.mrtd.model.AccessControlStatus
import nl.galtatia.mrtd.model.AccessControlType
import nl.galtatia.mrtd.model.DocumentType
import nl.galtatia.mrtd.model.ReadIDSession
import nl.galtatia.nfcjmrtd.MRTDReadRequestBuilder.ExtendedLengthAPDUPreference
import nl.galtatia.nfcjmrtd.utils.SessionStateStore
import org.jmrtd.AccessKeySpec
import org.jmrtd.BACKey
import org.jmrtd.PACEKeySpec
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.ConscryptMode

@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class MRTDReadRequestBuilderTest {

    /**
     * Created with an access key for each test instance and stopped after each test.
     */
    private val server = VerificationServerStandIn("access-key-1")

    @After
    fun stopServer() = server.stop()

    @Test
    fun buildsARequestFromMrzDataAfterTheMetadataLookUp() {
        // Session against the server, which the builder's metadata look-up uses.
        val session = ServerSession.start(server)
        val key = BACKey(TestDocuments.DOCUMENT_NUMBER, TestDocuments.DATE_OF_BIRTH, TestDocuments.DATE_OF_EXPIRY)

        // await returns the request that the result callback hands to done.
        val request = ServerSession.await<MRTDReadRequest> { done ->
            MRTDReadRequestBuilder(RuntimeEnvironment.getApplication())
                .withICAOMRZData("P", "NLD", TestDocuments.DATE_OF_BIRTH, TestDocuments.DATE_OF_EXPIRY)
                .withExtendedLengthAPDUPreference(ExtendedLengthAPDUPreference.AUTO)
                .build(session, key, object : MRTDReadRequestBuilder.ResultCallback {
                    override fun onResult(mrtdReadRequest: MRTDReadRequest) = done(mrtdReadRequest)
                })
        }

        // The request carries the very session and key objects passed in.
        assertSame(session, request.readIDSession)
        assertSame(key, request.accessKeySpec)
        assertEquals(DocumentType.ICAO_MRTD, request.documentType)
        // The server's document version for NLD passports supports the extended-length fallback.
        assertTrue(request.isExtendedLengthAPDUEnabled)
    }

    @Test
    fun withoutMrzDataBuildFailsBeforeTheKeyIsStored() {
        val session = ReadIDSession()
        val builder = MRTDReadRequestBuilder(RuntimeEnvironment.getApplication())

        // Without withICAOMRZData, build throws IllegalStateException, and the session has no
        // access key afterwards.
        assertThrows(IllegalStateException::class.java) {
            builder.build(session, BACKey(TestDocuments.DOCUMENT_NUMBER, TestDocuments.DATE_OF_BIRTH, TestDocuments.DATE_OF_EXPIRY),
                object : MRTDReadRequestBuilder.ResultCallback {
                    override fun onResult(mrtdReadRequest: MRTDReadRequest) = fail()
                })
        }
        assertNull(SessionStateStore.getAccessKey(session))
    }

    @Test
    fun aRetryAfterAFailedAccessTriesTheOtherMethodUnlessTheKeyWorksOnlyWithPace() {
        val session = ReadIDSession()
        // A PACE attempt that failed but let reading continue is recorded for the session.
        val failedPace = AccessControlStatus().apply {
            setPACE(AccessControlStatus.Verdict.PRESENT_FAILED, AccessControlStatus.ReasonCode.UNEXPECTED_EXCEPTION_FAILURE, null, null, null)
        }
        SessionStateStore.recordAccess(session, AccessControlType.PACE, failedPace, ReaderStatus.FAILED_CAN_CONTINUE)
        // Builds the retry configuration under AUTO for the given key and reads whether PACE is
        // enabled.
        fun paceEnabled(key: AccessKeySpec) = MRTDConfigurationBuilder().withReadIDSession(session).withAccessKeySpec(key)
            .withDocumentType(DocumentType.ICAO_MRTD).withAccessControlOption(MRTDReadRequestBuilder.AccessControlOption.AUTO)
            .build().paceEnabled

        // An MRZ key first goes to BAC under AUTO, so the retry tries PACE.
        assertEquals(true, paceEnabled(BACKey(TestDocuments.DOCUMENT_NUMBER, TestDocuments.DATE_OF_BIRTH, TestDocuments.DATE_OF_EXPIRY)))
        // A CAN works only with PACE, so the retry keeps it.
        assertEquals(true, paceEnabled(PACEKeySpec.createCANKey("123456")))
    }
}
