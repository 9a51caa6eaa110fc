package nl.galtatia.nfcjmrtd.utils

import android.content.Context
import android.nfc.NfcAdapter
import android.nfc.NfcManager

object NfcHelper {

    val Context.nfcAdapter: NfcAdapter?
        get() = (getSystemService(Context.NFC_SERVICE) as? NfcManager)?.defaultAdapter
}
