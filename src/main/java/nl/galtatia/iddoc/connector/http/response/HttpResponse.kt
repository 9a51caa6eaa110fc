/*
 * Base of the response types: it holds the header map and offers helpers that subclasses use while
 * parsing a MIME stream. parseHeaders reads a header block, and getContentLength picks the length
 * out of it. parsePart uses the Content-Type to build the matching subclass, which then reads its
 * own body from the stream it is given. The multipart and wrapped types call parsePart again for
 * their inner parts, so nesting is handled by recursion through these constructors.
 */
package nl.galtatia.iddoc.connector.http.response

import java.io.IOException
import java.io.InputStream
import nl.galtatia.iddoc.connector.http.util.asLineReader
import org.json.JSONException

abstract class HttpResponse protected constructor(val headers: Map<String, List<String>>) {
    /**
     * Gives the media type without its parameters.
     */
    fun getContentType(): String? {
        return extractContentType(headers, false)
    }

    companion object {
        @JvmStatic
        protected fun extractContentType(
            headers: Map<String, List<String>>,
            full: Boolean,
        ): String? {
            // The lookup uses the exact key Content-Type and only its first value. With full
            // false, 'multipart/mixed; boundary=abc' yields 'multipart/mixed'; with full true the
            // whole value is returned.
            return if (headers.containsKey("Content-Type")) {
                val headerValue = headers["Content-Type"]?.get(0)
                if (!full && headerValue != null && headerValue.contains(";")) {
                    headerValue.split(";").toTypedArray()[0]
                } else {
                    headerValue
                }
            } else {
                null
            }
        }

        @Throws(IOException::class)
        @JvmStatic
        protected fun parseHeaders(stream: InputStream): Map<String, List<String>> {
            // Repeated header names keep every value in arrival order.
            val result = HashMap<String, MutableList<String>>()
            val reader = stream.asLineReader()
            while (true) {
                val line = reader.readLine()
                // End of stream before the blank line means the header block was cut short.
                if (line == null) {
                    throw IllegalArgumentException("Malformed MIME content while parsing headers")
                } else if (line.isEmpty()) {
                    return result
                } else {
                    val parts = line.split(":").toTypedArray()
                    // Only lines that split into exactly two pieces are kept. A line without a
                    // colon, or one whose value holds another colon, is skipped.
                    if (parts.size == 2) {
                        val header = parts[0].trim { it <= ' ' }
                        val value = parts[1].trim { it <= ' ' }
                        result.getOrPut(header) { mutableListOf() }.add(value)
                    }
                }
            }
        }

        @JvmStatic
        protected fun getContentLength(partHeaders: Map<String, List<String>>): Long {
            return if (partHeaders.containsKey("Content-Length")) {
                val contentLength = partHeaders["Content-Length"]
                if (contentLength != null && contentLength.isNotEmpty()) {
                    // The last value wins: Content-Length values [10, 20] give 20. A non-numeric
                    // value throws NumberFormatException, and -1 means no usable length.
                    contentLength[contentLength.size - 1].toLong()
                } else {
                    -1L
                }
            } else {
                -1L
            }
        }

        @Throws(IOException::class)
        @JvmStatic
        fun parsePart(
            headers: Map<String, List<String>>,
            inputStream: InputStream,
        ): HttpResponse {
            // Types must match exactly once the parameters are stripped; only multipart/mixed is
            // matched by prefix.
            val contentType = extractContentType(headers, false)
            val part: HttpResponse
            if (contentType == null) {
                throw IllegalArgumentException("No Content-Type header, unable to determine type of MIME part")
            } else if (contentType == "application/http") {
                // Embedded, encapsulated HTTP response
                part = WrappedHttpResponse(headers, inputStream)
            } else if (contentType == "application/json") {
                try {
                    part = JsonHttpResponse(headers, inputStream)
                } catch (e: JSONException) {
                    // A bad JSON part surfaces as the IOException this method declares.
                    throw IOException("Unable to parse JSON response", e)
                }
            } else if (contentType == "image/jpeg" || contentType == "image/png" || contentType == "image/jp2" || contentType == "image/jpeg2000") {
                part = BitmapHttpResponse(headers, inputStream)
            } else if (contentType.startsWith("multipart/mixed")) {
                part = MultipartResponse(headers, inputStream)
            } else if (contentType == "text/plain") {
                part = TextHttpResponse(headers, inputStream)
            } else if (contentType == "application/octet-stream") {
                part = ByteArrayResponse(headers, inputStream)
            } else {
                throw IllegalArgumentException("Unknown content type: $contentType")
            }
            return part
        }
    }
}
