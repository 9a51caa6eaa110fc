/*
 * Builds a connector configuration from a Flow and asks an MRTD session manager to open a new
 * session. The outcome is reported asynchronously through the given completion and error handlers.
 * The manager is created by the constructor's factory, which defaults to the plain constructor, so
 * another manager can be supplied.
 */
package com.pelmelin.core.repositories

import android.content.Context
import com.pelmelin.core.R
import com.pelmelin.core.flows.base.Flow
import java.net.MalformedURLException
import java.net.URL
import java.security.cert.CertificateException
import nl.galtatia.iddoc.connector.MRTDConnectorConfiguration
import nl.galtatia.iddoc.connector.api.CompletionHandler
import nl.galtatia.iddoc.connector.http.HttpRequest
import nl.galtatia.iddoc.connector.model.MRTDSessionManager
import nl.galtatia.mrtd.util.ErrorHandler

internal class ReadIDSessionRepository(
    private val mrtdSessionManagerFactory: (MRTDConnectorConfiguration) -> MRTDSessionManager = { mrtdConfiguration ->
        MRTDSessionManager(mrtdConfiguration)
    }
) {

    fun getNewReadIDSession(context: Context, flow: Flow, completionHandler: CompletionHandler, errorHandler: ErrorHandler) {
        if (flow.shouldUsePinning) {
            try {
                // A certificate problem while loading the bundled pins goes to the error handler
                // and ends the call, so no session is requested.
                HttpRequest.setupPinning(context, R.raw.readid_certificates)
            } catch (e: CertificateException) {
                errorHandler.onError(e)
                return
            }
        }
        val configuration = MRTDConnectorConfiguration().apply {
            try {
                baseURL = URL(flow.baseURL)
            } catch (e: MalformedURLException) {
                // Unlike the pinning failure, a malformed base URL is thrown to the caller instead
                // of reaching errorHandler.
                throw IllegalArgumentException("Malformed URL configuring MRTD session manager")
            }

            // The access key and OAuth token are set only when the flow provides them, so the
            // configuration's own values stay otherwise.
            flow.accessKey?.let { accessKey = it }
            flow.oAuthToken?.let { oAuthToken = it }

            // Each application-level encryption pin becomes a transport pin, and a null list adds
            // none.
            flow.applicationLevelEncryptionPins?.forEach(::addApplicationLevelTransportPin)
        }

        mrtdSessionManagerFactory(configuration).newSession(context, completionHandler, errorHandler)
    }
}
