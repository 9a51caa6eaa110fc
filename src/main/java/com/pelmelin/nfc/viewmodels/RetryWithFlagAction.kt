package com.pelmelin.nfc.viewmodels

/**
 * Calls [NFCViewModel.retryRead] with the captured flag.
 */
internal class RetryWithFlagAction(
    private val viewModel: NFCViewModel,
    private val flag: Boolean
) : () -> Unit {
    /**
     * Captures the flag so the retry can be passed on as a () -> Unit.
     */
    override fun invoke() {
        viewModel.retryRead(flag)
    }
}
