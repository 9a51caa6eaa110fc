/*
 * Builds the document's data group index from EF.COM and EF.SOd, reusing bytes kept in the session
 * state when they still parse and otherwise reading them from the card. The SOd list fills
 * context.readTags, which drives what later steps read. The COM list fills context.fileIds, and
 * the two lists are only compared for a warning. A missing or unparseable SOd sets the reader
 * status to FAILED_FATAL and marks the verification results as failed. A COM failure is only
 * logged.
 */
package nl.galtatia.mrtd;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.sf.scuba.smartcards.CardServiceException;

import nl.galtatia.mrtd.model.DocumentType;
import nl.galtatia.mrtd.model.VerificationStatus;

import org.jmrtd.lds.SODFile;

class DocumentIndexReader implements FileOperation {
	private static final Logger logger = Logger.getLogger("nl.galtatia");
	
	private final DocumentType documentType;
	
	DocumentIndexReader(DocumentType documentType) {
		this.documentType = documentType;
	}
	
	/**
	 * Cached COM bytes are used only if they parse to a non-null object. Otherwise the bytes are
	 * read again and stored in the session, and that result is returned even if it does not parse.
	 */
	private InterpretedBytes<Object> readCom(ReadingContext context) throws CardServiceException, IOException {
		if (context.sessionState.comBytes != null) {
			InterpretedBytes<Object> comInfo = CardServiceUtil.parseCOMFile(documentType, context.sessionState.comBytes);
			if (comInfo.getInterpretedObject() != null) {
				return comInfo;
			}
		}
		context.sessionState.comBytes = CardServiceUtil.readCOMBytes(documentType, context.service);
		return CardServiceUtil.parseCOMFile(documentType, context.sessionState.comBytes);
	}
	
	/**
	 * Same reuse-or-reread rule as readCom, applied to the security object bytes.
	 */
	private InterpretedBytes<SODFile> readSod(ReadingContext context) throws CardServiceException, IOException {
		if (context.sessionState.sodBytes != null) {
			InterpretedBytes<SODFile> sodInfo = CardServiceUtil.parseSODFile(documentType, context.sessionState.sodBytes);
			if (sodInfo.getInterpretedObject() != null) {
				return sodInfo;
			}
		}
		context.sessionState.sodBytes = CardServiceUtil.readSODBytes(documentType, context.service);
		return CardServiceUtil.parseSODFile(documentType, context.sessionState.sodBytes);
	}
	
	@Override
	public void execute(ReadingContext context) {
		// Reset first so that a failed read leaves null rather than a value from an earlier run.
		context.genericFile = null;
		try {
			context.genericFile = readCom(context);
			// Turns a parse that yields no object into an exception, so it goes through the same
			// handling as a read error.
			if (context.genericFile.getInterpretedObject() == null) {
				throw new NullPointerException("Interpreted object was null");
			}
		} catch (Exception e) {
			context.handleException(e, false);
			logger.log(Level.WARNING, "Unexpected exception reading EF.COM", e);
			context.exceptionLogger.log(Level.WARNING, e);
		}
		context.sodFile = null;
		try {
			context.sodFile = readSod(context);
			if (context.sodFile.getInterpretedObject() == null) {
				throw new NullPointerException("Interpreted security object was null");
			}
		} catch (Exception e) {
			context.handleException(e, false);
			// Logs and sets the SOd reason only when the status is not already FAILED_FATAL.
			if (!(context.readerStatus == ReaderStatus.FAILED_FATAL)) {
				context.readerStatus = ReaderStatus.FAILED_FATAL.withReason(ReaderStatus.ReasonCode.COULD_NOT_READ_SOD);
				logger.log(Level.WARNING, "Unexpected exception reading EF.SOd", e);
				context.exceptionLogger.log(Level.WARNING, e);
			}
		}
		
		// readTags is emptied and left empty when the SOd cannot be interpreted, so later steps
		// read no data groups.
		context.readTags.clear();
		if (context.sodFile != null && context.sodFile.getInterpretedObject() != null) {
			context.readTags.addAll(CardServiceUtil.getDGList(context.sodFile.getInterpretedObject()));
		} else {
			logger.warning("Could not interpret EF.SOd");
			
			// Without a usable security object, all three verification results are marked
			// PRESENT_FAILED.
			context.verificationBuilder
				.withHT(VerificationStatus.Verdict.PRESENT_FAILED, VerificationStatus.ReasonCode.READ_ERROR_CONFIGURATION_FAILURE, null)
				.withDS(VerificationStatus.Verdict.PRESENT_FAILED, VerificationStatus.ReasonCode.READ_ERROR_CONFIGURATION_FAILURE)
				.withCS(VerificationStatus.Verdict.PRESENT_FAILED, VerificationStatus.ReasonCode.READ_ERROR_CONFIGURATION_FAILURE, null);
			if (!(context.readerStatus == ReaderStatus.FAILED_FATAL)) {
				context.readerStatus = ReaderStatus.FAILED_FATAL.withReason(ReaderStatus.ReasonCode.COULD_NOT_READ_SOD);
			}
		}
		
		// fileIds comes from EF.COM only. If COM is unusable it stays empty, and this is not
		// treated as fatal.
		context.fileIds.clear();
		if (context.genericFile != null && context.genericFile.getInterpretedObject() != null) {
			context.fileIds.addAll(CardServiceUtil.getDGList(documentType, context.genericFile.getInterpretedObject()));
		} else {
			logger.info("Could not interpret EF.COM");
		}
		
		// A mismatch is only logged. For example, if COM lists [1, 2, 14] and SOd lists [1, 2], a
		// warning is logged, and DG14 is not read because readTags, taken from SOd, lacks it.
		if (!context.readTags.equals(context.fileIds)) {
			logger.warning("Datagroup list reported in document index is different from datagroup list reported in security object, document index is reporting " + context.fileIds + ", security object is reporting " + context.readTags);
		}
	}
}
