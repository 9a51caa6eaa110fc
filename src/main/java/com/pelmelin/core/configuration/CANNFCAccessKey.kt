/*
 * NFC access key holding a CAN; construction throws IllegalArgumentException unless the document
 * type is passport, TD1 or TD2 identity card, or EU driving licence.
 */
package com.pelmelin.core.configuration

class CANNFCAccessKey(val CAN: String, documentType: DocumentType) :
        NFCAccessKey(documentType) {

    init {
        require(documentType in listOf(
                DocumentType.PASSPORT,
                DocumentType.IDENTITY_CARD_TD1,
                DocumentType.IDENTITY_CARD_TD2,
                DocumentType.EU_DRIVING_LICENCE
        )) {
            "Not allowed document type: $documentType"
        }
    }
}
