/*
 * Sealed set of NFC reading states, so a `when` over it must cover each case; progress carries
 * three integers and failure an optional reader reason code.
 */
package com.pelmelin.nfc.model

import nl.galtatia.mrtd.ReaderStatus

internal sealed class NfcState {
    object Idle : NfcState()
    class Progress(
        val progress: Int,
        val totalLength: Int,
        val progressText: Int,
    ) : NfcState()
    object Finished : NfcState()
    class Completed(val success: Boolean) : NfcState()
    class Failed(
        val success: Boolean,
        val reason: ReaderStatus.ReasonCode?,
    ) : NfcState()
}
