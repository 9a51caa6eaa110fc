/*
 * Builds a multipart/mixed body from parts kept in the order they were added. A random UUID
 * boundary appears both in the Content-Type header and in every delimiter line. The delimiters and
 * headers go through a writer, while each part body is written straight to the raw stream.
 */
package nl.galtatia.iddoc.connector.http.request

import java.io.IOException
import java.io.OutputStream
import java.io.OutputStreamWriter
import java.io.Writer
import java.util.LinkedList
import java.util.UUID

class MultipartBody : MimeRequestPart {

    private val boundary = UUID.randomUUID().toString()
    private val parts = LinkedList<MimeRequestPart>()

    fun addPart(part: MimeRequestPart): MultipartBody {
        parts.add(part)
        return this
    }

    override fun getHeaders(): Map<String, String> {
        return mapOf("Content-Type" to "multipart/mixed; boundary=$boundary")
    }

    @Throws(IOException::class)
    override fun writeTo(outputStream: OutputStream) {
        val writer = OutputStreamWriter(outputStream)

        parts.forEach { part -> writePart(writer, outputStream, part) }

        // The closing delimiter ends with two dashes, and with no parts this line is the whole
        // output.
        writer.write("\r\n")
        writer.write("--")
        writer.write(boundary)
        writer.write("--")
        writer.write("\r\n")
        writer.flush()
    }

    private fun writePart(writer: Writer, outputStream: OutputStream, mimeRequestPart: MimeRequestPart) {
        writer.write("\r\n")
        writer.write("--")
        writer.write(boundary)
        writer.write("\r\n")

        mimeRequestPart.getHeaders().forEach { (name, value) ->
            writer.write(name)
            writer.write(": ")
            writer.write(value)
            writer.write("\r\n")
        }
        writer.write("\r\n")
        // The flush puts the buffered delimiter and headers on the stream before the part writes
        // its own bytes directly.
        writer.flush()

        mimeRequestPart.writeTo(outputStream)

    }
}
