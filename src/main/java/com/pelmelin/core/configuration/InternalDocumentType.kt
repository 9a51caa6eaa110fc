package com.pelmelin.core.configuration

enum class InternalDocumentType {
    PASSPORT,
    IDENTITY_CARD_TD1,
    IDENTITY_CARD_TD2,
    CNIS,
    EU_DRIVING_LICENCE,
    DRIVING_LICENCE,
    MACHINE_READABLE_VISA_TYPE_A,
    MACHINE_READABLE_VISA_TYPE_B;

    /**
     * For example, IDENTITY_CARD_TD2 gives DocumentType.IDENTITY_CARD_TD2, while
     * MACHINE_READABLE_VISA_TYPE_A throws IllegalArgumentException, so visa kinds must be filtered
     * out before converting back.
     */
    fun toDocumentType(): DocumentType {
        return when (this) {
            PASSPORT -> DocumentType.PASSPORT
            IDENTITY_CARD_TD1 -> DocumentType.IDENTITY_CARD_TD1
            IDENTITY_CARD_TD2 -> DocumentType.IDENTITY_CARD_TD2
            CNIS -> DocumentType.CNIS
            EU_DRIVING_LICENCE -> DocumentType.EU_DRIVING_LICENCE
            DRIVING_LICENCE -> DocumentType.DRIVING_LICENCE
            MACHINE_READABLE_VISA_TYPE_A,
            MACHINE_READABLE_VISA_TYPE_B -> throw IllegalArgumentException("Unexpected InternalDocumentType: $this")
        }
    }

    companion object {
        /**
         * The when is exhaustive, so adding a DocumentType constant fails compilation here until
         * it is mapped.
         */
        fun fromDocumentType(documentType: DocumentType): InternalDocumentType {
            return when (documentType) {
                DocumentType.PASSPORT -> PASSPORT
                DocumentType.IDENTITY_CARD_TD1 -> IDENTITY_CARD_TD1
                DocumentType.IDENTITY_CARD_TD2 -> IDENTITY_CARD_TD2
                DocumentType.CNIS -> CNIS
                DocumentType.EU_DRIVING_LICENCE -> EU_DRIVING_LICENCE
                DocumentType.DRIVING_LICENCE -> DRIVING_LICENCE
            }
        }

        /**
         * The front and back pages of a kind collapse to one value, for example CNIS_BACK gives
         * CNIS. EU driving licences map from a front page only.
         */
        fun fromPageType(pageType: PageType): InternalDocumentType {
            return when (pageType) {
                PageType.PASSPORT_DATA_PAGE_FRONT,
                PageType.PASSPORT_DATA_PAGE_BACK -> PASSPORT

                PageType.IDENTITY_CARD_TD1_FRONT,
                PageType.IDENTITY_CARD_TD1_BACK -> IDENTITY_CARD_TD1

                PageType.IDENTITY_CARD_TD2_FRONT,
                PageType.IDENTITY_CARD_TD2_BACK -> IDENTITY_CARD_TD2

                PageType.CNIS_FRONT,
                PageType.CNIS_BACK -> CNIS

                PageType.EU_DRIVING_LICENCE_FRONT -> EU_DRIVING_LICENCE

                PageType.DRIVING_LICENCE_FRONT,
                PageType.DRIVING_LICENCE_BACK -> DRIVING_LICENCE

                PageType.MACHINE_READABLE_VISA_TYPE_A -> MACHINE_READABLE_VISA_TYPE_A
                PageType.MACHINE_READABLE_VISA_TYPE_B -> MACHINE_READABLE_VISA_TYPE_B
            }
        }

        /**
         * Keeps the order and any duplicates of the input list.
         */
        fun fromDocumentTypes(documentTypes: List<DocumentType>) = documentTypes.map { fromDocumentType(it) }

        fun fromPageTypes(pageTypes: List<PageType>) = pageTypes.map { fromPageType(it) }
    }
}
