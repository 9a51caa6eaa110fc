/*
 * Gives Robolectric tests a client-server session against the verification server passed in. start
 * launches that server, pins its certificate for HttpRequest, points a connector configuration at
 * its base URL and asks MRTDSessionManager for a new session. await bridges the callback style: it
 * runs the main looper until the callback fires, then returns whatever was passed, on success or
 * failure alike.
 */
package nl.galtatia.nfcjmrtd

import android.os.Looper
import nl.galtatia.iddoc.connector.AndroidHeaderCase
import nl.galtatia.iddoc.connector.MRTDConnectorConfiguration
import nl.galtatia.iddoc.connector.http.HttpRequest
import nl.galtatia.iddoc.connector.model.ClientServerReadIDSession
import nl.galtatia.iddoc.connector.model.MRTDSessionManager
import nl.galtatia.iddoc.connector.standin.VerificationServerStandIn
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Test helper: a client-server session with the verification server stand-in on this machine. */
object ServerSession {

    fun start(server: VerificationServerStandIn): ClientServerReadIDSession {
        val base = server.start()
        HttpRequest.setupPinning(server.certificatePem)
        val config = MRTDConnectorConfiguration().apply {
            accessKey = "access-key-1"
            baseURL = AndroidHeaderCase.url(base)
        }
        // Success and error callbacks both go to done, so the caller receives either result.
        return await { done -> MRTDSessionManager(config).newSession(RuntimeEnvironment.getApplication(), { done(it) }, { done(it) }) }
    }

    /** Runs the main looper until the callback that start hands out has been called. */
    fun <T> await(start: (done: (Any?) -> Unit) -> Unit): T {
        // Unit marks no answer yet, so a null answer still ends the wait.
        var result: Any? = Unit
        start { result = it }
        val until = System.currentTimeMillis() + 15_000
        // Polls every 10 ms for up to 15 seconds.
        while (result === Unit && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertTrue("no answer", result !== Unit)
        @Suppress("UNCHECKED_CAST")
        return result as T
    }
}
