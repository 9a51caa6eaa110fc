/*
 * Robolectric tests of MRTDManager's NFC read path, where every IsoDep exchange goes through
 * StandInIsoDep to whatever CardService the test put in its static chip field. readDocument is
 * exercised only up to the licence dialog. The other tests skip that dialog by building the
 * private ReaderSession through reflection and handing it a mock tag. Recorder turns each progress
 * callback into a short event string, and readFromReaderSession runs the main looper until
 * Recorder's latch reports the end of the document. Tests then compare the full event list, the
 * final status and the delivered data group bytes.
 */
package nl.galtatia.nfcjmrtd

import android.app.Activity
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.os.Looper
import java.io.ByteArrayInputStream
import java.security.spec.KeySpec
import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import net.sf.scuba.smartcards.CardService
import nl.galtatia.euedl.lds.DG1File as LicenceDG1File
import nl.galtatia.euedl.service.BAPKey
import nl.galtatia.mrtd.ReaderStatus
import nl.galtatia.mrtd.model.AccessControlStatus
import nl.galtatia.mrtd.model.DocumentType
import nl.galtatia.mrtd.model.ReadIDSession
import nl.galtatia.mrtd.model.VerificationStatus
import nl.galtatia.nfcjmrtd.MRTDReadRequestBuilder.AccessControlOption
import nl.galtatia.nfcjmrtd.MRTDReadRequestBuilder.ExtendedLengthAPDUPreference
import nl.galtatia.nfcjmrtd.utils.ElapsedClock
import org.jmrtd.AccessKeySpec
import org.jmrtd.BACKey
import org.jmrtd.lds.icao.DG1File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StandInIsoDep::class])
class MRTDManagerTest {

    /** Records what the read reports, in order. */
    class Recorder : MRTDProgressCallback {
        /**
         * Synchronized, so callbacks on any thread can add entries while the test thread reads
         * them.
         */
        val events: MutableList<String> = Collections.synchronizedList(ArrayList())
        /**
         * A set, so a test can check that all callbacks carried the one session it started.
         */
        val sessions: MutableSet<ReadIDSession> = Collections.synchronizedSet(HashSet())
        /**
         * A plain map guarded by synchronized(dgBytes) in the private dgBytes function; a null
         * entry records a group that finished without bytes.
         */
        val dgBytes = HashMap<Int, ByteArray?>()
        /**
         * Count of one, released only by onDocumentFinished.
         */
        val finished = CountDownLatch(1)
        var accessControlStatus: AccessControlStatus? = null
        var finalStatus: ReaderStatus? = null

        /**
         * Each callback adds its session and one event string, so the events list keeps call
         * order.
         */
        private fun on(session: ReadIDSession, event: String) {
            sessions += session
            events += event
        }

        override fun onDocumentStart(readIDSession: ReadIDSession, documentType: DocumentType) = on(readIDSession, "document $documentType")
        override fun onLDSStart(readIDSession: ReadIDSession, dgLengths: Map<Int, Int>, totalLength: Int, comBytes: ByteArray?, comFile: Any?,
            sodBytes: ByteArray?, sodFile: Any?, accessControlStatus: AccessControlStatus, verificationStatus: VerificationStatus) =
            on(readIDSession, "lds ${dgLengths.keys}")
        override fun onAccessControlStart(readIDSession: ReadIDSession, keySpec: KeySpec) = on(readIDSession, "access")
        override fun onAccessControlFinished(readIDSession: ReadIDSession, accessKey: KeySpec, accessControlStatus: AccessControlStatus, readerStatus: ReaderStatus) {
            this.accessControlStatus = accessControlStatus
            on(readIDSession, "access $readerStatus")
        }
        override fun onVerificationStart(readIDSession: ReadIDSession) = on(readIDSession, "verification")
        override fun onVerificationFinished(readIDSession: ReadIDSession, readerStatus: ReaderStatus) = on(readIDSession, "verified")
        override fun onDGStart(readIDSession: ReadIDSession, dgNumber: Int) = on(readIDSession, "dg$dgNumber")
        /**
         * Progress is recorded too, yet the expected lists in the read tests hold no progress
         * entry, so those tests also require that no progress callback arrives.
         */
        override fun onDGProgress(readIDSession: ReadIDSession, dgNumber: Int, dgBytesRead: Int, totalDGBytes: Int, totalBytesRead: Int, totalBytes: Int) =
            on(readIDSession, "dg$dgNumber progress")
        override fun onDGFinished(readIDSession: ReadIDSession, dgNumber: Int, dgBytes: ByteArray?, readerStatus: ReaderStatus) {
            dgBytes(dgNumber, dgBytes)
            on(readIDSession, "dg$dgNumber $readerStatus")
        }
        private fun dgBytes(dgNumber: Int, bytes: ByteArray?) = synchronized(dgBytes) { dgBytes[dgNumber] = bytes }
        override fun onLDSFinished(readIDSession: ReadIDSession, sodBytes: ByteArray?, dataGroups: Map<Int, ByteArray?>?, readerStatus: ReaderStatus) =
            on(readIDSession, "lds $readerStatus")
        /**
         * countDown comes last, so the waiting test sees the final status and event once the latch
         * opens.
         */
        override fun onDocumentFinished(readIDSession: ReadIDSession, sodBytes: ByteArray?, dataGroups: Map<Int, ByteArray?>?, readerStatus: ReaderStatus) {
            finalStatus = readerStatus
            on(readIDSession, "finished $readerStatus")
            finished.countDown()
        }
        override fun onTagFound(readIDSession: ReadIDSession, tag: Tag) = on(readIDSession, "tag")
    }

    private val context = RuntimeEnvironment.getApplication()

    /**
     * AUTO access control and disabled extended-length APDUs are set both on the request and in
     * its configuration, with the same session, key and document type in each.
     */
    private fun request(session: ReadIDSession, key: AccessKeySpec, type: DocumentType) = MRTDReadRequest(
        session, key, AccessControlOption.AUTO, ExtendedLengthAPDUPreference.DISABLED,
        MRTDConfigurationBuilder().withReadIDSession(session).withAccessKeySpec(key).withDocumentType(type)
            .withAccessControlOption(AccessControlOption.AUTO)
            .withExtendedLengthAPDUPreference(ExtendedLengthAPDUPreference.DISABLED).build(),
        emptyList(), null, false
    )

    /**
     * Starts behind the licence check: the ReaderSession that MRTDManager would make once the check
     * passed, with the start time it would have set, receives the stand-in chip's tag.
     */
    private fun readFromReaderSession(chip: CardService, key: AccessKeySpec, type: DocumentType): Pair<ReadIDSession, Recorder> {
        // The chip is a static shared by all tests; each read replaces it before the tag is
        // discovered.
        StandInIsoDep.chip = chip
        val session = ReadIDSession()
        val recorder = Recorder()
        // The field is static, so set takes null as its receiver and the value holds for every
        // later read in the JVM.
        MRTDManager::class.java.getDeclaredField("lastStartTime").apply { isAccessible = true }.set(null, ElapsedClock.now())
        // single() needs exactly one declared constructor; its arguments are the request, the
        // callback, the session, an analytics logger and a no-op Runnable.
        val readerSession = Class.forName("nl.galtatia.nfcjmrtd.MRTDManager\$ReaderSession").declaredConstructors.single()
            .apply { isAccessible = true }
            .newInstance(request(session, key, type), recorder, session, MRTDAnalyticsLogger(context, session), Runnable {})
            as NfcAdapter.ReaderCallback
        // The tag only starts the read; results arrive through the Recorder afterwards.
        readerSession.onTagDiscovered(StandInIsoDep.tag())
        val deadline = System.currentTimeMillis() + 60_000
        // Waits 20 ms at a time and idles the main looper between waits, so work posted to it
        // runs; after 60 seconds the loop gives up and the assertions then see a missing final
        // status.
        while (!recorder.finished.await(20, TimeUnit.MILLISECONDS) && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
        }
        // One last idle runs anything posted after onDocumentFinished.
        shadowOf(Looper.getMainLooper()).idle()
        return session to recorder
    }

    @Test
    fun readDocumentShowsTheLicenceDialogAndNeverEnablesReaderMode() {
        shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val recorder = Recorder()
        val session = ReadIDSession()
        val key = BACKey(TestDocuments.DOCUMENT_NUMBER, TestDocuments.DATE_OF_BIRTH, TestDocuments.DATE_OF_EXPIRY)

        MRTDManager.readDocument(activity, request(session, key, DocumentType.ICAO_MRTD), recorder)
        shadowOf(Looper.getMainLooper()).idle()

        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(dialog.isShowing)
        assertEquals("ReadID", shadowOf(dialog).title)
        assertFalse(shadowOf(NfcAdapter.getDefaultAdapter(activity)).isInReaderMode)
        // No callback fires while the licence dialog is open.
        assertTrue(recorder.events.isEmpty())
    }

    @Test
    fun passportTagDeliversProgressAndTheReadSession() {
        val key = BACKey(TestDocuments.DOCUMENT_NUMBER, TestDocuments.DATE_OF_BIRTH, TestDocuments.DATE_OF_EXPIRY)
        val (session, recorder) = readFromReaderSession(TestDocuments.passportChip(), key, DocumentType.ICAO_MRTD)

        assertEquals(ReaderStatus.READING, recorder.finalStatus)
        assertEquals(setOf(session), recorder.sessions)
        // DG2 is absent because passportChip lists only DG1 and DG15 in its COM, so the LDS starts
        // with keys [1, 15]; every stage reports READING, the status the finished read also
        // carries.
        assertEquals(listOf("tag", "document ICAO_MRTD", "access", "access READING", "lds [1, 15]", "dg1", "dg1 READING",
            "dg15", "dg15 READING", "lds READING", "verification", "verified", "finished READING"), recorder.events)
        val dg1 = DG1File(ByteArrayInputStream(recorder.dgBytes[1]))
        assertEquals(TestDocuments.DOCUMENT_NUMBER, dg1.mrzInfo.documentNumber)
        // The session itself records that BAC was present and succeeded.
        assertEquals(AccessControlStatus.Verdict.PRESENT_SUCCEEDED, session.nfcSession.accessControlStatus.bac)
    }

    @Test
    fun drivingLicenceTagDeliversProgressAndTheReadSession() {
        // The BAP key is built from the same SAI that licenceChip gives the chip and stores in
        // DG12.
        val (session, recorder) = readFromReaderSession(TestDocuments.licenceChip(), BAPKey(TestDocuments.SAI), DocumentType.EU_EDL)

        assertEquals(ReaderStatus.READING, recorder.finalStatus)
        assertEquals(setOf(session), recorder.sessions)
        assertEquals(listOf("tag", "document EU_EDL", "access", "access READING", "lds [1, 12]", "dg1", "dg1 READING",
            "dg12", "dg12 READING", "lds READING", "verification", "verified", "finished READING"), recorder.events)
        val dg1 = LicenceDG1File(ByteArrayInputStream(recorder.dgBytes[1]))
        assertEquals("DE VRIES", dg1.documentInfo.lastName)
    }

    @Test
    fun wrongKeyDeliversTheAccessDeniedResult() {
        // Differs from DOCUMENT_NUMBER only in its last digit, which is enough to make BAC fail.
        val key = BACKey("XA0123450", TestDocuments.DATE_OF_BIRTH, TestDocuments.DATE_OF_EXPIRY)
        val (session, recorder) = readFromReaderSession(TestDocuments.passportChip(), key, DocumentType.ICAO_MRTD)

        assertEquals(ReaderStatus.FAILED_FATAL, recorder.finalStatus)
        assertEquals(ReaderStatus.ReasonCode.ACCESS_DENIED, recorder.finalStatus!!.reason)
        assertEquals(AccessControlStatus.Verdict.PRESENT_FAILED, recorder.accessControlStatus!!.bac)
        // Access failed before any data group was read, so no DG1 bytes were delivered.
        assertFalse(recorder.dgBytes.containsKey(1))
        assertSame(session, recorder.sessions.single())
        // Wrong credentials do not count as a failed access method: the next request for the
        // session keeps BAC rather than turning to PACE.
        assertFalse(request(session, key, DocumentType.ICAO_MRTD).isPACEEnabled)
    }
}
