/*
 * Builds the viz_scan_finished event with a required result and optional document and page types,
 * converted to strings and read back by the getters.
 */
package com.pelmelin.core.events

import com.pelmelin.core.configuration.InternalDocumentType
import com.pelmelin.core.configuration.PageType

class VIZScanFinished(
    result: String,
    internalDocumentType: InternalDocumentType?,
    pageType: PageType?,
) : ReadIDEvent(NAME) {
    init {
        addAttribute("result", result)
        internalDocumentType?.let { addAttribute("document_type", internalDocumentTypeToString(it)) }
        pageType?.let { addAttribute("page_type", pageTypeToString(it)) }
    }

    /**
     * The one-argument form passes null for both types, so no document_type or page_type attribute
     * is added and both getters return null.
     */
    constructor(result: String) : this(result, null, null)

    val result: String
        get() = getAttribute("result")!!

    val documentType: String?
        get() = getAttribute("document_type")

    val pageType: String?
        get() = getAttribute("page_type")

    companion object {
        const val NAME = "viz_scan_finished"
    }
}
