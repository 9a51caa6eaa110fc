@file:Suppress("INAPPLICABLE_JVM_NAME")

package com.pelmelin.core.flows.base

import com.pelmelin.core.configuration.DocumentType

/**
 * Contract shared by flows that restrict which document types are accepted; implementations must
 * reject an empty list.
 */
interface DocumentTypeFlowInterface {
    /**
     * A list of allowed document types. Default is [DocumentType.PASSPORT].
     *
     * At least one document type has to be set.
     *
     * Countries that limit their support to a specific document type can specify this as a [List] with a single element.
     */
    var allowedDocumentTypes: List<DocumentType>

    /**
     * Set the document types you allow.
     * @param allowedDocumentTypes varargs parameter
     */
    fun setAllowedDocumentTypes(vararg allowedDocumentTypes: DocumentType)

    /**
     * Should a personal number be required to be read. Default is false.
     */
    @get:JvmName("shouldRequirePersonalNumber")
    var shouldRequirePersonalNumber: Boolean
}
