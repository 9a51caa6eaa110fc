package nl.galtatia.iddoc.connector.http.request

import java.io.IOException
import java.io.OutputStream
import java.io.OutputStreamWriter

/**
 * One request inside a batch: an application/http part holding the request line, the headers of
 * the wrapped body, a blank line and the body.
 */
class HttpRequestPart(
    private val method: String,
    private val path: String,
    private val body: MimeRequestPart
) : MimeRequestPart {

    override fun getHeaders(): Map<String, String> {
        return mapOf("Content-Type" to "application/http", "Content-Transfer-Encoding" to "binary")
    }

    @Throws(IOException::class)
    override fun writeTo(outputStream: OutputStream) {
        val writer = OutputStreamWriter(outputStream)
        // For example "POST /path HTTP/1.1", followed by the wrapped body's own headers.
        writer.write("$method $path HTTP/1.1\r\n")
        body.getHeaders().forEach { (name, value) -> writer.write("$name: $value\r\n") }
        writer.write("\r\n")
        // Flushed because the body writes straight to outputStream; without this, the request line
        // and headers could land after the body.
        writer.flush()
        body.writeTo(outputStream)
    }
}
