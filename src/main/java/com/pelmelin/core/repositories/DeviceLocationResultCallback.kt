/*
 * Adapts the device NFC location callback of ChipUtils to a coroutine; NFCInfoRepository creates
 * one per lookup, and the result resumes that waiting call.
 */
package com.pelmelin.core.repositories

import com.pelmelin.core.results.DeviceNFCLocation
import com.pelmelin.core.utils.ChipUtils

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class DeviceLocationResultCallback(
    private val continuation: Continuation<DeviceNFCLocation>
) : ChipUtils.DeviceNFCLocationResultCallback{
    override fun onResult(value: DeviceNFCLocation) {
        continuation.resume(value)
    }
}
