package nl.galtatia.iddoc.connector.http.util

import java.io.IOException
import java.io.InputStream
import java.io.Reader

/**
 * Reader implementation that reads lines from an InputStream
 */
class LineReader(private val stream: InputStream) : Reader() {

    /**
     * Read a line from the inputstream. Eventual newline characters are removed from the result.
     *
     * @return the line as a String, or null if EOF reached before any character was read
     * @throws IOException
     */
    @Throws(IOException::class)
    fun readLine(): String? {
        // Each byte becomes one char, so multi-byte characters are not decoded.
        val result = StringBuilder()
        while (true) {
            val read = stream.read()
            if (read == -1) {
                return if (result.isEmpty()) null else result.toString()
            }
            val c = Character.toChars(read)[0]
            // '\n' ends a line, and '\r' is dropped wherever it appears, so both CRLF and LF
            // endings work.
            if (c == '\n') {
                return result.toString()
            } else if (c != '\r') {
                result.append(c)
            }
        }
    }

    /**
     * Only line-wise reading is supported.
     */
    override fun read(buffer: CharArray, offset: Int, count: Int): Int {
        throw UnsupportedOperationException("Not implemented, use readLine")
    }

    /**
     * Close the reader and the underlying stream.
     *
     * @throws IOException
     */
    @Throws(IOException::class)
    override fun close() {
        stream.close()
    }
}
