/*
 * Resolves the document NFC location through the view model's nfcInfoRepository.
 */
package com.pelmelin.nfc.viewmodels

import com.pelmelin.core.results.DocumentNFCLocation
import nl.galtatia.mrtd.model.ReadIDSession

/**
 * Fetches the document NFC location for the given session.
 */
internal class FetchDocumentNfcLocationCoroutine(
    private val viewModel: NFCViewModel,
    private val session: ReadIDSession?
) {
    /**
     * Passes the possibly null session together with the document info read from
     * readIDDataRepository at call time.
     */
    suspend fun run(): DocumentNFCLocation =
        viewModel.nfcInfoRepository.getDocumentNFCLocation(
            session,
            viewModel.readIDDataRepository.getDocumentInfo()
        )
}
