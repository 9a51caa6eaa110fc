/*
 * Serialises any object to UTF-8 JSON with a default Gson instance and sends the result as an
 * application/json part.
 */
package nl.galtatia.iddoc.connector.http.request

import com.google.gson.Gson
import java.io.IOException
import java.io.OutputStream
import java.nio.charset.StandardCharsets

class ObjectBody(any: Any) : MimeRequestPart {

    private val payload = any

    override fun getHeaders(): Map<String, String> {
        return mapOf("Content-Type" to "application/json")
    }

    @Throws(IOException::class)
    override fun writeTo(outputStream: OutputStream) {
        outputStream.write(Gson().toJson(payload).toByteArray(StandardCharsets.UTF_8))
    }

}
