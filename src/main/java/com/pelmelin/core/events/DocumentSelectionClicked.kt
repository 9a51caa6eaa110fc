/*
 * Event for a click on document selection; it stores the document type as its mapped string.
 */
package com.pelmelin.core.events

import com.pelmelin.core.configuration.InternalDocumentType

class DocumentSelectionClicked(internalDocumentType: InternalDocumentType) : ReadIDEvent(NAME) {

    val documentType: String
        get() = getAttribute(KEY_DOCUMENT_TYPE)!!

    init {
        // TD1, TD2 and CNIS all record identity_card here.
        addAttribute(KEY_DOCUMENT_TYPE, internalDocumentTypeToString(internalDocumentType))
    }

    companion object {
        const val NAME: String = "document_selection_clicked"
    }

}
