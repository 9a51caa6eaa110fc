/*
 * Wraps this stream in a LineReader so lines can be read from it.
 */
package nl.galtatia.iddoc.connector.http.util

import java.io.InputStream

fun InputStream.asLineReader(): LineReader {
    return LineReader(this)
}
