package nl.galtatia.mrtd;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.sf.scuba.smartcards.CardFileInputStream;

import nl.galtatia.mrtd.model.DocumentType;

import org.jmrtd.lds.SODFile;

/**
 * Reads the unprotected data groups from an ID document that are allowed by the reader configuration,
 * and holds the helpers for reading data groups from smart card.
 */
class DataGroupReader implements FileOperation {
	private static final Logger logger = Logger.getLogger("nl.galtatia");
	
	private final DocumentType documentType;
	private final ReaderConfig readerConfig;
	private final FeatureDetector featureDetector;
	
	DataGroupReader(DocumentType documentType, ReaderConfig readerConfig, FeatureDetector featureDetector) {
		this.documentType = documentType;
		this.readerConfig = readerConfig;
		this.featureDetector = featureDetector;
	}
	
	@Override
	public void execute(ReadingContext context) throws Exception {
		// Every push onto the status stack is paired with exactly one pop; the collector pushed
		// here covers only the inspection and feature detection, and is popped before the LDS
		// callback.
		context.statusBuilderStack.push(new ReaderStatusCollector());
		// Only the data groups in filesRead are opened; a group whose stream cannot be opened is
		// left out of the map, so it adds nothing to the lengths or the LDS total.
		Map<Integer, CardFileInputStream> inputStreams = inspectDataGroups(context, documentType, readerConfig.getMaxBufferBlockSize(), context.filesRead);
		featureDetector.detectVerificationFeatures(documentType, context.readTags, inputStreams.keySet(), context.securityInfos, context.verificationBuilder);
		ExtendedReaderStatus readerStatus = context.statusBuilderStack.pop().setReaderStatus(context.readerStatus).build();
		// Lengths come from the opened streams, so the total passed to onLDSStart covers only
		// groups that could be opened.
		Map<Integer, Integer> dataGroupLengths = CardServiceUtil.getDataGroupLengths(inputStreams);
		int ldsLength = CardServiceUtil.getLDSLength(dataGroupLengths);
		
		// This second collector stays on the stack for the whole buffering phase and is popped in
		// the finally block, so onLDSFinished is reported even when buffering throws.
		context.statusBuilderStack.push(new ReaderStatusCollector());
		context.callback.onLDSStart(context.readTags,
						dataGroupLengths,
						ldsLength,
						context.genericFile == null ? null : context.genericFile.getRawBytes(),
						context.genericFile == null ? null : context.genericFile.getInterpretedObject(),
						context.sodFile == null ? null : context.sodFile.getRawBytes(),
						context.sodFile == null ? null : context.sodFile.getInterpretedObject(),
						context.accessControlBuilder.build(),
						context.verificationBuilder.build(),
						readerStatus);
		try {
			bufferDataGroups(context, readerConfig, context.filesRead, ldsLength, inputStreams, context.fileCache);
		} catch (Exception e) {
			context.handleException(e, true);
			// A fatal status set earlier is kept, so its more specific reason code is not replaced
			// by UNKNOWN.
			if (!(context.readerStatus == ReaderStatus.FAILED_FATAL)) {
				context.readerStatus = ReaderStatus.FAILED_FATAL.withReason(ReaderStatus.ReasonCode.UNKNOWN);
				logger.log(Level.WARNING, "Unexpected exception during buffering", e);
				context.exceptionLogger.log(Level.WARNING, e);
			}
		} finally {
			// A recoverable failure from the last data group is not carried into the final LDS
			// status.
			if (context.readerStatus == ReaderStatus.FAILED_CAN_CONTINUE) {
				context.readerStatus = ReaderStatus.READING.withReason(ReaderStatus.ReasonCode.FINE);
			}
			ExtendedReaderStatus status = context.statusBuilderStack.pop().setReaderStatus(context.readerStatus).build();
			context.callback.onLDSFinished(context.fileCache, status);
		}
	}
	
	/**
	 * For each data group that should be read, open an inputstream.
	 * 
	 * @param context the reading context.
	 * @param documentType the document type to get the data group from.
	 * @param maxBlock the maximum block size to use.
	 * @param dgs the data groups to open.
	 * 
	 * @return the open inputstreams, by data group number.
	 */
	private Map<Integer, CardFileInputStream> inspectDataGroups(ReadingContext context, DocumentType documentType, int maxBlock, List<Integer>dgs) {
		// A TreeMap keeps the streams ordered by data group number.
		TreeMap<Integer, CardFileInputStream> inputStreams = new TreeMap<Integer, CardFileInputStream>();
		for (int dgNumber : dgs) {
			try {
				short dgFID = CardServiceUtil.lookupFIDByDataGroupNumber(documentType, dgNumber);
				CardFileInputStream inputStream = CardServiceUtil.getInputStream(context.service, dgFID, maxBlock, context.readerStatus);
				if (inputStream != null) {
					inputStreams.put(dgNumber, inputStream);
				}
			} catch (Exception e) {
				// Passing false keeps one failing data group from ending the inspection of the
				// others.
				context.handleException(e, false);
				logger.log(Level.WARNING, "Exception while inspecting EF.DG" + dgNumber, e);
				context.exceptionLogger.log(Level.WARNING, e);
			}
		}
		return inputStreams;
	}
	
	private void bufferDataGroups(ReadingContext context, ReaderConfig config, List<Integer> dgs, int ldsLength, Map<Integer, CardFileInputStream> inputStreams, Map<Integer, InterpretedBytes<Object>> fileCache) {
		// A recoverable failure from an earlier step is cleared so it does not stop buffering
		// before it starts.
		if (context.readerStatus == ReaderStatus.FAILED_CAN_CONTINUE) {
			context.readerStatus = ReaderStatus.READING.withReason(ReaderStatus.ReasonCode.FINE);
		}
		for (int dgNumber : dgs) {
			int chunkSize = config.getProgressReportingChunkSize();
			// Once the status asks to stop, the remaining groups are skipped without any onDGStart
			// or onDGFinished callback.
			if (!context.readerStatus.shouldStopReading()) {
				bufferDataGroup(context, documentType, dgNumber, ldsLength, chunkSize, inputStreams.get(dgNumber), fileCache);
			}
		}
	}

	/**
	 * Reports one data group through onDGStart and onDGFinished, reusing a cached copy when one
	 * exists, and always closes the stream it was given.
	 */
	private void bufferDataGroup(ReadingContext context, DocumentType documentType, int dgNumber, int ldsLength, int chunkSize, CardFileInputStream inputStream, Map<Integer, InterpretedBytes<Object>> fileCache) {
		InterpretedBytes<Object> fileInfo = null;
		byte[] rawBytes = null;
		Object interpretedObject = null;
		try {
			try {
				context.statusBuilderStack.push(new ReaderStatusCollector());
				context.callback.onDGStart(dgNumber);
				// A group already in the cache, such as DG14 stored by Dg14Reader, is returned
				// from there and not read from the card again.
				if (fileCache.containsKey(dgNumber)) {
					fileInfo = fileCache.get(dgNumber);
					rawBytes = fileInfo.getRawBytes();
					interpretedObject = fileInfo.getInterpretedObject();
				} else {
					// A group listed for reading whose stream could not be opened ends here, and
					// the failure goes through the same handling as a read error.
					if (inputStream == null) {
						throw new IllegalArgumentException("Inputstream was null, datagroup " + dgNumber + " could not be read");
					}
					int length = inputStream.getLength();
					if (CardServiceUtil.shouldReportProgress(documentType, dgNumber)) {
						rawBytes = DataGroupReader.readDataGroupWithProgress(context, dgNumber, inputStream, chunkSize, length, 0, ldsLength);
					} else {
						rawBytes = DataGroupReader.readDataGroup(context, dgNumber, inputStream);
					}
					interpretedObject = CardServiceUtil.interpretDataGroup(documentType, dgNumber, rawBytes);
					fileInfo = new InterpretedBytes<Object>(rawBytes, interpretedObject);
					// Only a fully read group goes into the cache; a failed read is reported but
					// never cached.
					fileCache.put(dgNumber, fileInfo);
				}
			} catch (Exception e) {
				context.handleException(e, true);
				logger.log(Level.WARNING, "Unexpected exception", e);
				context.exceptionLogger.log(Level.WARNING, e);
				// After a failure rawBytes and interpretedObject may be null or partly set, and
				// that is what onDGFinished receives.
				fileInfo = new InterpretedBytes<Object>(rawBytes, interpretedObject);
			}
		} catch (Throwable t) {
			// Report the data group as finished before passing the failure on
			ExtendedReaderStatus status = context.statusBuilderStack.pop().setReaderStatus(context.readerStatus).build();
			context.callback.onDGFinished(dgNumber, interpretedObject, rawBytes, status);
			if (context.readerStatus == ReaderStatus.FAILED_CAN_CONTINUE) {
				context.readerStatus = ReaderStatus.READING.withReason(ReaderStatus.ReasonCode.FINE);
			}
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException ioe) {
					logger.log(Level.FINEST, "Closing stream failed", ioe);
				}
			}
			throw t;
		}
		ExtendedReaderStatus status = context.statusBuilderStack.pop().setReaderStatus(context.readerStatus).build();
		context.callback.onDGFinished(dgNumber, interpretedObject, rawBytes, status);
		// A recoverable failure is limited to this data group, so the next one starts from a
		// normal READING status.
		if (context.readerStatus == ReaderStatus.FAILED_CAN_CONTINUE) {
			context.readerStatus = ReaderStatus.READING.withReason(ReaderStatus.ReasonCode.FINE);
		}
		if (inputStream != null) {
			try {
				inputStream.close();
			} catch (IOException ioe) {
				logger.log(Level.FINEST, "Closing stream failed", ioe);
			}
		}
	}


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
