/*
 * Runs the chip-reading activity under Robolectric and drives its screens. Each test builds an
 * NFCOnlyFlow whose session is opened on that test's VerificationServerStandIn, starts the
 * activity named by ReadIDUI.createIntent, and advances the main looper until a screen, dialog or
 * finish appears. Reads are either left to the activity or fed through standInRead, which points
 * StandInIsoDep at a chosen chip and hands its tag straight to a reader session. Helpers gather
 * the shown texts of a view tree, a dialog or a paged list, so assertions can match string
 * resources.
 */
package com.pelmelin.nfc

import android.app.Activity
import android.app.Dialog
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.ViewSwitcher
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.pelmelin.core.ReadIDUI
import com.pelmelin.core.configuration.DocumentType
import com.pelmelin.core.configuration.EDLNFCAccessKey
import com.pelmelin.core.configuration.ICAONFCAccessKey
import com.pelmelin.core.configuration.NFCAccessKey
import com.pelmelin.core.events.NFCAnimationStarted
import com.pelmelin.core.events.NFCStarted
import com.pelmelin.core.events.ReadIDEvent
import com.pelmelin.core.events.ReadIDTracker
import com.pelmelin.core.results.FailureReason
import com.pelmelin.nfc.flows.NFCOnlyFlow
import com.pelmelin.nfc.fragments.NfcReadFragment
import com.pelmelin.nfc.fragments.NfcResultFragment
import com.pelmelin.nfc.model.NfcState
import com.pelmelin.nfc.results.NFCResult
import com.pelmelin.nfc.usecases.MRTDReadRequestFactory
import com.pelmelin.nfc.usecases.ReadNfcDocumentUseCase
import com.pelmelin.nfc.viewmodels.NFCViewModel
import com.pelmelin.nfc.viewmodels.NfcResultCollector
import com.pelmelin.nfc.viewmodels.getVerificationResult
import java.time.Duration
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import net.sf.scuba.smartcards.CardService
import nl.galtatia.mrtd.ReaderStatus
import nl.galtatia.mrtd.model.ICAODocumentContentBuilder
import nl.galtatia.mrtd.model.ReadIDSession
import nl.galtatia.mrtd.model.VerificationStatus
import nl.galtatia.mrtd.model.VerificationStatus.ReasonCode
import nl.galtatia.mrtd.model.VerificationStatus.Verdict
import nl.galtatia.mrtd.util.Cancellable
import nl.galtatia.nfcjmrtd.MRTDAnalyticsLogger
import nl.galtatia.iddoc.connector.standin.VerificationServerStandIn
import nl.galtatia.nfcjmrtd.MRTDManager
import nl.galtatia.nfcjmrtd.ServerSession
import nl.galtatia.nfcjmrtd.StandInIsoDep
import nl.galtatia.nfcjmrtd.TestDocuments
import nl.galtatia.nfcjmrtd.utils.ElapsedClock
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

/**
 * The NFC screens as the reading activity joins them: a chip-only flow started through
 * ReadIDUI.createIntent, with a session of the verification server stand-in.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StandInIsoDep::class])
@ConscryptMode(ConscryptMode.Mode.OFF)
class NfcReadingScreensTest {

    private val context = RuntimeEnvironment.getApplication()
    /**
     * JUnit makes a new instance for each test, so each test gets its own server, and stopServer
     * closes it.
     */
    private val server = VerificationServerStandIn("access-key-1")

    /**
     * Runs after failed tests too, so no server outlives its test.
     */
    @After
    fun stopServer() = server.stop()

    @Before
    fun nfcPresent() {
        // This only declares NFC hardware to the package manager; whether the adapter is switched
        // on is set per start call.
        shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        // Both shadows keep the latest dialog across tests; resetting them stops latestDialog and
        // getLatestAlertDialog from returning a dialog from an earlier test.
        ShadowAlertDialog.reset()
        ShadowDialog.reset()
    }

    private fun passportKey() = ICAONFCAccessKey(TestDocuments.DOCUMENT_NUMBER, TestDocuments.DATE_OF_BIRTH,
        TestDocuments.DATE_OF_EXPIRY, DocumentType.PASSPORT)

    /**
     * Each flow opens a new server session, skips image reading, and plays the instructions once
     * on every run, so the tests can wait for the switcher to move on to the read screen.
     */
    private fun flow(key: NFCAccessKey) = NFCOnlyFlow(key, null).apply {
        // readAndShowResult reads this session back from flow.readIDSession and later checks that
        // the returned result holds this very object.
        readIDSession = ServerSession.start(server)
        shouldReadImages = false
        shouldOnlyShowInstructionsOnFirstUse = false
        instructionsPlayCount = 1
    }

    @Suppress("UNCHECKED_CAST")
    private fun start(flow: NFCOnlyFlow, nfcEnabled: Boolean = true): FragmentActivity {
        // nfcSwitchedOffShowsItsDialog passes false here to get the activity's NFC-off path.
        shadowOf(NfcAdapter.getDefaultAdapter(context)).setEnabled(nfcEnabled)
        val intent = ReadIDUI.createIntent(context, flow)
        // The activity class comes from the intent's component rather than being named in the
        // test, so the test starts whatever activity createIntent targets; the cast is what the
        // suppression covers.
        val activityClass = Class.forName(intent.component!!.className) as Class<FragmentActivity>
        // setup() takes the activity through create, start, postCreate, resume and visible before
        // returning it.
        val activity = Robolectric.buildActivity(activityClass, intent).setup().get()
        idle()
        return activity
    }

    /**
     * idleFor moves the paused main looper's clock forward by millis and runs every task that
     * falls due; with 0 it runs only tasks already due.
     */
    private fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /**
     * Each round adds 50 ms of looper time and 5 ms of real sleep, so work on other threads can
     * post back. After 60 s of wall-clock time, check throws IllegalStateException naming the
     * awaited thing. A condition met after 300 ms of looper time returns after six rounds.
     */
    private fun idleUntil(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 60_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "Timed out waiting for $what" }
            idle(50)
            Thread.sleep(5)
        }
    }

    /**
     * The last visible fragment is taken as the current screen; this is null while no fragment is
     * visible.
     */
    private fun FragmentActivity.screen(): Fragment? = supportFragmentManager.fragments.lastOrNull { it.isVisible }

    /**
     * This walks the tree depth-first and skips any view whose isShown is false, so a hidden
     * parent hides its whole subtree. Buttons are TextViews, so their labels are included.
     */
    private fun shownTexts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { shownTexts(view.getChildAt(it)) }
        view is TextView -> listOf(view.text.toString())
        else -> emptyList()
    }

    /**
     * This collects every RecyclerView in pre-order, nested ones included, whether shown or not;
     * pageTexts filters them afterwards.
     */
    private fun recyclers(view: View): List<RecyclerView> = when (view) {
        is ViewGroup -> listOfNotNull(view as? RecyclerView) + (0 until view.childCount).flatMap { recyclers(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** The texts shown on a page, its lists scrolled through item by item. */
    private fun pageTexts(page: View): Set<String> {
        val texts = shownTexts(page).toMutableSet()
        // ViewPager2 keeps its pages in an internal RecyclerView, and scrolling that list would
        // turn pages instead of items, so lists whose parent is a ViewPager2 are left out.
        recyclers(page).filter { it.isShown && it.parent !is ViewPager2 }.forEach { list ->
            for (position in 0 until list.adapter!!.itemCount) {
                // Each position is scrolled into view and given 50 ms to lay out. The set keeps a
                // text seen at several positions only once.
                list.scrollToPosition(position)
                idle(50)
                texts += shownTexts(page)
            }
        }
        return texts
    }

    /**
     * A dialog that has been dismissed counts as no dialog.
     */
    private fun latestDialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    /**
     * The decor view holds the dialog's whole tree, so its title, message and button labels are
     * all included.
     */
    private fun dialogTexts(dialog: Dialog) = shownTexts(dialog.window!!.decorView)

    /** A read that the engine runs behind its licence check, from a stand-in chip's tag. */
    private fun standInRead(chip: CardService, session: ReadIDSession) = ReadNfcDocumentUseCase { activity, request, callback ->
        StandInIsoDep.chip = chip
        // Writes ElapsedClock.now() into MRTDManager's private static lastStartTime; the field is
        // static, so set takes a null receiver.
        MRTDManager::class.java.getDeclaredField("lastStartTime").apply { isAccessible = true }.set(null, ElapsedClock.now())
        // Builds the private nested ReaderSession through its one declared constructor. It
        // receives the request, the callback, the session, a new MRTDAnalyticsLogger and an empty
        // Runnable, and is used as an NfcAdapter.ReaderCallback.
        val readerSession = Class.forName("nl.galtatia.nfcjmrtd.MRTDManager\$ReaderSession").declaredConstructors.single()
            .apply { isAccessible = true }
            .newInstance(request, callback, session, MRTDAnalyticsLogger(activity, session), Runnable {}) as NfcAdapter.ReaderCallback
        // The tag goes straight to onTagDiscovered, as a tag found by the adapter would.
        readerSession.onTagDiscovered(StandInIsoDep.tag())
        // The returned Cancellable does nothing when cancelled.
        Cancellable { }
    }

    /**
     * Gives the NFCViewModel held in this fragment's ViewModelStore; the tests read attemptCount
     * from it and feed states through it.
     */
    private fun NfcReadFragment.viewModel() = ViewModelProvider(this)[NFCViewModel::class.java]

    @Test
    fun chipOnlyFlowShowsInstructionsThenTheReadScreenAndTheReadEndsInTheLicenceDialog() {
        val events = mutableListOf<String>()
        val flow = flow(passportKey()).apply {
            readIDTracker = object : ReadIDTracker {
                override fun trackEvent(readIDEvent: ReadIDEvent) {
                    events += readIDEvent.name
                }
            }
        }
        val activity = start(flow)
        val fragment = activity.screen() as NfcReadFragment
        val switcher = fragment.requireView().findViewById<ViewSwitcher>(R.id.switcher)!!

        // Child 1 of the switcher is the screen that follows the instructions.
        idleUntil("the read screen") { switcher.displayedChild == 1 }
        assertTrue(shownTexts(switcher).contains(activity.getString(R.string.readid_nfc_read_title)))
        // indexOf gives -1 for a missing name. If NFCStarted is missing, the range is empty; if
        // NFCAnimationStarted is missing, -1 lies outside it. Either way the assertion fails, as
        // it does when the animation event comes second.
        assertTrue(events.toString(), events.indexOf(NFCAnimationStarted.NAME) in 0 until events.indexOf(NFCStarted.NAME))

        idleUntil("the licence dialog") { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        assertEquals("ReadID", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        // The test expects the read that ended in the dialog to be the only attempt counted.
        assertEquals(1, fragment.viewModel().attemptCount)
    }

    /**
     * Runs one whole read: the request from MRTDReadRequestFactory goes through standInRead into
     * an NfcResultCollector, then the data tab and security tab are checked, and the primary
     * button must end the activity with RESULT_OK and the same session.
     */
    private fun readAndShowResult(key: NFCAccessKey, chip: CardService, surname: String, documentNumber: String) {
        val flow = flow(key).apply {
            // The pages show the session as read from the chip, not as the server keeps it.
            preventSessionCommit = true
            // Showing the security result is what gives the result screen its second tab, checked
            // below.
            nfcResultScreenConfiguration.setShouldShowSecurityResult(true)
        }
        val session = flow.readIDSession!!
        val activity = start(flow)
        val fragment = activity.screen() as NfcReadFragment
        val viewModel = fragment.viewModel()
        // createReadRequest suspends, so runBlocking waits for the request before the read starts.
        val request = runBlocking { MRTDReadRequestFactory(activity).createReadRequest(session, flow, key, null) }

        // The read runs in the activity's lifecycleScope, so it stops if the activity is
        // destroyed; its progress is pumped by idleUntil below.
        activity.lifecycleScope.launch {
            standInRead(chip, session).readFlow(activity, request).collect(NfcResultCollector(viewModel, flow, session))
        }
        idleUntil("the result pages") { activity.screen() is NfcResultFragment }
        // The extra 500 ms lets the result pages lay out before their texts are read.
        idle(500)

        val page = activity.screen()!!.requireView()
        val dataTexts = pageTexts(page)
        assertTrue(dataTexts.toString(), dataTexts.contains(activity.getString(R.string.readid_verification_result)))
        assertTrue(dataTexts.toString(), dataTexts.containsAll(listOf(surname, documentNumber)))
        val tabs = page.findViewById<com.google.android.material.tabs.TabLayout>(R.id.tabLayout)
        assertEquals(2, tabs.tabCount)
        // Tab index 1 is the security page; selecting it changes the visible screen, so the view
        // is looked up again.
        tabs.getTabAt(1)!!.select()
        idle(500)
        val securityTexts = pageTexts(activity.screen()!!.requireView())
        assertTrue(securityTexts.toString(), securityTexts.contains(activity.getString(R.string.readid_verification_verdict_not_present)))

        activity.screen()!!.requireView().findViewById<View>(R.id.btnPrimary).performClick()
        idleUntil("the activity to finish") { activity.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        val result = ReadIDUI.getResult(NFCResult::class.java, shadowOf(activity).resultIntent)
        assertNotNull(result)
        // assertSame requires the identical session object, not an equal one.
        assertSame(session, result!!.readIDSession)
    }

    @Test
    fun readsFromTheStandInChipsShowTheResultPagesAndReturnTheResult() {
        readAndShowResult(passportKey(), TestDocuments.passportChip(), "JANSEN", TestDocuments.DOCUMENT_NUMBER)
        // Both reads run in one test, so the server and the reset dialog shadows from @Before are
        // shared by two activities.
        readAndShowResult(EDLNFCAccessKey(TestDocuments.SAI), TestDocuments.licenceChip(), "DE VRIES", "5123456789")
    }

    @Test
    fun anExpiredDocumentWhoseChecksPassedIsShownAsExpired() {
        val status = VerificationStatus()
            .withCS(Verdict.PRESENT_SUCCEEDED, ReasonCode.UNKNOWN, null)
            .withDS(Verdict.PRESENT_SUCCEEDED, ReasonCode.UNKNOWN)
            .withHT(Verdict.PRESENT_SUCCEEDED, ReasonCode.UNKNOWN, null)
            .withAA(Verdict.NOT_PRESENT, ReasonCode.NOT_SUPPORTED, null)
            .withEACCA(Verdict.PRESENT_NOT_CHECKED, ReasonCode.PRESENCE_DETECTED, null)
        val session = ReadIDSession().apply {
            documentContent = ICAODocumentContentBuilder().withInterpretedDateOfExpiry("01.01.2020").build()
        }
        // All checks run pass or are absent, and the interpreted expiry lies in the past, so the
        // expected pair is (false, expired text) rather than a failed check.
        assertEquals(false to R.string.readid_verification_expired, getVerificationResult(status, session))
    }

    @Test
    fun failedReadsOfferRetryThenSkipAndSkippingReportsTheFailure() {
        val flow = flow(passportKey())
        val activity = start(flow)
        val fragment = activity.screen() as NfcReadFragment
        val viewModel = fragment.viewModel()
        val switcher = fragment.requireView().findViewById<ViewSwitcher>(R.id.switcher)!!
        // The instructions play once and give way to the read screen, where the failures show.
        idleUntil("the read screen") { switcher.displayedChild == 1 }
        val readScreen = fragment.requireView().findViewById<View>(R.id.nfc_fragment)
        val skip = readScreen.findViewById<View>(R.id.tvSkipReading)
        val error = readScreen.findViewById<View>(R.id.tvError)
        // One failed state object is reused for both attempts.
        val failed = NfcState.Failed(false, ReaderStatus.ReasonCode.UNKNOWN)

        // After the first failure only the error shows. After the second, the skip link shows too.
        // Between them, 5 s of looper time passes before the next attempt is awaited.
        for (attempt in 1..2) {
            // The test waits for the view model to count this attempt before failing it.
            idleUntil("read attempt $attempt") { viewModel.attemptCount == attempt }
            viewModel.handleState(failed, flow, flow.readIDSession!!)
            idle()
            assertEquals(View.VISIBLE, error.visibility)
            assertEquals(attempt == 2, skip.visibility == View.VISIBLE)
            idle(5_000)
        }

        skip.performClick()
        idle()
        val confirm = latestDialog()!!
        assertTrue(dialogTexts(confirm).contains(activity.getString(R.string.readid_confirm_skip_message)))
        // android.R.id.button1 is the positive button of an AlertDialog, which confirms the skip.
        confirm.findViewById<View>(android.R.id.button1).performClick()
        idleUntil("the activity to finish") { activity.isFinishing }

        val failure = ReadIDUI.getFailure()!!
        assertEquals(FailureReason.NFC_ERROR, failure.failureReason)
        // The two failed attempts must be carried into the failure that is reported.
        assertEquals(2, failure.nfcAttempts)
    }

    @Test
    fun nfcSwitchedOffShowsItsDialog() {
        val activity = start(flow(passportKey()), nfcEnabled = false)

        val dialog = latestDialog()!!
        val texts = dialogTexts(dialog)
        assertTrue(texts.toString(), texts.contains(activity.getString(R.string.readid_nfc_not_enabled_message)))
        // With NFC switched off, the test expects no read attempt to have started.
        assertEquals(0, (activity.screen() as NfcReadFragment).viewModel().attemptCount)
    }
}
