package nl.galtatia.iddoc.connector.http.util

import java.io.InputStream

/**
 * InputStream implementation that "wraps" around the specified inputstream and terminates
 * at the boundary indicated by the boundary String.
 */
class BoundaryInputStream(
    private val wrapped: InputStream,
    boundary: String
) :
    InputStream() {
    /**
     * Holds "\r\n--" plus the boundary in UTF-8, so a boundary only matches at the start of a
     * line.
     */
    private val boundaryBytes: ByteArray
    /**
     * Finds the index of the begin of the needle in the haystack.
     *
     * @param needle the needle to find
     * @param haystack the haystack in which to look for the needle
     * @param limit the maximum index into the haystack
     * @return the index of the begin of the needle in the haystack. -1 if not found.
     */
    private fun indexOf(needle: ByteArray, haystack: ByteArray, limit: Int): Int {
        // Candidates start below min(limit, haystack.size), so a match may begin only within the
        // bytes actually read. A match that would run past the haystack end is rejected by the
        // inner check.
        for (i in 0 until Math.min(limit, haystack.size)) {
            var needleInHaystack = true
            for (j in needle.indices) {
                if (i + j >= haystack.size || haystack[i + j] != needle[j]) {
                    needleInHaystack = false
                    break
                }
            }
            if (needleInHaystack) {
                return i
            }
        }
        return -1
    }

    /**
     * Reads from the wrapped stream until buf is full or EOF is hit.
     *
     * @return the number of bytes read, -1 if EOF was hit before any byte.
     */
    private fun readAhead(buf: ByteArray): Int {
        var total = 0
        while (total < buf.size) {
            val n = wrapped.read(buf, total, buf.size - total)
            if (n == -1) {
                break
            }
            total += n
        }
        return if (total == 0) -1 else total
    }

    /**
     * Peeks boundaryBytes.size bytes under a mark, then rewinds and advances exactly one byte, so
     * the wrapped stream moves one byte per call whatever was peeked.
     */
    override fun read(): Int {
        // Mark the current position
        wrapped.mark(boundaryBytes.size)
        //
        // Check if we've hit the boundary by reading ahead boundaryBytes.size
        //
        val buf = ByteArray(boundaryBytes.size)
        val numBytes = readAhead(buf)
        //
        // Restore the stream to the original position and skip one byte
        wrapped.reset()
        wrapped.skip(1)
        // A short peek cannot hold the whole boundary, so its first byte is returned as plain
        // data.
        if (numBytes > 0 && numBytes != boundaryBytes.size) {
            // A short read-ahead is treated as data
            return buf[0].toInt() and 0xFF
        }
        // The wrapped stream is at EOF with no closing boundary, so the part also ends here.
        if (numBytes == -1) {
            // Found EOF without a boundary at the end, treat this as EOF
            return -1
        }
        // read out boundary, check for end of stream
        val foundAt =
            indexOf(boundaryBytes, buf, numBytes)
        if (foundAt == -1) {
            return buf[0].toInt() and 0xFF
        }
        // The peek buffer equals the boundary length, so a full match can only sit at index 0. A
        // positive index never happens, and this branch returns data like the one above.
        if (foundAt > 0) {
            return buf[0].toInt() and 0xFF
        }
        // The boundary starts at the current position, so the part ends. The wrapped stream has
        // still moved one byte past it.
        return -1
    }

    /**
     * Reads through this stream, so skipping stops at the end of the part.
     */
    override fun skip(byteCount: Long): Long {
        var skipped = 0L
        val skipBuf = ByteArray(DEFAULT_BUFFER_SIZE)
        while (skipped < byteCount) {
            val n = read(skipBuf, 0, Math.min(skipBuf.size.toLong(), byteCount - skipped).toInt())
            if (n == -1) {
                break
            }
            skipped += n
        }
        return skipped
    }

    override fun read(buffer: ByteArray): Int {
        return read(buffer, 0, buffer.size)
    }

    /**
     * Peeks byteCount + boundary length - 1 bytes, enough to see a boundary that starts anywhere
     * within the next byteCount bytes. For example, with byteCount 10 and a 6-byte boundary, 15
     * bytes are peeked.
     */
    override fun read(buffer: ByteArray, byteOffset: Int, byteCount: Int): Int {
        if (byteCount == 0) {
            return 0
        }
        //
        // Mark current position and make a buffer to read to
        //
        wrapped.mark(byteCount + boundaryBytes.size - 1)
        // readAhead(buf) may return fewer bytes than requested at EOF. numBytes, not buf.size,
        // limits the search and the copy.
        val buf = ByteArray(byteCount + boundaryBytes.size - 1)
        //
        // Attempt to read ahead, to see if we have a boundary
        //
        val numBytes = readAhead(buf)
        //
        // Restore the position; -1 means EOF has been hit
        //
        wrapped.reset()
        if (numBytes == -1) {
            return -1
        }
        //
        // Look for boundary
        //
        val foundAt =
            indexOf(boundaryBytes, buf, numBytes)
        // Only the bytes before the boundary are copied and consumed. The boundary stays in the
        // wrapped stream, so the next call finds it at index 0 and returns -1.
        if (foundAt > 0 && foundAt <= byteCount) {
            //
            // Boundary found within target buffer size, read up to the boundary
            //
            wrapped.skip(foundAt.toLong())
            System.arraycopy(buf, 0, buffer, byteOffset, foundAt)
            return foundAt
        } else if (foundAt == 0) {
            //
            // Boundary at the current position, treat this as the end of the part
            //
            return -1
        }
        //
        // No boundary found within read-ahead buf, read until this point
        //

        // Validate numBytes and byteCount to prevent IndexOutOfBoundException
        val willBeReadBytes = Math.min(numBytes, byteCount)
        // Bytes beyond byteCount were only peeked, and the reset leaves them unread for the next
        // call.
        wrapped.skip(willBeReadBytes.toLong())
        System.arraycopy(buf, 0, buffer, byteOffset, willBeReadBytes)
        return willBeReadBytes
    }

    /**
     * This stream's mark and reset do nothing, because the wrapped stream's mark is already used
     * for read-ahead.
     */
    override fun markSupported(): Boolean {
        return false
    }

    override fun mark(readlimit: Int) {
        // Mark is not supported
    }

    @Synchronized
    override fun reset() {
        // Reset is not supported
    }

    /**
     * Always 0, because the number of bytes left before the boundary is unknown without reading
     * ahead.
     */
    override fun available(): Int {
        return 0
    }

    /**
     * The wrapped stream is left open so that reading can continue past this part.
     */
    override fun close() {
        // Don't close the wrapped stream
    }

    /**
     * Constructs a BoundaryInputStream
     *
     * @param boundary the boundary that delimits the part in the inputstream
     */
    init {
        //
        // Support mark/unwind, or bust
        //
        require(wrapped.markSupported()) { "Supplied inputstream must support mark/reset" }
        //
        // Construct our boundary, preceded by CRLF
        //
        val bound = "\r\n--$boundary"
        // UTF-8 keeps the boundary bytes independent of the platform's default charset.
        boundaryBytes = bound.toByteArray(Charsets.UTF_8)
    }
}
