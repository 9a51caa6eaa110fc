/*
 * Describes one MIME request part by its headers and by a method that writes its body bytes.
 */
package nl.galtatia.iddoc.connector.http.request

import java.io.IOException
import java.io.OutputStream

interface MimeRequestPart {
    fun getHeaders(): Map<String, String>

    @Throws(IOException::class)
    fun writeTo(outputStream: OutputStream)
}
