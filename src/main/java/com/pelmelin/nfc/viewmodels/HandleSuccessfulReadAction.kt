/*
 * Lets NFCViewModel.completeNfcRead be passed as a no-argument callback.
 */
package com.pelmelin.nfc.viewmodels

/**
 * Function reference to [NFCViewModel.handleSuccessfulRead].
 */
internal class HandleSuccessfulReadAction(
    private val viewModel: NFCViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.completeNfcRead()
    }
}
