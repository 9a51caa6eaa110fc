/*
 * Splits the machine-readable text of a read document into fixed-width lines, using MRZ text for
 * ICAO content and SAI text for EDL content. Any other content, or a null session, gives null.
 */
package com.pelmelin.nfc.utils

import nl.galtatia.mrtd.model.EDLDocumentContent
import nl.galtatia.mrtd.model.ICAODocumentContent
import nl.galtatia.mrtd.model.ReadIDSession

internal fun ReadIDSession?.getDocumentLines(): List<String>? =
    when (val documentContent = this?.getDocumentContent()) {
        is ICAODocumentContent -> splitTextIntoLines(documentContent.getMRZString())

        is EDLDocumentContent -> splitTextIntoLines(documentContent.getSAIString())

        else -> null
    }

private fun splitTextIntoLines(text: String?): List<String>? {
    if (text.isNullOrEmpty()) {
        return null
    }
    val lineLength: Int
    // The text length picks the width. For example, 90 characters gives 90/3 == 30, 72 gives 72/2
    // == 36 and 88 gives 88/2 == 44. Any other length returns the whole text as one line, and
    // empty or null text returns null.
    lineLength = when {
        text.length / 3 == 30 -> 30
        text.length / 2 == 36 -> 36
        text.length / 2 == 44 -> 44
        else -> return listOf(text)
    }

    val lineCount: Int = text.length / lineLength

    val lines = ArrayList<String>()

    // split the string into lines
    for (i in 0..<lineCount) {
        val startIndex = i * lineLength
        val endIndex = (i + 1) * lineLength
        val line: String = text.substring(startIndex, endIndex)
        lines.add(line)
    }
    return lines
}
