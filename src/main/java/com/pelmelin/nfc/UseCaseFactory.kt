/*
 * Builds a fresh NFC use case object on each call. Only the request factory is given the
 * application context held by ServiceLocator.
 */
package com.pelmelin.nfc

import com.pelmelin.core.ServiceLocator
import com.pelmelin.nfc.usecases.DocumentImageLoader
import com.pelmelin.nfc.usecases.MRTDReadRequestFactory
import com.pelmelin.nfc.usecases.ReadNfcDocumentUseCase

internal object UseCaseFactory {
    fun createDownloadImagesUseCase() = DocumentImageLoader()
    fun createReadNFCDocumentUseCase() = ReadNfcDocumentUseCase()
    fun createAppContextUseCase() = MRTDReadRequestFactory(ServiceLocator.applicationContext)
}
