/*
 * NFC access key built from the document number, birth date and expiry date. init throws
 * IllegalArgumentException for any type other than passport or TD1 or TD2 identity card.
 */
package com.pelmelin.core.configuration

class ICAONFCAccessKey(val documentNumber: String, val dateOfBirth: String, val dateOfExpiry: String,
                       documentType: DocumentType) :
        NFCAccessKey(documentType) {

    init {
        require(documentType in listOf(
                DocumentType.PASSPORT,
                DocumentType.IDENTITY_CARD_TD1,
                DocumentType.IDENTITY_CARD_TD2
        )) {
            "Not allowed document type: $documentType"
        }
    }
}
