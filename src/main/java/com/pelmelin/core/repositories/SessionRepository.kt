/*
 * Hands the current ReadIDSession to coroutines and commits it to a server when required. For
 * local flows the session is created on the device, and for client-server flows it is requested
 * from the server. Every session obtained here is stored in the shared data. Callback-based
 * connector calls are turned into suspension by handlers that resume the waiting continuation.
 */
package com.pelmelin.core.repositories

import android.content.Context
import com.pelmelin.core.flows.base.Flow
import com.pelmelin.core.utils.LogUtils
import com.pelmelin.core.utils.isClientServerSession
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import nl.galtatia.iddoc.connector.api.Committable
import nl.galtatia.iddoc.connector.api.CompletionHandler
import nl.galtatia.iddoc.connector.model.ClientServerReadIDSession
import nl.galtatia.mrtd.model.ReadIDSession

private const val SESSION_REPOSITORY_TAG = "SessionRepository"

internal class SessionRepository(
    private val context: Context,
    private val nfcInfoRepository: NFCInfoRepository,
    private val readIDDataRepository: ReadIDDataRepository
) {

    /**
     * The lock is held across the suspended server request, so concurrent callers run one at a
     * time. A later caller finds the session that an earlier one stored.
     */
    private val retrieveMutex = Mutex()

    suspend fun retrieveSession(): ReadIDSession? = retrieveMutex.withLock {
        val flow: Flow = readIDDataRepository.getFlow() ?: return null
        var session = readIDDataRepository.getReadIDSession()

        // Local flows reuse the stored session or create one, clearing saved session states before
        // the new session is stored.
        if (!flow.isClientServerSession()) {
            if (session == null) {
                LogUtils.i(SESSION_REPOSITORY_TAG, "Use local ReadIDSession")

                readIDDataRepository.clearReadIDSessionStates()
                session = ReadIDSession()

                storeReadIDSession(session)
            }
            return session
        }

        // The stored session is reused unless it is missing or is a ClientServerReadIDSession that
        // reports itself expired.
        if (!session.isExpired()) return session
        // When the flow carries its own session, no request is made and null is returned.
        if (flow.readIDSession != null) return null

        return suspendCoroutine { continuation ->
            LogUtils.i(SESSION_REPOSITORY_TAG, "Request ReadIDSession")
            ReadIDSessionRepository().getNewReadIDSession(
                context,
                flow,
                SessionStoringCompletionHandler(this@SessionRepository, continuation),
                RetrieveErrorHandler(continuation)
            )
        }
    }

    /**
     * The session comes back unchanged, with no server call, when the flow prevents commits, when
     * the session is not Committable, or when its status is anything but UNCOMMITTED.
     */
    suspend fun commitSession(readIDSession: ReadIDSession?, flow: Flow): ReadIDSession? =
        suspendCoroutine { continuation ->
            if (flow.preventSessionCommit ||
                readIDSession !is Committable ||
                readIDSession.commitStatus != Committable.CommitStatus.UNCOMMITTED) {
                continuation.resume(readIDSession)
                return@suspendCoroutine
            }

            LogUtils.i(SESSION_REPOSITORY_TAG, "Committing ReadIDSession to server")
            readIDSession.commit(
                object : CompletionHandler {
                    override fun requestSucceeded(session: ReadIDSession?) {
                        // The committed session replaces the stored one, but unlike
                        // storeReadIDSession it starts no NFC location preload.
                        readIDDataRepository.setReadIDSession(session)
                        continuation.resume(session)
                    }
                },
                CommitErrorHandler(continuation)
            )
        }

    /**
     * Null counts as expired, while a session that is not client-server never expires.
     */
    private fun ReadIDSession?.isExpired(): Boolean =
        this == null || this is ClientServerReadIDSession && isExpired()

    fun storeReadIDSession(readIDSession: ReadIDSession?) {
        readIDDataRepository.setReadIDSession(readIDSession)
        // Null is still stored, but it skips the preload.
        if (readIDSession == null) return

        nfcInfoRepository.preloadDeviceNFCLocation(readIDSession)
    }
}
