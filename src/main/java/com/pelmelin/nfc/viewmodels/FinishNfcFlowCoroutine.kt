/*
 * Handles a user cancel of the NFC read. Flows without a VIZ fallback get a USER_CANCELLED failure
 * recorded first, and flows that can go on without NFC must confirm, with loading shown while
 * waiting. If the cancel goes ahead, NFCProcessFinished is tracked and navigation goes either to
 * Finish or to a cancel with failure.
 */
package com.pelmelin.nfc.viewmodels

import com.pelmelin.core.events.NFCProcessFinished
import com.pelmelin.core.flows.base.Flow
import com.pelmelin.core.flows.base.NFCWithVIZFallbackFlowInterface
import com.pelmelin.core.flows.base.NFCWithVIZFlowInterface
import com.pelmelin.core.fragments.Finish
import com.pelmelin.core.results.FailureReason
import com.pelmelin.core.results.Screen
import com.pelmelin.core.utils.NavigationRequest

/**
 * Handles the user cancelling the NFC read, asking for confirmation first
 * when the flow can continue without NFC.
 */
internal class FinishNfcFlowCoroutine(
    private val flow: Flow?,
    private val viewModel: NFCViewModel
) {
    suspend fun run() {
        if (flow !is NFCWithVIZFallbackFlowInterface) {
            viewModel.failureReporter.updateFailure(
                FailureReason.USER_CANCELLED,
                Screen.NFC_READ,
                viewModel.attemptCount,
                true
            )
        }

        var shouldFinishNfcFlow = false

        // Because && binds tighter than ||, this reads as (a VIZ flow that commits without NFC) or
        // (any fallback flow), and only these ask for confirmation.
        if (flow is NFCWithVIZFlowInterface &&
            (flow as NFCWithVIZFlowInterface).shouldCommitSessionWithoutNFC() ||
            flow is NFCWithVIZFallbackFlowInterface
        ) {
            viewModel.setUiState(
                viewModel.uiState.copy(isLoading = true)
            )

            shouldFinishNfcFlow = viewModel.awaitUserConfirmation(flow) {
                viewModel.handleVizFallback(flow)
            }

            viewModel.setUiState(
                viewModel.uiState.copy(isLoading = false)
            )

            // Declining stops here, so neither the finish event nor any navigation happens.
            if (!shouldFinishNfcFlow) return
        }

        viewModel.trackEvent(flow, NFCProcessFinished())
        // Only fallback flows that still need a QR code go to Finish; every other flow cancels
        // with USER_CANCELLED.
        if (
            flow is NFCWithVIZFallbackFlowInterface &&
            viewModel.downloadImagesUseCase.isQrCodeRequired()
        ) {
            viewModel.navigate(
                NavigationRequest.NextToFragment(
                    Finish::class.java
                )
            )
        } else {
            viewModel.navigate(
                NavigationRequest.CancelWithFailure(
                    FailureReason.USER_CANCELLED,
                    false,
                    viewModel.attemptCount
                )
            )
        }
    }
}
