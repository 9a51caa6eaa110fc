/*
 * Exercises the reading UI's public API the way a caller uses it. The tests build an intent for a
 * flow and check which orientation activity it names and what ReadIDData then holds. They also
 * cover the refusals of a VIZ flow, an access-control flow and a device without NFC, start the
 * activity, cancel it with back, and clear the data. ChipOnlyFlow and CanEntryFlow are minimal
 * flows built on the core's flow bases, and chipOnlyFlow() gives each test a fresh ICAO key.
 * Before each test the device reports NFC, and after each test the current flow and the stored
 * data are cleared so that no static state carries over.
 */
@file:Suppress("INAPPLICABLE_JVM_NAME")

package com.pelmelin.core

import android.content.Context
import android.content.pm.PackageManager
import com.pelmelin.core.activities.AllOrientationsReadIDActivity
import com.pelmelin.core.activities.InheritOrientationsReadIDActivity
import com.pelmelin.core.activities.LandscapeOnlyReadIDActivity
import com.pelmelin.core.activities.PortraitOnlyReadIDActivity
import com.pelmelin.core.activities.ReadIDActivity
import com.pelmelin.core.configuration.AccessControlOption
import com.pelmelin.core.configuration.DataGroup
import com.pelmelin.core.configuration.DocumentInfo
import com.pelmelin.core.configuration.DocumentType
import com.pelmelin.core.configuration.ExtendedLengthAPDUPreference
import com.pelmelin.core.configuration.ICAONFCAccessKey
import com.pelmelin.core.configuration.ManualInputMode
import com.pelmelin.core.configuration.NFCAccessKey
import com.pelmelin.core.configuration.NFCResultScreenConfiguration
import com.pelmelin.core.configuration.ScreenOrientation
import com.pelmelin.core.exceptions.NFCNotSupportedException
import com.pelmelin.core.flows.base.DocumentTypeFlow
import com.pelmelin.core.flows.base.DocumentTypeFlowInterface
import com.pelmelin.core.flows.base.Flow
import com.pelmelin.core.flows.base.NFCFlowInterface
import com.pelmelin.core.flows.base.NFCWithAccessControlFlowInterface
import com.pelmelin.core.flows.base.NFCOnlyFlowInterface
import com.pelmelin.core.flows.base.VIZFlow
import com.pelmelin.core.results.BaseResult
import com.pelmelin.core.results.Failure
import com.pelmelin.core.results.FailureReason
import com.pelmelin.core.results.Screen
import com.pelmelin.core.utils.ReflectionUtils
import java.io.InputStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The reading UI's public API as a caller uses it: create the intent for a flow, run the activity,
 * read the failure and clear the data.
 */
@RunWith(RobolectricTestRunner::class)
class ReadIDUITest {

    /** A chip-only flow built from the core's own flow base; the nfc module's NFCOnlyFlow is internal. */
    private class ChipOnlyFlow(
        override var nfcAccessKey: NFCAccessKey,
        override var documentInfo: DocumentInfo?
    ) : Flow(), NFCOnlyFlowInterface {
        @get:JvmName("allowSkipReadingAfterAttempts")
        override var allowSkipReadingAfterAttempts = 2
        override var accessControlOption = AccessControlOption.AUTO
        override var allowResumeNFCReading = false
        /**
         * Allows every data group the enum defines.
         */
        override var allowedDataGroupsToRead: List<DataGroup>? = DataGroup.values().toList()
        override var extendedLengthAPDUPreference = ExtendedLengthAPDUPreference.DISABLED
        @get:JvmName("getNFCResultScreenConfiguration")
        override val nfcResultScreenConfiguration = NFCResultScreenConfiguration()
        override val trustedCertStores: Collection<Any> = emptyList()
        @get:JvmName("shouldReadImages")
        override var shouldReadImages = false
        @get:JvmName("shouldShowInstructionCarousel")
        override var shouldShowInstructionCarousel = false
        @get:JvmName("shouldShowNFCResult")
        override var shouldShowNFCResult = false
        /**
         * The CSCA master-list methods do nothing, so this flow carries no certificates.
         */
        override fun addCSCAMasterList(versionInfo: String, masterListInputStream: InputStream, certificateInputStream: InputStream) {}
        override fun addCSCAMasterList(masterListInputStream: InputStream, certificateInputStream: InputStream) {}
        override fun setCSCAMasterList(versionInfo: String, masterListInputStream: InputStream, certificateInputStream: InputStream) {}
        override fun setCSCAMasterList(masterListInputStream: InputStream, certificateInputStream: InputStream) {}
    }

    /** An access-control flow (VIZ plus chip) asking for CAN entry, its chip settings taken from [nfc]. */
    private class CanEntryFlow(nfc: NFCFlowInterface) : VIZFlow(), NFCWithAccessControlFlowInterface,
        DocumentTypeFlowInterface by DocumentTypeFlow(), NFCFlowInterface by nfc {
        /**
         * Like the other JvmName uses, this keeps the getter under the interface's own name.
         */
        @get:JvmName("shouldCommitSessionWithoutNFC")
        override var shouldCommitSessionWithoutNFC = false
        /**
         * CAN-only entry, which the refusal test pairs with a BAC-only chip setting.
         */
        override var manualInputMode = ManualInputMode.CAN_ONLY
    }

    private val context: Context = RuntimeEnvironment.getApplication()

    /**
     * Each call builds a new flow with the same passport key, so tests can compare flows by
     * identity.
     */
    private fun chipOnlyFlow() = ChipOnlyFlow(
        ICAONFCAccessKey("NL1234567", "900101", "300101", DocumentType.PASSPORT), null
    )

    @Before
    fun deviceWithNfc() {
        // Every test starts on a device with NFC, because createIntent refuses a chip flow without
        // it; the no-NFC test turns it off itself.
        shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
    }

    @After
    fun clear() {
        // ReadIDData is shared static state, so both the flow and the stored data are reset to
        // keep tests independent.
        ReadIDData.flow = null
        ReadIDUI.clearAllData()
    }

    @Test
    fun nfcOnlyFlowGivesTheActivityOfEachOrientationAndBecomesTheCurrentFlow() {
        val expected = mapOf(
            ScreenOrientation.ALLOW_ALL to AllOrientationsReadIDActivity::class.java,
            ScreenOrientation.PORTRAIT_ONLY to PortraitOnlyReadIDActivity::class.java,
            ScreenOrientation.LANDSCAPE_ONLY to LandscapeOnlyReadIDActivity::class.java,
            ScreenOrientation.INHERIT to InheritOrientationsReadIDActivity::class.java
        )
        // Each orientation gets a new flow, so the assertSame checks prove that each call replaced
        // the current flow.
        for ((orientation, activity) in expected) {
            val flow = chipOnlyFlow().apply { screenOrientation = orientation }
            val intent = ReadIDUI.createIntent(context, flow)
            assertEquals(activity.name, intent.component!!.className)
            assertSame(flow, ReadIDData.flow)
            // The flow's key becomes the current access key along with the flow.
            assertSame(flow.nfcAccessKey, ReadIDData.nfcAccessKey)
        }
    }

    @Test
    fun vizFlowIsRefusedNamingTheMissingModuleAndKeepsThePreviousData() {
        val previous = chipOnlyFlow()
        ReadIDData.flow = previous
        // Stored so the test can show that a refused call leaves the earlier failure in place.
        val failure = Failure(FailureReason.NFC_ERROR, Screen.NFC_READ, false, 10L, 1)
        ReadIDData.failure = failure

        val error = runCatching { ReadIDUI.createIntent(context, VIZFlow()) }.exceptionOrNull()

        assertTrue(error is IllegalStateException)
        // The error message names the missing VIZ module's artifact.
        assertTrue(error!!.message!!.contains("com.pelmelin:readid-ui-viz"))
        assertSame(previous, ReadIDData.flow)
        assertSame(failure, ReadIDUI.getFailure())
    }

    @Test
    fun canEntryWithBacOnlyIsRefusedByTheVizModuleCheckThatRunsFirst() {
        // The chip settings come from a chip-only flow switched to BAC only, while CAN-only entry
        // comes from CanEntryFlow.
        val flow = CanEntryFlow(chipOnlyFlow().apply { accessControlOption = AccessControlOption.BAC_ONLY })

        val error = runCatching { ReadIDUI.createIntent(context, flow) }.exceptionOrNull()

        // An access-control flow is also a VIZ flow, and the VIZ module is checked before the CAN/BAC rule.
        assertTrue(error is IllegalStateException)
        assertTrue(error!!.message!!.contains("com.pelmelin:readid-ui-viz"))
    }

    @Test
    fun chipOnlyFlowOnADeviceWithoutNfcIsRefusedBeforeAnyDataChanges() {
        // Overrides the setup's NFC feature for this test only.
        shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, false)
        val previous = chipOnlyFlow()
        ReadIDData.flow = previous

        val error = runCatching { ReadIDUI.createIntent(context, chipOnlyFlow()) }.exceptionOrNull()

        // The refusal is the NFC-specific exception, and the current flow stays the one set before
        // the call.
        assertTrue(error is NFCNotSupportedException)
        assertSame(previous, ReadIDData.flow)
    }

    @Test
    fun activityStartsAndShowsTheFlowsFirstScreen() {
        val intent = ReadIDUI.createIntent(context, chipOnlyFlow())
        // The portrait activity is built directly because chipOnlyFlow keeps the default
        // orientation; this test only checks the first screen.
        val activity = Robolectric.buildActivity(PortraitOnlyReadIDActivity::class.java, intent).setup().get()

        val shown = activity.supportFragmentManager.findFragmentById(R.id.fragmentContainer)
        // The expected fragment class is looked up by reflection, so the test does not name the
        // NFC module's fragment directly.
        assertEquals(ReflectionUtils.getFragmentClass(ReflectionUtils.NFC.NFC), shown!!.javaClass)
        assertTrue(shown.isResumed)
    }

    @Test
    fun backOnTheFirstScreenCancelsAndTheCallerGetsTheFailure() {
        val intent = ReadIDUI.createIntent(context, chipOnlyFlow())
        val activity: ReadIDActivity = Robolectric.buildActivity(PortraitOnlyReadIDActivity::class.java, intent).setup().get()

        // Back goes through the dispatcher, as a system back press would.
        activity.onBackPressedDispatcher.onBackPressed()

        assertTrue(activity.isFinishing)
        val failure = ReadIDUI.getFailure()!!
        assertEquals(FailureReason.USER_CANCELLED, failure.failureReason)
        // A cancel by back counts as a user cancel and not as a skip.
        assertFalse(failure.didUserSkip())
    }

    @Test
    fun clearAllDataDropsResultsAndFailureAndKeepsTheChipOnlyFlowsKey() {
        val flow = chipOnlyFlow()
        ReadIDData.flow = flow
        // A local subclass of BaseResult is enough to store and look up a result by class.
        class ChipResult : BaseResult(null)
        ReadIDData.setResult(ChipResult())
        ReadIDData.failure = Failure(FailureReason.USER_CANCELLED, Screen.NFC_READ, false, 0L, 0)

        ReadIDUI.clearAllData()

        // getResult for that class returns null once the data has been cleared.
        assertNull(ReadIDUI.getResult(ChipResult::class.java, null))
        assertNull(ReadIDUI.getFailure())
        // The chip-only flow's access key survives clearAllData.
        assertSame(flow.nfcAccessKey, ReadIDData.nfcAccessKey)
    }
}
