/*
 * Public document kinds, each mapped one-to-one by InternalDocumentType.
 */
package com.pelmelin.core.configuration

enum class DocumentType {
    PASSPORT,
    IDENTITY_CARD_TD1,
    IDENTITY_CARD_TD2,
    CNIS,
    EU_DRIVING_LICENCE,
    DRIVING_LICENCE,
}
