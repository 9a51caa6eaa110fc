package com.pelmelin.nfc.viewmodels

import com.pelmelin.core.results.DocumentNFCLocation
import nl.galtatia.mrtd.model.ReadIDSession

/**
 * Fetches the document NFC location for the given session.
 */
internal class FetchDocumentNfcLocationCoroutine(
    private val viewModel: NfcViewModel,
    private val session: ReadIDSession
) {
    /**
     * The document info is read when run is called, so it reflects the state at that moment.
     */
    suspend fun run(): DocumentNFCLocation =
        viewModel.sessionRepository.getDocumentNFCLocation(
            session,
            viewModel.downloadImagesUseCase.getDocumentInfo()
        )
}
