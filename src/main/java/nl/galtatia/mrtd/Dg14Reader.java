/*
 * Reads EF.DG14 when it is among the data groups chosen from context.readTags, and only if it
 * falls in the unprotected set. It caches the raw bytes and hands them to the optional EAC-CA
 * callback. It then parses them as a DG14File and adds its security infos to the context. Read and
 * parse failures are reported through the context, and execution continues.
 */
package nl.galtatia.mrtd;

import java.io.ByteArrayInputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.sf.scuba.smartcards.CardFileInputStream;

import nl.galtatia.mrtd.model.DocumentType;

import org.jmrtd.lds.icao.DG14File;

class Dg14Reader implements FileOperation {
    private static final Logger logger = Logger.getLogger("nl.galtatia");
    
    private final DocumentType documentType;
    private final ReaderConfig readerConfig;
    private final EACCACallbacks eacCallbacks;
    
    Dg14Reader(DocumentType documentType, ReaderConfig readerConfig, EACCACallbacks eacCallbacks) {
        this.documentType = documentType;
        this.readerConfig = readerConfig;
        this.eacCallbacks = eacCallbacks;
    }
    
    @Override
    public void execute(ReadingContext context) throws Exception {
        // Derives the lists from context.readTags, so readTags must already be filled, as
        // DocumentIndexReader does from the security object, or nothing is read.
        context.filesToRead = CardServiceUtil.getOnlyAllowedDGs(documentType, context.readTags, readerConfig.getAllowedFileList());
        context.filesRead = CardServiceUtil.getUnprotectedDataGroupNumbers(documentType, context.filesToRead);
        context.filesSkipped = CardServiceUtil.getProtectedDataGroupNumbers(documentType, context.filesToRead);
        // Cleared on every run, even when DG14 is not read, so security infos from an earlier run
        // never remain.
        context.securityInfos.clear();
        if (context.filesRead.contains(14)) {
            short fid = CardServiceUtil.lookupFIDByDataGroupNumber(documentType, 14);
            // A null stream means the file could not be opened, and then nothing is cached for
            // DG14.
            CardFileInputStream inputStream = CardServiceUtil.getInputStream(context.service, fid, 223, context.readerStatus);
            if (inputStream != null) {
                byte[] rawData = DataGroupReader.readDataGroup(context, 14, inputStream);
                // Caches the raw bytes with no interpretation first, so they stay available if
                // parsing fails; a successful parse replaces this entry.
                context.fileCache.put(14, new InterpretedBytes<Object>(rawData, null));
                try {
                    if (eacCallbacks != null) {
                        try {
                            eacCallbacks.handleDG14(rawData);
                        } catch (Throwable t) {
                            logger.log(Level.WARNING, "Unexpected exception in EAC-CA callback", t);
                            context.exceptionLogger.log(Level.WARNING, t);
                        }
                    }
                    DG14File dg14File = new DG14File(new ByteArrayInputStream(rawData));
                    context.fileCache.put(14, new InterpretedBytes<Object>(rawData, dg14File));
                    context.securityInfos.addAll(dg14File.getSecurityInfos());
                } catch (Exception e) {
                    context.handleException(e, false);
                    logger.log(Level.WARNING, "Unexpected exception reading EF.DG14", e);
                    context.exceptionLogger.log(Level.WARNING, e);
                }
            }
        }
    }
}
