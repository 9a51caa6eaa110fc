/*
 * Keeps a response body as raw bytes, read to the end of the stream at construction.
 */
package nl.galtatia.iddoc.connector.http.response

import java.io.InputStream

class ByteArrayResponse(headers: Map<String, List<String>>, content: InputStream) :
    HttpResponse(headers) {
    val body = content.readBytes()
}
