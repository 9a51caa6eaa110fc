/*
 * Returns the device's default NFC adapter, or null when the NFC service is unavailable or the
 * device has no adapter.
 */
package nl.galtatia.nfcjmrtd.utils

import android.content.Context
import android.nfc.NfcAdapter
import android.nfc.NfcManager

object NfcHelper {

    fun getNfcAdapter(context: Context): NfcAdapter? =
        (context.getSystemService(Context.NFC_SERVICE) as? NfcManager)?.defaultAdapter
}
