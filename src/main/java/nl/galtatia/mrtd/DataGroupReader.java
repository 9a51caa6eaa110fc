package nl.galtatia.mrtd;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import net.sf.scuba.smartcards.CardFileInputStream;

/**
 * Internal helper for reading data groups from smart card.
 */
class DataGroupReader {

    /**
     * Reads the contents of a file in smartcard.
     * 
     * @param context reading context
     * @param dg data group number
     * @param inputStream the (open) stream to read from
     * 
     * @return the contents of the file
     * 
     * @throws IOException on error during reading
     */
    static byte[] readDataGroup(ReadingContext context,
            int dg, CardFileInputStream inputStream) throws IOException {

        /* Try the cache first */
        byte[] dataGroupBytes = context.sessionState.dataGroupCache.get(dg);
        // A cached copy is only reused if its length matches the file on the card; a shorter copy
        // is reread in full here.
        if (dataGroupBytes != null) {
            if (dataGroupBytes.length == inputStream.getLength()) {
                return dataGroupBytes;
            }
        }

        dataGroupBytes = CardServiceUtil.readBytes(inputStream, context.readerStatus);
        // Replaces any earlier partial entry for this data group.
        context.sessionState.dataGroupCache.put(dg, dataGroupBytes);
        return dataGroupBytes;
    }

    /**
     * Reads the contents of a file from the smartcard, reporting on the progress.
     * 
     * @param context reading context
     * @param dg data group number
     * @param inputStream stream to read from
     * @param chunkSize maximum chunk size for reading
     * @param length length of the file
     * @param totalReadAlready number of bytes that already were read (e.g. from another file)
     * @param totalLength total length of all files to be read (data streams)
     * 
     * @return contents of the file
     * 
     * @throws IOException on error during reading
     */
    static byte[] readDataGroupWithProgress(ReadingContext context, final int dg,
            final CardFileInputStream inputStream,
            final int chunkSize,
            final int length,
            final int totalReadAlready,
            final int totalLength) throws IOException {
        /* Try the cache first */
        final byte[] cachedBytes = context.sessionState.dataGroupCache.get(dg);
        // Same full-length rule as readDataGroup; a shorter cached copy is instead resumed below.
        if (cachedBytes != null) {
            if (cachedBytes.length == inputStream.getLength()) {
                return cachedBytes;
            }
        }

        try (ByteArrayOutputStream baos = new ByteArrayOutputStream(length)) {
            try {
                int i = 0;

                /* If we have a partial copy read that first. */
                int totalRead = totalReadAlready;
                int readAttemptLength = 0;
                // Resumes after an interrupted session: the stream is advanced past the bytes
                // already held, and only the count actually skipped is copied from the cache. For
                // example, 600 cached bytes of a 1000-byte file leave 400 bytes to read from the
                // card.
                if (cachedBytes != null && cachedBytes.length < inputStream.getLength()) {
                    readAttemptLength = (int) inputStream.skip(cachedBytes.length);
                    baos.write(cachedBytes, 0, readAttemptLength);
                    i += readAttemptLength;
                    totalRead += readAttemptLength;
                }

                // chunkSize must be positive, since a zero-length buffer would keep read returning
                // 0 and never reach end of stream.
                final byte[] buffer = new byte[chunkSize];
                while (true) {
                    int bytesRead = inputStream.read(buffer);
                    if (bytesRead == -1) {
                        break;
                    }
                    baos.write(buffer, 0, bytesRead);
                    i += bytesRead;
                    totalRead += bytesRead;

                    /* Progress feedback. */
                    context.callback.onDGProgress(dg, i, length, totalRead, totalLength);
                    // Stopping early stores the partial bytes so the next session can continue
                    // from them through the resume path above.
                    if (context.readerStatus.shouldStopReading()) {
                        /* break out early, should continue in next session */
                        byte[] result = baos.toByteArray();
                        context.sessionState.dataGroupCache.put(dg, result);
                        return result;
                    }
                }
                byte[] result = baos.toByteArray();
                context.sessionState.dataGroupCache.put(dg, result);
                return result;
            } catch (Throwable e) {
                /* Keep the bytes read so far in the cache before passing the error on. */
                context.sessionState.dataGroupCache.put(dg, baos.toByteArray());
                throw e;
            }
        }
    }

}
