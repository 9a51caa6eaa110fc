/*
 * Lets a reader take at most a fixed number of bytes from another stream, counting bytesLeft down
 * on each read or skip. Once the count reaches zero, every read returns -1 without touching the
 * wrapped stream. close() leaves that stream open, so the bytes past the limit can still be read
 * from it elsewhere.
 */
package nl.galtatia.iddoc.connector.http.util

import java.io.IOException
import java.io.InputStream

/**
 * Input stream wrapper that enforces a pre-defined maximum number of bytes that may be read from it.
 */
class LimitedInputStream(private val wrapped: InputStream, private var bytesLeft: Long) :
    InputStream() {

    @Throws(IOException::class)
    override fun read(): Int {
        if (bytesLeft == 0L) {
            return -1
        }
        val result = wrapped.read()
        // End of stream from the wrapped stream leaves the count unchanged.
        if (result >= 0) bytesLeft--
        return result
    }

    @Synchronized
    @Throws(IOException::class)
    override fun reset() {
        throw UnsupportedOperationException("Mark not supported")
    }

    override fun markSupported(): Boolean {
        return false
    }

    override fun available(): Int {
        // Reports no more than the bytes still allowed, e.g. 100 available with 40 left gives 40.
        return Math.min(wrapped.available().toLong(), bytesLeft).toInt()
    }

    override fun mark(readlimit: Int) {
        throw UnsupportedOperationException("Mark not supported")
    }

    override fun skip(byteCount: Long): Long {
        val maxSkip = Math.min(byteCount, bytesLeft)
        var skipped = wrapped.skip(maxSkip)
        // Only the bytes the wrapped stream actually skipped are deducted.
        bytesLeft -= skipped
        return skipped
    }

    @Throws(IOException::class)
    override fun read(buffer: ByteArray): Int {
        if (bytesLeft == 0L) {
            return -1
        }
        // Fills from the start of buffer, reading at most bytesLeft bytes.
        val maxSize = Math.min(bytesLeft, buffer.size.toLong()).toInt()
        var numRead = wrapped.read(buffer, 0, maxSize)
        if (numRead > 0) bytesLeft -= numRead.toLong()
        return numRead
    }

    @Throws(IOException::class)
    override fun read(buffer: ByteArray, byteOffset: Int, byteCount: Int): Int {
        if (bytesLeft == 0L) {
            return -1
        }
        val maxSize = Math.min(bytesLeft.toInt(), byteCount)
        val numRead = wrapped.read(buffer, byteOffset, maxSize)
        if (numRead > 0) bytesLeft -= numRead.toLong()
        return numRead
    }

    @Throws(IOException::class)
    override fun close() {
        // Do nothing
    }
}
