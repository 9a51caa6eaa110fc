/*
 * Implements every MRTDCallback method with an empty body. A listener can extend it and override
 * only the reading events it needs, and all other events are ignored.
 */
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
 * The class is concrete rather than abstract, so an instance can be passed directly as a callback
 * that does nothing. It keeps no state and holds no reference to any keys, bytes or data groups
 * passed in.
 */
public class MRTDCallbackAdapter implements MRTDCallback {

    @Override
    public void onAccessControlFinished(AccessControlType type, KeySpec keySpec, AccessControlStatus accessControlStatus, ExtendedReaderStatus extendedStatus) {
    }

    @Override
    public void onAccessControlStart(AccessControlType type, KeySpec keySpec) {
    }

    @Override
    public void onDGFinished(int dgNumber, Object dg, byte[] data, ExtendedReaderStatus extendedStatus) {
    }

    @Override
    public void onDGProgress(int dgNumber, int blockSize, int totalFileLength, int currentOffset, int totalNumberOfBlocks) {
    }

    @Override
    public void onDGStart(int dgNumber) {
    }

    /**
     * An override here receives the same data-group map type that InterpreterUtil.interpret builds
     * and that toDataGroupBytes turns back into raw bytes.
     */
    @Override
    public void onDocumentFinished(DocumentType documentType, Map<Integer, InterpretedBytes<Object>> dataGroups, AccessControlStatus accessControlStatus, VerificationStatus verificationStatus, ExtendedReaderStatus extendedStatus, Serializable extra) {
    }

    @Override
    public void onDocumentStart(DocumentType documentType) {
    }

    @Override
    public void onLDSFinished(Map<Integer, InterpretedBytes<Object>> dataGroups, ExtendedReaderStatus extendedStatus) {
    }

    @Override
    public void onLDSStart(List<Integer> dgNumbersToBeRead, Map<Integer, Integer> dgLengths, int dgNumberToBeRead, byte[] efCOM, Object comObject, byte[] efDG15, Object dg15Object, AccessControlStatus accessControlStatus, VerificationStatus verificationStatus, ExtendedReaderStatus extendedStatus) {
    }

    @Override
    public void onVerificationFinished(VerificationStatus verificationStatus, ExtendedReaderStatus extendedStatus) {
    }

    @Override
    public void onVerificationStart() {
    }

}
