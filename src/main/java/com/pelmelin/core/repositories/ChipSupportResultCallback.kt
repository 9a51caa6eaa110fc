/*
 * Adapts the chip-support callback of ChipUtils to a coroutine, so the value given to onResult
 * resumes the suspended caller.
 */
package com.pelmelin.core.repositories

import com.pelmelin.core.results.NFCChipSupport
import com.pelmelin.core.utils.ChipUtils

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class ChipSupportResultCallback(
    private val continuation: Continuation<NFCChipSupport>
) : ChipUtils.ResultCallback {
    override fun onResult(value: NFCChipSupport) {
        continuation.resume(value)
    }
}
