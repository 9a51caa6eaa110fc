/*
 * Holds the statistics of one NFC read: the list of attempts, find and read times, the Type A and
 * Type B flags, tag found and lost timestamps, tag technologies, per-phase status code counts and
 * per-phase performance metrics. The constructor starts every list empty and creates fresh count
 * and metric holders, so these getters return non-null objects until a setter replaces them. The
 * getters hand out the stored lists themselves, so callers record events by appending to them in
 * place.
 */
package nl.galtatia.mrtd.model;

import java.util.ArrayList;
import java.util.List;

public class NFC extends Timestamped<NFC> {

    private static final long serialVersionUID = 12733458L;
    /**
     * Kept in the order callers append; the setter swaps in the caller's own list rather than a
     * copy.
     */
    private List<NFCAttempt> attempts;
    /**
     * Boxed so that null can mean no find time was recorded, as opposed to zero.
     */
    private Long findTime;
    /**
     * Boxed Boolean with three states: null while the tag type has not been set, otherwise true or
     * false.
     */
    private Boolean NFCTypeA;
    private Boolean NFCTypeB;
    private NFCCommunicationStatusCodeCounts nfcCommunicationStatusCodeCounts;
    private NFCPerformanceMetrics nfcPerformanceMetrics;
    /**
     * Primitive int, so it starts at 0 and can never hold null, unlike the boxed getter and setter
     * around it.
     */
    private int readAttempts;
    private Long readTime;
    private List<Long> tagFoundTimestamps;
    private List<Long> tagLostTimestamps;
    private List<String> tagTechnology;
    private boolean extendedLengthFallbackTriggered;

    /**
     * Passes its own class to the Timestamped parent, then creates each collection and nested
     * holder so a new instance can be filled in without null checks.
     */
    public NFC() {
        super(NFC.class);
        attempts = new ArrayList<>();
        nfcPerformanceMetrics = new NFCPerformanceMetrics();
        nfcCommunicationStatusCodeCounts = new NFCCommunicationStatusCodeCounts();
        tagFoundTimestamps = new ArrayList<>();
        tagLostTimestamps = new ArrayList<>();
        tagTechnology = new ArrayList<>();
    }

    public List<NFCAttempt> getAttempts() {
        return attempts;
    }

    public Long getFindTime() {
        return findTime;
    }

    public Boolean getNFCTypeA() {
        return NFCTypeA;
    }

    public Boolean getNFCTypeB() {
        return NFCTypeB;
    }

    public NFCCommunicationStatusCodeCounts getNfcCommunicationStatusCodeCounts() {
        return nfcCommunicationStatusCodeCounts;
    }

    public NFCPerformanceMetrics getNfcPerformanceMetrics() {
        return nfcPerformanceMetrics;
    }

    /**
     * Boxes the primitive counter, so the result is never null.
     */
    public Integer getReadAttempts() {
        return readAttempts;
    }

    public Long getReadTime() {
        return readTime;
    }

    public List<Long> getTagFoundTimestamps() {
        return tagFoundTimestamps;
    }

    public List<Long> getTagLostTimestamps() {
        return tagLostTimestamps;
    }

    public List<String> getTagTechnology() {
        return tagTechnology;
    }

    public boolean isExtendedLengthFallbackTriggered() {
        return extendedLengthFallbackTriggered;
    }

    public void setAttempts(List<NFCAttempt> attempts) {
        this.attempts = attempts;
    }

    public void setExtendedLengthFallbackTriggered(boolean extendedLengthFallbackTriggered) {
        this.extendedLengthFallbackTriggered = extendedLengthFallbackTriggered;
    }

    public void setFindTime(Long findTime) {
        this.findTime = findTime;
    }

    public void setNFCTypeA(Boolean NFCTypeA) {
        this.NFCTypeA = NFCTypeA;
    }

    public void setNFCTypeB(Boolean NFCTypeB) {
        this.NFCTypeB = NFCTypeB;
    }

    public void setNfcCommunicationStatusCodeCounts(NFCCommunicationStatusCodeCounts nfcCommunicationStatusCodeCounts) {
        this.nfcCommunicationStatusCodeCounts = nfcCommunicationStatusCodeCounts;
    }

    public void setNfcPerformanceMetrics(NFCPerformanceMetrics nfcPerformanceMetrics) {
        this.nfcPerformanceMetrics = nfcPerformanceMetrics;
    }

    /**
     * The argument is unboxed into the int field, so passing null throws a NullPointerException.
     */
    public void setReadAttempts(Integer readAttempts) {
        this.readAttempts = readAttempts;
    }

    /**
     * Like findTime, null leaves the read time unrecorded.
     */
    public void setReadTime(Long readTime) {
        this.readTime = readTime;
    }

    public void setTagFoundTimestamps(List<Long> tagFoundTimestamps) {
        this.tagFoundTimestamps = tagFoundTimestamps;
    }

    public void setTagLostTimestamps(List<Long> tagLostTimestamps) {
        this.tagLostTimestamps = tagLostTimestamps;
    }

    public void setTagTechnology(List<String> tagTechnology) {
        this.tagTechnology = tagTechnology;
    }
}
