/*
 * Resumes a suspended commit with the reported error, so the awaiting coroutine throws it instead
 * of receiving a session.
 */
package com.pelmelin.core.repositories

import kotlin.coroutines.Continuation
import kotlin.coroutines.resumeWithException
import nl.galtatia.mrtd.model.ReadIDSession
import nl.galtatia.mrtd.util.ErrorHandler

internal class CommitErrorHandler(private val continuation: Continuation<ReadIDSession?>) : ErrorHandler {

    override fun onError(e: Throwable) {
        continuation.resumeWithException(e)
    }
}
