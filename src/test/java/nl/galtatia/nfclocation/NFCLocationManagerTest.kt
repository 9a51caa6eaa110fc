/*
 * Tests NFCLocationManager against a local verification server. With a client-server session, each
 * lookup is answered through a callback and awaited in turn with ServerSession.await. The answers
 * are compared at the end, including the defaults returned for an unknown device and an unknown
 * licence version. With a plain ReadIDSession the constructor throws because no local database is
 * present.
 */
package nl.galtatia.nfclocation

import nl.galtatia.iddoc.connector.standin.VerificationServerStandIn
import nl.galtatia.mrtd.model.NFCChipSupport
import nl.galtatia.mrtd.model.ReadIDSession
import nl.galtatia.nfcjmrtd.ServerSession
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.ConscryptMode

/**
 * Conscrypt is off for this class, so Robolectric leaves the JVM's own security providers to
 * handle the HTTPS calls.
 */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class NFCLocationManagerTest {

    private val context = RuntimeEnvironment.getApplication()
    /**
     * Its access key equals the one ServerSession.start puts in the connector configuration.
     */
    private val server = VerificationServerStandIn("access-key-1")

    /**
     * Stops the server after each test, so the next test starts its own.
     */
    @After
    fun stopServer() = server.stop()

    @Test
    fun aServerSessionGivesTheServersDeviceAndDocumentLocations() {
        val manager = NFCLocationManager(context, ServerSession.start(server))

        val device = ServerSession.await<Any?> { done ->
            manager.getDeviceNFCLocation("Google", "Pixel 7", object : NFCLocationManager.ResultCallback<DeviceNFCLocation> {
                override fun onResult(result: DeviceNFCLocation) = done(result)
            })
        }
        // A make and model the server does not know must yield DEFAULT_DEVICE_CHIP_LOCATION rather
        // than an error.
        val unknownDevice = ServerSession.await<Any?> { done ->
            manager.getDeviceNFCLocation("Acme", "X1", object : NFCLocationManager.ResultCallback<DeviceNFCLocation> {
                override fun onResult(result: DeviceNFCLocation) = done(result)
            })
        }
        val passport = ServerSession.await<Any?> { done ->
            manager.getDocNFCLocation("P", "NLD", "850312", "310101", object : NFCLocationManager.ResultCallback<DocNFCLocation> {
                override fun onResult(result: DocNFCLocation) = done(result)
            })
        }
        val licence = ServerSession.await<Any?> { done ->
            manager.getDocNFCChipSupport("DL", "NLD", "1", object : NFCLocationManager.ResultCallback<NFCChipSupport> {
                override fun onResult(result: NFCChipSupport) = done(result)
            })
        }
        // Version 4 is unknown to the server, so the expected answer is DEFAULT_CHIP_SUPPORT.
        val unknownLicenceVersion = ServerSession.await<Any?> { done ->
            manager.getDocNFCChipSupport("DL", "NLD", "4", object : NFCLocationManager.ResultCallback<NFCChipSupport> {
                override fun onResult(result: NFCChipSupport) = done(result)
            })
        }

        assertEquals(DeviceNFCLocation.BACK_ABOVE_MIDDLE, device)
        assertEquals(NFCLocationManager.DEFAULT_DEVICE_CHIP_LOCATION, unknownDevice)
        assertEquals(DocNFCLocation.PASSPORT_INNER_BACK_MIDDLE, passport)
        assertEquals(NFCChipSupport.SUPPORTED, licence)
        assertEquals(NFCLocationManager.DEFAULT_CHIP_SUPPORT, unknownLicenceVersion)
    }

    @Test
    fun withoutAServerSessionTheAbsentLocalDatabaseIsReported() {
        val e = assertThrows(IllegalArgumentException::class.java) { NFCLocationManager(context, ReadIDSession()) }

        assertTrue(e.message!!.startsWith("No database available for device info."))
    }
}
