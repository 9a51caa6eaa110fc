package nl.galtatia.iddoc.connector.http.response

import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader

/**
 * HttpResponse implementation for plain text responses
 */
class TextHttpResponse(headers: Map<String, List<String>>, content: InputStream) :
    HttpResponse(headers) {
    /**
     * Response body as String
     */
    val text = content.bufferedReader().readText()
}
