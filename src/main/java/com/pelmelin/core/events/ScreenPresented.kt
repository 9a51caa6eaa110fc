/*
 * Builds the screen_presented event: the screen name is always stored, and document and page
 * types, when given, are stored as strings that the getters read back.
 */
package com.pelmelin.core.events

import com.pelmelin.core.configuration.InternalDocumentType
import com.pelmelin.core.configuration.PageType

class ScreenPresented @JvmOverloads constructor(
    screen: String,
    internalDocumentType: InternalDocumentType? = null,
    pageType: PageType? = null,
) : ReadIDEvent(NAME) {
    init {
        addAttribute("screen", screen)
        // A null type adds no attribute, so the matching getter then returns null.
        internalDocumentType?.let { addAttribute("document_type", internalDocumentTypeToString(it)) }
        pageType?.let { addAttribute("page_type", pageTypeToString(it)) }
    }

    val screen: String
        get() = getAttribute("screen")!!

    val documentType: String?
        get() = getAttribute("document_type")

    val pageType: String?
        get() = getAttribute("page_type")

    companion object {
        const val NAME = "screen_presented"
    }
}
