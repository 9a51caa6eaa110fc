/*
 * On success, stores the received session through SessionRepository, including its NFC preload,
 * before resuming, so the caller continues with the session already in shared data.
 */
package com.pelmelin.core.repositories

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import nl.galtatia.iddoc.connector.api.CompletionHandler
import nl.galtatia.mrtd.model.ReadIDSession

internal class SessionStoringCompletionHandler(
    private val repository: SessionRepository,
    private val continuation: Continuation<ReadIDSession?>
) : CompletionHandler {

    override fun requestSucceeded(session: ReadIDSession?) {
        repository.storeReadIDSession(session)
        continuation.resume(session)
    }
}
