package com.pelmelin.nfc.viewmodels

/**
 * Function reference to [NfcViewModel.handleSuccessfulRead].
 */
internal class HandleSuccessfulReadAction(
    private val viewModel: NfcViewModel
) : () -> Unit {
    /**
     * Lets the view model pass this call on as a plain () -> Unit.
     */
    override fun invoke() {
        viewModel.handleSuccessfulRead()
    }
}
