/*
 * Resumes a suspended retrieval with the reported error, so the coroutine waiting in
 * retrieveSession throws it.
 */
package com.pelmelin.core.repositories

import kotlin.coroutines.Continuation
import kotlin.coroutines.resumeWithException
import nl.galtatia.mrtd.model.ReadIDSession
import nl.galtatia.mrtd.util.ErrorHandler

internal class RetrieveErrorHandler(private val continuation: Continuation<ReadIDSession>) : ErrorHandler {

    override fun onError(throwable: Throwable) {
        continuation.resumeWithException(throwable)
    }
}
