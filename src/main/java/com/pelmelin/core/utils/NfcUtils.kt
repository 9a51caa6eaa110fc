package com.pelmelin.core.utils

import android.content.Context
import android.nfc.NfcAdapter
import android.nfc.NfcManager

/**
 * Provides utility extension functions related to NFC (Near Field Communication)
 * capabilities on an Android device.
 */
internal object NfcUtils {
    /**
     * Retrieves the [NfcAdapter] associated with this context.
     *
     * @return The default [NfcAdapter] instance for the device, or `null` if NFC is not
     * supported on this device.
     */
    fun Context.getNfcAdapter(): NfcAdapter? = (getSystemService(Context.NFC_SERVICE) as? NfcManager)?.defaultAdapter

    /**
     * Checks if NFC is supported on this device.
     *
     * @return `true` if an NFC adapter is present, otherwise `false`.
     */
    fun Context.isNfcSupported(): Boolean = getNfcAdapter() != null
}
