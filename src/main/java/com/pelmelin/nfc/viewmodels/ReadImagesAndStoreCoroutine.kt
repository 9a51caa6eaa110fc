/*
 * Finishes a successful read by optionally loading face and signature images, writing an NFCResult
 * to readIDDataRepository, then resetting the process state. A download failure navigates to a
 * session error whose retry re-enters downloadImagesAndStoreResult.
 */
package com.pelmelin.nfc.viewmodels

import com.pelmelin.core.flows.base.Flow
import com.pelmelin.core.flows.base.NFCFlowInterface
import com.pelmelin.core.utils.NavigationRequest
import com.pelmelin.core.utils.SessionError
import com.pelmelin.nfc.results.NFCResult
import com.pelmelin.nfc.usecases.DocumentImageLoader
import nl.galtatia.mrtd.model.ReadIDSession

/**
 * Loads the document images when the flow asks for them and stores the NFC result.
 * A failed download offers a retry through [NFCViewModel.downloadImagesAndStoreResult].
 */
internal class ReadImagesAndStoreCoroutine(
    private val flow: Flow?,
    private val viewModel: NFCViewModel,
    private val session: ReadIDSession
) {
    suspend fun run() {
        // Flows that are not NFCFlowInterface, or that don't ask for images, get a pair of nulls
        // instead.
        val images = if (flow is NFCFlowInterface && (flow as NFCFlowInterface).shouldReadImages) {
            try {
                viewModel.downloadImagesUseCase.loadImages(session)
            } catch (e: Exception) {
                viewModel.navigate(
                    NavigationRequest.ErrorOnSession(
                        SessionError.DOWNLOAD_IMAGES,
                        e,
                        viewModel::downloadImagesAndStoreResult,
                        viewModel.attemptCount
                    )
                )
                // Returning here skips storing the result, so nothing partial reaches the
                // repository before the retry.
                return
            }
        } else {
            DocumentImageLoader.ImagePair(null, null)
        }

        viewModel.readIDDataRepository.setResult(
            NFCResult(session, images.face, images.signature)
        )

        // Reached only after the result is stored, and the copy keeps all other state fields
        // unchanged.
        viewModel.setUiState(
            viewModel.currentState().copy(
                processState = NFCViewModel.ProcessState.ProcessStateNone,
            )
        )
    }
}
