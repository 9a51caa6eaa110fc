/*
 * Splits a multipart/mixed body into parsed parts, using the boundary taken from the full
 * Content-Type header. It first scans to the opening delimiter line. For each part it reads the
 * headers and wraps the shared stream in a length-limited or a boundary-terminated stream.
 * parsePart then builds the part, and the scan moves on to the next delimiter. The closing
 * delimiter ends the loop, and reaching end of stream first throws.
 */
package nl.galtatia.iddoc.connector.http.response

import java.io.IOException
import java.io.InputStream
import java.util.LinkedList
import nl.galtatia.iddoc.connector.http.util.BoundaryInputStream
import nl.galtatia.iddoc.connector.http.util.LimitedInputStream
import nl.galtatia.iddoc.connector.http.util.asLineReader

class MultipartResponse(headers: Map<String, List<String>>, content: InputStream) :
    HttpResponse(headers) {

    @Throws(IOException::class)
    private fun isFinalBoundary(stream: InputStream, boundary: String): Boolean {
        // With boundary abc, '--abc' starts another part and '--abc--' ends the body. Any other
        // line, such as preamble text, is skipped.
        val boundaryDelimiter = "--$boundary"
        val finalBoundary = "--$boundary--"
        val reader = stream.asLineReader()
        while (true) {
            val currentLine = reader.readLine()
            if (currentLine == null) {
                throw IllegalArgumentException("Malformed MIME content while searching for boundary")
            } else if (currentLine == boundaryDelimiter) {
                return false
            } else if (currentLine == finalBoundary) {
                return true
            }
            /* Continue until boundary found */
        }
    }

    @Throws(IOException::class)
    private fun parseBoundary(): String {
        // The full value is needed because the boundary is a parameter.
        val contentType = extractContentType(headers, true)
        if (contentType == null || !contentType.startsWith("multipart/mixed")) {
            throw IllegalArgumentException("Not a multipart/mixed MIME part")
        }
        // Extract boundary
        for (part in contentType.split(";").toTypedArray()) {
            var section = part.trim { it <= ' ' }
            // 'multipart/mixed; boundary=abc' yields 'abc'.
            if (section.startsWith("boundary")) {
                val keyValue = section.split("=", limit = 2)
                // Only the first '=' separates the key; a value may itself hold '='.
                if (keyValue.size == 2) {
                    section = keyValue[1].trim { it <= ' ' }
                    return section
                }
            }
        }
        throw IllegalArgumentException("Unable to parse boundary from header: $contentType")
    }

    /**
     * Declared above the init block because Kotlin runs initializers in source order. Placed after
     * it, the list would not exist yet when parts are added.
     */
    val parts: MutableList<HttpResponse> = LinkedList()

    init {
        val boundary = parseBoundary()
        var finalBoundary = isFinalBoundary(content, boundary)
        while (!finalBoundary) {
            val partHeaders = parseHeaders(content)
            val contentLength = getContentLength(partHeaders)
            val partInputStream: InputStream
            // Without a Content-Length, the part is read up to the boundary line.
            if (contentLength == -1L) {
                partInputStream = BoundaryInputStream(content, boundary)
            } else {
                partInputStream = LimitedInputStream(content, contentLength)
            }
            val part = parsePart(partHeaders, partInputStream)
            parts.add(part)
            // Any lines the part left unread before the next delimiter are skipped by this scan.
            finalBoundary = isFinalBoundary(content, boundary)
        }
    }

}
