/*
 * Sends the bytes of an InputStream as an application/octet-stream part, copying them in chunks of
 * 10240 bytes.
 */
package nl.galtatia.iddoc.connector.http.request

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

class StreamBody(content: InputStream) : MimeRequestPart {

    private val stream = content

    override fun getHeaders(): Map<String, String> {
        return mapOf("Content-Type" to "application/octet-stream")
    }

    protected fun finalize() {
        stream.close()
    }

    @Throws(IOException::class)
    override fun writeTo(outputStream: OutputStream) {
        stream.copyTo(outputStream, 10240)
        // reset moves the stream back to its last mark, so on streams that support it a later
        // writeTo sends the same bytes again.
        stream.reset()
        outputStream.flush()
    }

}
