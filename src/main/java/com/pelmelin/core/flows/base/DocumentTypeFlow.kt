/*
 * Stores which document types a flow accepts, passport only by default, and whether a personal
 * number is required.
 */
@file:Suppress("INAPPLICABLE_JVM_NAME")

package com.pelmelin.core.flows.base

import com.pelmelin.core.configuration.DocumentType
import java.util.Collections

class DocumentTypeFlow : DocumentTypeFlowInterface {
    override var allowedDocumentTypes: List<DocumentType> = listOf(DocumentType.PASSPORT)
        get() {
            // Returns a read-only wrapper, so the list cannot be edited through the getter.
            return Collections.unmodifiableList(field)
        }
        set(value) {
            if (value.isEmpty()) throw IllegalArgumentException("Allowed document types cannot be empty!")

            field = value
        }

    override fun setAllowedDocumentTypes(vararg allowedDocumentTypes: DocumentType) {
        // Goes through the checked setter, so an empty vararg call throws.
        this.allowedDocumentTypes = allowedDocumentTypes.toList()
    }

    @get:JvmName("shouldRequirePersonalNumber")
    override var shouldRequirePersonalNumber: Boolean = false
}
