package nl.galtatia.mrtd;

import java.io.Serializable;
import java.security.spec.KeySpec;
import java.util.List;
import java.util.Map;

import nl.galtatia.mrtd.model.AccessControlStatus;
import nl.galtatia.mrtd.model.AccessControlType;
import nl.galtatia.mrtd.model.DocumentType;
import nl.galtatia.mrtd.model.VerificationStatus;

/**
 * Receives progress and results of reading a document. Each finished callback corresponds to an
 * earlier start callback.
 */
public interface MRTDCallback {

    /**
     * Called when access control is finished.
     *
     * @param type access control type
     * @param keySpec access control key spec
     * @param accessControlStatus result
     * @param extendedStatus communication status
     */
    public void onAccessControlFinished(AccessControlType type, KeySpec keySpec, AccessControlStatus accessControlStatus, ExtendedReaderStatus extendedStatus);

    /**
     * Called when access control is started.
     *
     * @param type access control type
     * @param keySpec access control key spec
     */
    public void onAccessControlStart(AccessControlType type, KeySpec keySpec);

    /**
     * Called when reading a data group is finished.
     *
     * @param dgNumber data group number
     * @param dg deserialized data group
     * @param data raw data of the file
     * @param extendedStatus communication status
     */
    public void onDGFinished(int dgNumber, Object dg, byte[] data, ExtendedReaderStatus extendedStatus);

    /**
     * Called when a piece of data group data is read.
     *
     * @param dgNumber data group number
     * @param blockSize size of the current data block (in bytes)
     * @param totalFileLength total file length (data group length in bytes)
     * @param currentOffset current offset (in bytes)
     * @param totalNumberOfBlocks total number of blocks to be received
     */
    public void onDGProgress(int dgNumber, int blockSize, int totalFileLength, int currentOffset, int totalNumberOfBlocks);

    /**
     * Called when reading a data group is started.
     *
     * @param dgNumber data group number
     */
    public void onDGStart(int dgNumber);

    /**
     * Called when reading of the document is finished.
     *
     * @param documentType the type of the document
     * @param dataGroups the data of the document
     * @param accessControlStatus result of access control
     * @param verificationStatus verification result
     * @param extendedStatus communication status
     * @param extra extra data belonging to the document
     */
    public void onDocumentFinished(DocumentType documentType, Map<Integer, InterpretedBytes<Object>> dataGroups, AccessControlStatus accessControlStatus, VerificationStatus verificationStatus, ExtendedReaderStatus extendedStatus, Serializable extra);

    /**
     * Called when reading of the document is started.
     *
     * @param documentType the type of the document
     */
    public void onDocumentStart(DocumentType documentType);

    /**
     * Called when loading and interpreting the document is finished.
     *
     * @param dataGroups the document data
     * @param extendedStatus communication status
     */
    public void onLDSFinished(Map<Integer, InterpretedBytes<Object>> dataGroups, ExtendedReaderStatus extendedStatus);

    /**
     * Called when loading the document is started.
     *
     * @param dgNumbersToBeRead list of available data groups in the document
     * @param dgLengths the length of the available data groups
     * @param dgNumberToBeRead number of data groups to be read
     * @param efCOM EF.COM file
     * @param comObject optional, interpreted EF.COM (based on the document content)
     * @param efDG15 EF.DG15
     * @param dg15Object optional, interpreted EF.DG15 (based on the document content)
     * @param accessControlStatus document access control status
     * @param verificationStatus cryptographic verificatrion status
     * @param extendedStatus communication status
     */
    public void onLDSStart(List<Integer> dgNumbersToBeRead, Map<Integer, Integer> dgLengths, int dgNumberToBeRead, byte[] efCOM, Object comObject, byte[] efDG15, Object dg15Object, AccessControlStatus accessControlStatus, VerificationStatus verificationStatus, ExtendedReaderStatus extendedStatus);

    /**
     * Called when cryptographic verification is finished.
     *
     * @param verificationStatus verification result
     * @param extendedStatus communication status
     */
    public void onVerificationFinished(VerificationStatus verificationStatus, ExtendedReaderStatus extendedStatus);

    /**
     * Called when cryptographic verification is started.
     */
    public void onVerificationStart();
}
