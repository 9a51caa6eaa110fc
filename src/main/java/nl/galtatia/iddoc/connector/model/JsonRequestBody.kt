/*
 * Sends a JSONObject as a request body part with an application/json content type.
 */
package nl.galtatia.iddoc.connector.model

import java.io.OutputStream
import java.io.OutputStreamWriter
import nl.galtatia.iddoc.connector.http.request.MimeRequestPart
import org.json.JSONObject

/**
 * MimeRequestPart that writes a JSON object as request body
 */
class JsonRequestBody(private val json: JSONObject) : MimeRequestPart {

    override fun getHeaders(): Map<String, String> {
            val headers: MutableMap<String, String> =
                HashMap()
            headers["Content-Type"] = "application/json"
            return headers
        }

    override fun writeTo(outputStream: OutputStream) {
        // The writer is flushed but not closed, so outputStream stays open for the caller; it
        // encodes with the platform default charset.
        val writer = OutputStreamWriter(outputStream)
        writer.write(json.toString())
        writer.flush()
    }
}
