package nl.galtatia.mrtd.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Aggregates status code counts for different NFC communication phases during a session.
 * <p>
 * This class tracks the frequency of specific NFC communication status codes across different
 * phases of the communication process (e.g., access control, verification, document reading).
 * Each phase stores a list of {@link NFCCommunicationStatusCodeCount} instances, each representing
 * a unique status code and its count.
 */
public class NFCCommunicationStatusCodeCounts implements Serializable {

    private static final long serialVersionUID = 564966L;

    private List<NFCCommunicationStatusCodeCount> accessControl;
    private List<NFCCommunicationStatusCodeCount> document;
    private List<NFCCommunicationStatusCodeCount> ldsBuffering;
    private List<NFCCommunicationStatusCodeCount> verification;

    /**
     * Initializes empty lists for each NFC communication phase.
     */
    public NFCCommunicationStatusCodeCounts() {
        // Every list starts empty, so the getters return non-null lists until a setter puts null
        // in.
        accessControl = new ArrayList<>();
        ldsBuffering = new ArrayList<>();
        verification = new ArrayList<>();
        document = new ArrayList<>();
    }

    /**
     * Returns the list of access control phase status code counts.
     *
     * @return a list of {@link NFCCommunicationStatusCodeCount}
     */
    public List<NFCCommunicationStatusCodeCount> getAccessControl() {
        return accessControl;
    }

    /**
     * Returns the list of document phase status code counts.
     *
     * @return a list of {@link NFCCommunicationStatusCodeCount}
     */
    public List<NFCCommunicationStatusCodeCount> getDocument() {
        return document;
    }

    /**
     * Returns the list of LDS buffering phase status code counts.
     *
     * @return a list of {@link NFCCommunicationStatusCodeCount}
     */
    public List<NFCCommunicationStatusCodeCount> getLdsBuffering() {
        return ldsBuffering;
    }

    /**
     * Returns the list of verification phase status code counts.
     *
     * @return a list of {@link NFCCommunicationStatusCodeCount}
     */
    public List<NFCCommunicationStatusCodeCount> getVerification() {
        return verification;
    }

    /**
     * Sets the list of access control phase status code counts.
     *
     * @param accessControl a list of {@link NFCCommunicationStatusCodeCount}
     */
    public void setAccessControl(List<NFCCommunicationStatusCodeCount> accessControl) {
        // The list is stored as given, with no copy and no check for null.
        this.accessControl = accessControl;
    }

    /**
     * Sets the list of document phase status code counts.
     *
     * @param document a list of {@link NFCCommunicationStatusCodeCount}
     */
    public void setDocument(List<NFCCommunicationStatusCodeCount> document) {
        this.document = document;
    }

    /**
     * Sets the list of LDS buffering phase status code counts.
     *
     * @param ldsBuffering a list of {@link NFCCommunicationStatusCodeCount}
     */
    public void setLdsBuffering(List<NFCCommunicationStatusCodeCount> ldsBuffering) {
        this.ldsBuffering = ldsBuffering;
    }

    /**
     * Sets the list of verification phase status code counts.
     *
     * @param verification a list of {@link NFCCommunicationStatusCodeCount}
     */
    public void setVerification(List<NFCCommunicationStatusCodeCount> verification) {
        this.verification = verification;
    }
}
