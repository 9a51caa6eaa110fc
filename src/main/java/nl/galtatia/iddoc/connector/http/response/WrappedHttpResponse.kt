/*
 * Parses an embedded HTTP/1.1 response carried as an application/http part. It reads the status
 * line, then its own header block. If the headers declare a positive Content-Length, exactly that
 * many bytes are parsed by parsePart as a nested part; otherwise embeddedPart stays null.
 */
package nl.galtatia.iddoc.connector.http.response

import java.io.InputStream
import nl.galtatia.iddoc.connector.http.util.LimitedInputStream
import nl.galtatia.iddoc.connector.http.util.asLineReader

class WrappedHttpResponse(headers: Map<String, List<String>>, content: InputStream) :
    HttpResponse(headers) {
    /**
     * Assigned from parseStatusLine during init. It is declared before the init block so that this
     * null initializer does not overwrite that value.
     */
    var statusMessage: String? = null
        private set
    val statusCode: Int

    var embeddedPart: HttpResponse? = null
        private set

    private fun buildStatusMessage(parts: List<String>): String? {
        // Keeps the tokens from index 2 on, joined by single spaces: 'HTTP/1.1 405 Method Not
        // Allowed' gives 'Method Not Allowed'. A line with only a code gives null.
        if (parts.size < 3) {
            return null
        }
        // Re-assemble status message:
        // HTTP/1.1 405 Method Not Allowed
        if (parts.size == 3) {
            return parts[2]
        }
        val sb = StringBuilder()
        for (i in 2..<parts.size - 1) {
            sb.append(parts[i])
            sb.append(" ")
        }
        sb.append(parts[parts.size - 1])
        return sb.toString()
    }

    private fun parseStatusLine(content: InputStream): Int {
        val reader = content.asLineReader()
        val statusLine = reader.readLine()
        if (statusLine == null || !statusLine.startsWith("HTTP/1.1")) {
            throw IllegalArgumentException("Embedded HTTP response invalid")
        }
        val parts = statusLine.split(" ")
        if (parts.size < 2) {
            throw IllegalArgumentException("Embedded HTTP response invalid")
        }
        val sStatusCode = parts[1]
        statusMessage = buildStatusMessage(parts)
        // A non-numeric code throws NumberFormatException.
        return sStatusCode.toInt()
    }

    init {
        statusCode = parseStatusLine(content)
        val embeddedHeaders = parseHeaders(content)
        val contentLength = getContentLength(embeddedHeaders)
        if (contentLength > 0) {
            val partInputStream = LimitedInputStream(content, contentLength)
            embeddedPart = parsePart(embeddedHeaders, partInputStream)
        }
    }


}
