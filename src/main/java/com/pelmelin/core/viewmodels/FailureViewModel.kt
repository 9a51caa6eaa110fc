/*
 * Turns errors and background timeouts of the reading process into FailureReason values and stores
 * them through FailureRepository. The current flow and session are read from ReadIDDataRepository,
 * which also gets cleared when a failure asks for a reset. mapThrowableToFailureReason gives a
 * reason that reportFailure or reportFailureAndReset can then record, together with the screen and
 * the NFC attempt count. The branch order in that mapping decides which reason wins when several
 * conditions hold.
 */
package com.pelmelin.core.viewmodels

import androidx.lifecycle.ViewModel

import com.pelmelin.core.ServiceLocator
import com.pelmelin.core.configuration.UIResources
import com.pelmelin.core.repositories.FailureRepository
import com.pelmelin.core.repositories.ReadIDDataRepository
import com.pelmelin.core.results.FailureReason
import com.pelmelin.core.results.Screen

import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.security.cert.CertificateException

import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.SSLProtocolException

import nl.galtatia.iddoc.connector.http.HttpException
import nl.galtatia.iddoc.connector.model.ClientServerReadIDSession

class FailureViewModel internal constructor(
        private val readIDDataRepository: ReadIDDataRepository = ServiceLocator.readIDDataRepository,
        private val failureRepository: FailureRepository = ServiceLocator.failureRepository
) : ViewModel() {

    /**
     * Read once at construction and never refreshed, so a flow set later is not seen here; with no
     * flow the default UIResources is used.
     */
    val uiResources: UIResources = readIDDataRepository.getFlow()?.uiResources ?: UIResources()

    /**
     * With no flow the result is always SESSION_EXPIRED. Otherwise a zero or negative
     * backgroundTimeMs or timeout turns the check off. Example: background at 10000, timeout 5000,
     * now 16000 gives 16000 > 15000, so BACKGROUND_TIMEOUT; at exactly 15000 the result is null.
     */
    fun getBackgroundFailureReason(currentTimeMs: Long, backgroundTimeMs: Long): FailureReason? {
        val flow = readIDDataRepository.getFlow()
        return when {
            flow == null -> FailureReason.SESSION_EXPIRED
            backgroundTimeMs > 0 && flow.backgroundTimeout > 0 && currentTimeMs > backgroundTimeMs + flow.backgroundTimeout -> FailureReason.BACKGROUND_TIMEOUT
            else -> null
        }
    }

    /**
     * Only a stored USER_CANCELLED failure is removed; any other stored failure stays in place.
     */
    fun clearUserCancelledFailure() {
        val failure = failureRepository.failure
        if (failure?.failureReason == FailureReason.USER_CANCELLED) {
            failureRepository.clearFailure()
        }
    }

    fun startScreen() {
        failureRepository.startScreen()
    }

    /**
     * The repository takes nfcAttempts before didUserSkip, so the order of the arguments swaps
     * here.
     */
    fun reportFailure(failureReason: FailureReason, screen: Screen, didUserSkip: Boolean, nfcAttempts: Int) {
        failureRepository.updateFailure(failureReason, screen, nfcAttempts, didUserSkip)
    }

    fun clearFailure() {
        failureRepository.clearFailure()
    }

    /**
     * Records the failure with didUserSkip always false. The session is cleared only after the
     * failure is stored, and only when asked.
     */
    fun reportFailureAndReset(failureReason: FailureReason, shouldCleanReadIDSession: Boolean, screen: Screen, nfcAttempts: Int) {
        failureRepository.updateFailure(failureReason, screen, nfcAttempts, false)

        if (shouldCleanReadIDSession) {
            readIDDataRepository.setReadIDSession(null)

            readIDDataRepository.resetData(false, true)
        }
    }

    /**
     * SSL and certificate errors come first, so they are reported even when offline. Connectivity
     * comes next, so an unknown host while offline becomes CONNECTION_ERROR rather than
     * SERVER_SESSION_ERROR.
     */
    fun mapThrowableToFailureReason(
        throwable: Throwable,
        skipSessionChecks: Boolean,
        isConnected: Boolean
    ): FailureReason = when {
        throwable is SSLHandshakeException || throwable is SSLProtocolException || throwable is CertificateException -> FailureReason.SSL_ERROR
        !isConnected -> FailureReason.CONNECTION_ERROR
        throwable is UnknownHostException ||
                throwable is SocketTimeoutException ||
                throwable is IllegalArgumentException -> FailureReason.SERVER_SESSION_ERROR
        // For example, status 401 gives AUTHORISATION_ERROR, 429 gives TOO_MANY_REQUESTS, and any
        // other status such as 500 gives SERVER_SESSION_ERROR.
        throwable is HttpException -> when (throwable.responseCode) {
            HttpURLConnection.HTTP_UNAUTHORIZED -> FailureReason.AUTHORISATION_ERROR
            429 -> FailureReason.TOO_MANY_REQUESTS
            else -> FailureReason.SERVER_SESSION_ERROR
        }
        // Any other error counts as an expired session only when the session is checked and found missing or expired
        !skipSessionChecks && isSessionExpired() -> FailureReason.SESSION_EXPIRED
        else -> FailureReason.SERVER_SESSION_ERROR
    }

    /**
     * A missing session counts as expired; a session of any type other than
     * ClientServerReadIDSession is never treated as expired.
     */
    private fun isSessionExpired(): Boolean {
        val session = readIDDataRepository.getReadIDSession()
        return session == null ||
                (session is ClientServerReadIDSession && session.isExpired())
    }
}
