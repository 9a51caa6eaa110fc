/*
 * Parses the whole body, read as UTF-8 text, as a single JSON object.
 */
package nl.galtatia.iddoc.connector.http.response

import java.io.InputStream
import org.json.JSONObject

class JsonHttpResponse(headers: Map<String, List<String>>, content: InputStream) :
    HttpResponse(headers) {
    val json = JSONObject(content.reader().readText())
}
