/*
 * Adapts the document NFC location callback of ChipUtils to a coroutine; NFCInfoRepository creates
 * one per lookup, and the result resumes that waiting call.
 */
package com.pelmelin.core.repositories

import com.pelmelin.core.results.DocumentNFCLocation
import com.pelmelin.core.utils.ChipUtils

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class DocumentLocationResultCallback(
    private val continuation: Continuation<DocumentNFCLocation>
) : ChipUtils.DocumentNFCLocationResultCallback{
    override fun onResult(value: DocumentNFCLocation) {
        continuation.resume(value)
    }
}
