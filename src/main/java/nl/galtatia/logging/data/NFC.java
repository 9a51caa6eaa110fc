/*
 * Holds the logging record for one NFC document read as a mutable, serializable bean: counters,
 * timings, tag timestamps and technologies, battery state, flags, and nested attempt,
 * performance-metric and status-code-count objects. Values arrive through setters that store the
 * passed references as given, and only the attempt list, the two timestamp arrays and the two
 * nested objects can be read back through getters. The no-argument constructor pre-fills the
 * metrics object and an empty attempt list, so those start non-null while every other reference
 * field starts null. equals, hashCode and toString each walk the same full set of fields and
 * compare arrays by content, so a field added later has to be handled in all three.
 */
package nl.galtatia.logging.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Logging data about reading a document over NFC.
 */
public class NFC implements Serializable {

    /**
     * Explicitly added Serial UID.
     * Change this value if any properties from the class have changed.
     * Otherwise conversion from old objects will fail.
     */
    private static final long serialVersionUID = 124355L;

    /**
     * The number of tag read attempts.
     */
    private Integer readAttempts;

    /**
     * Details of the individual read attempts.
     */
    private List<NFCAttempt> attempts;

    /**
     * The number of times reading was resumed.
     */
    private Integer resumeAttempts;

    /**
     * Boxed so that null can mark a value that was never set; it stays null until setFindTime is
     * called and is read in this class only by equals, hashCode and toString.
     */
    private Long findTime;

    /**
     * Starts as a fresh instance from the constructor, but setNfcPerformanceMetrics can replace it
     * with null, which equals and hashCode both tolerate.
     */
    private NFCPerformanceMetrics nfcPerformanceMetrics;

    /**
     * Not created by the constructor, so it stays null until setNfcCommunicationStatusCodeCounts
     * is called, and toString then prints "null" for it.
     */
    private NFCCommunicationStatusCodeCounts nfcCommunicationStatusCodeCounts;

    /**
     * Boxed Boolean with three states: true, false, or null when the setter was never called;
     * equals treats two nulls as equal.
     */
    private Boolean NFCTypeA;

    /**
     * Set independently of NFCTypeA, so the two flags can hold any mix of true, false and null at
     * once.
     */
    private Boolean NFCTypeB;

    /**
     * Nullable like findTime and assigned only through setReadTime.
     */
    private Long readTime;

    /**
     * Timestamps at which the tag was found.
     */
    private long[] tagFoundTimestamps;

    /**
     * Timestamps at which the tag was lost.
     */
    private long[] tagLostTimestamps;

    /**
     * Technologies reported for the detected tag.
     */
    private String[] tagTechnology;

    /**
     * Indicates that extended length APDUs were not recognized
     * and falling back to short length APDUs was needed.
     */
    private boolean extendedLengthFallbackTriggered = false;

    /**
     * Whether battery saving or low power mode was active.
     */
    private Boolean batterySavingOrLowPowerMode;

    /**
     * The battery charge level.
     */
    private Float batteryLevel;

    /**
     * Did the NFC service encounter irregular reader/tag discovered events?
     */
    private Boolean nfcServiceAbnormalPatternDetected;

    /**
     * Pre-fills only the metrics object and the attempt list, so code that reads them right after
     * construction does not need a null check.
     */
    public NFC() {
        nfcPerformanceMetrics = new NFCPerformanceMetrics();
        // Callers can add attempts through getAttempts straight away; setAttempts may later swap
        // in another list or null.
        this.attempts = new ArrayList<>();
    }

    public List<NFCAttempt> getAttempts() {
        // Returns the live list rather than a copy, so adding to it changes this record and
        // therefore its hashCode.
        return attempts;
    }

    public NFCCommunicationStatusCodeCounts getNfcCommunicationStatusCodeCounts() {
        return nfcCommunicationStatusCodeCounts;
    }

    public NFCPerformanceMetrics getNfcPerformanceMetrics() {
        return nfcPerformanceMetrics;
    }

    /**
     * Returns the stored array itself, which is null until setTagFoundTimestamps is called.
     */
    public long[] getTagFoundTimestamps() {
        return tagFoundTimestamps;
    }

    public long[] getTagLostTimestamps() {
        return tagLostTimestamps;
    }

    /**
     * Stores the caller's list reference, so changes the caller later makes to that list show up
     * in this record.
     */
    public void setAttempts(List<NFCAttempt> attempts) {
        this.attempts = attempts;
    }

    public void setBatteryLevel(Float batteryLevel) {
        this.batteryLevel = batteryLevel;
    }

    public void setBatterySavingOrLowPowerMode(Boolean batterySavingOrLowPowerMode) {
        this.batterySavingOrLowPowerMode = batterySavingOrLowPowerMode;
    }

    /**
     * Primitive, unlike the other flags, so it can never be null and is false unless set.
     */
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

    public void setNfcServiceAbnormalPatternDetected(Boolean nfcServiceAbnormalPatternDetected) {
        this.nfcServiceAbnormalPatternDetected = nfcServiceAbnormalPatternDetected;
    }

    public void setReadAttempts(Integer readAttempts) {
        this.readAttempts = readAttempts;
    }

    public void setReadTime(Long readTime) {
        this.readTime = readTime;
    }

    public void setResumeAttempts(Integer resumeAttempts) {
        this.resumeAttempts = resumeAttempts;
    }

    /**
     * Keeps the array reference as passed; writing to that array afterward alters this record,
     * including its hashCode.
     */
    public void setTagFoundTimestamps(long[] tagFoundTimestamps) {
        this.tagFoundTimestamps = tagFoundTimestamps;
    }

    public void setTagLostTimestamps(long[] tagLostTimestamps) {
        this.tagLostTimestamps = tagLostTimestamps;
    }

    public void setTagTechnology(String[] tagTechnology) {
        this.tagTechnology = tagTechnology;
    }

    /**
     * Compares every field by value: boxed fields and nested objects through their own equals,
     * with null equal only to null, the long arrays with Arrays.equals and the String array with
     * Arrays.deepEquals, so arrays match on content rather than identity.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof NFC)) return false;
        final NFC other = (NFC) o;
        // Both sides must accept each other, so a subclass that overrides canEqual can refuse
        // equality with plain NFC objects and keep equals symmetric.
        if (!other.canEqual((Object) this)) return false;
        // A mismatch on the primitive flag returns false before any object field is examined.
        if (this.extendedLengthFallbackTriggered != other.extendedLengthFallbackTriggered) return false;
        final java.lang.Object this$readAttempts = this.readAttempts;
        final java.lang.Object other$readAttempts = other.readAttempts;
        if (this$readAttempts == null ? other$readAttempts != null : !this$readAttempts.equals(other$readAttempts))
            return false;
        final java.lang.Object this$resumeAttempts = this.resumeAttempts;
        final java.lang.Object other$resumeAttempts = other.resumeAttempts;
        if (this$resumeAttempts == null ? other$resumeAttempts != null : !this$resumeAttempts.equals(other$resumeAttempts))
            return false;
        final java.lang.Object this$findTime = this.findTime;
        final java.lang.Object other$findTime = other.findTime;
        if (this$findTime == null ? other$findTime != null : !this$findTime.equals(other$findTime))
            return false;
        final java.lang.Object this$NFCTypeA = this.NFCTypeA;
        final java.lang.Object other$NFCTypeA = other.NFCTypeA;
        if (this$NFCTypeA == null ? other$NFCTypeA != null : !this$NFCTypeA.equals(other$NFCTypeA))
            return false;
        final java.lang.Object this$NFCTypeB = this.NFCTypeB;
        final java.lang.Object other$NFCTypeB = other.NFCTypeB;
        if (this$NFCTypeB == null ? other$NFCTypeB != null : !this$NFCTypeB.equals(other$NFCTypeB))
            return false;
        final java.lang.Object this$readTime = this.readTime;
        final java.lang.Object other$readTime = other.readTime;
        if (this$readTime == null ? other$readTime != null : !this$readTime.equals(other$readTime))
            return false;
        final java.lang.Object this$batterySavingOrLowPowerMode = this.batterySavingOrLowPowerMode;
        final java.lang.Object other$batterySavingOrLowPowerMode = other.batterySavingOrLowPowerMode;
        if (this$batterySavingOrLowPowerMode == null ? other$batterySavingOrLowPowerMode != null : !this$batterySavingOrLowPowerMode.equals(other$batterySavingOrLowPowerMode))
            return false;
        final java.lang.Object this$batteryLevel = this.batteryLevel;
        final java.lang.Object other$batteryLevel = other.batteryLevel;
        // Float.equals compares bit patterns, so two NaN battery levels count as equal while 0.0f
        // and -0.0f do not.
        if (this$batteryLevel == null ? other$batteryLevel != null : !this$batteryLevel.equals(other$batteryLevel))
            return false;
        final java.lang.Object this$nfcServiceAbnormalPatternDetected = this.nfcServiceAbnormalPatternDetected;
        final java.lang.Object other$nfcServiceAbnormalPatternDetected = other.nfcServiceAbnormalPatternDetected;
        if (this$nfcServiceAbnormalPatternDetected == null ? other$nfcServiceAbnormalPatternDetected != null : !this$nfcServiceAbnormalPatternDetected.equals(other$nfcServiceAbnormalPatternDetected))
            return false;
        final java.lang.Object this$attempts = this.getAttempts();
        final java.lang.Object other$attempts = other.getAttempts();
        if (this$attempts == null ? other$attempts != null : !this$attempts.equals(other$attempts))
            return false;
        final java.lang.Object this$nfcPerformanceMetrics = this.getNfcPerformanceMetrics();
        final java.lang.Object other$nfcPerformanceMetrics = other.getNfcPerformanceMetrics();
        if (this$nfcPerformanceMetrics == null ? other$nfcPerformanceMetrics != null : !this$nfcPerformanceMetrics.equals(other$nfcPerformanceMetrics))
            return false;
        final java.lang.Object this$nfcCommunicationStatusCodeCounts = this.getNfcCommunicationStatusCodeCounts();
        final java.lang.Object other$nfcCommunicationStatusCodeCounts = other.getNfcCommunicationStatusCodeCounts();
        if (this$nfcCommunicationStatusCodeCounts == null ? other$nfcCommunicationStatusCodeCounts != null : !this$nfcCommunicationStatusCodeCounts.equals(other$nfcCommunicationStatusCodeCounts))
            return false;
        // Arrays.equals treats two null arrays as equal, and a null array and an empty array as
        // different.
        if (!java.util.Arrays.equals(this.getTagFoundTimestamps(), other.getTagFoundTimestamps())) return false;
        if (!java.util.Arrays.equals(this.getTagLostTimestamps(), other.getTagLostTimestamps()))
            return false;
        // deepEquals also matches null elements position by position; for a String array it
        // behaves like element-wise equals.
        if (!java.util.Arrays.deepEquals(this.tagTechnology, other.tagTechnology)) return false;
        return true;
    }

    /**
     * Returns true for any NFC, subclasses included; a subclass that adds fields would override
     * this to accept only its own type.
     */
    protected boolean canEqual(final Object other) {
        return other instanceof NFC;
    }

    /**
     * Mixes the same fields as equals in a fixed order, multiplying the running result by 59 at
     * each step, so equal objects get equal codes. For example, with the fallback flag false,
     * result becomes 1*59+97 = 156, and a null readAttempts then gives 156*59+43 = 9247.
     */
    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        // The constants 79 and 97 stand for true and false here instead of Boolean.hashCode.
        result = result * PRIME + (this.extendedLengthFallbackTriggered ? 79 : 97);
        final java.lang.Object $readAttempts = this.readAttempts;
        result = result * PRIME + ($readAttempts == null ? 43 : $readAttempts.hashCode());
        final java.lang.Object $resumeAttempts = this.resumeAttempts;
        result = result * PRIME + ($resumeAttempts == null ? 43 : $resumeAttempts.hashCode());
        final java.lang.Object $findTime = this.findTime;
        result = result * PRIME + ($findTime == null ? 43 : $findTime.hashCode());
        final java.lang.Object $NFCTypeA = this.NFCTypeA;
        result = result * PRIME + ($NFCTypeA == null ? 43 : $NFCTypeA.hashCode());
        final java.lang.Object $NFCTypeB = this.NFCTypeB;
        result = result * PRIME + ($NFCTypeB == null ? 43 : $NFCTypeB.hashCode());
        final java.lang.Object $readTime = this.readTime;
        result = result * PRIME + ($readTime == null ? 43 : $readTime.hashCode());
        final java.lang.Object $batterySavingOrLowPowerMode = this.batterySavingOrLowPowerMode;
        result = result * PRIME + ($batterySavingOrLowPowerMode == null ? 43 : $batterySavingOrLowPowerMode.hashCode());
        final java.lang.Object $batteryLevel = this.batteryLevel;
        result = result * PRIME + ($batteryLevel == null ? 43 : $batteryLevel.hashCode());
        final java.lang.Object $nfcServiceAbnormalPatternDetected = this.nfcServiceAbnormalPatternDetected;
        result = result * PRIME + ($nfcServiceAbnormalPatternDetected == null ? 43 : $nfcServiceAbnormalPatternDetected.hashCode());
        final java.lang.Object $attempts = this.getAttempts();
        result = result * PRIME + ($attempts == null ? 43 : $attempts.hashCode());
        final java.lang.Object $nfcPerformanceMetrics = this.getNfcPerformanceMetrics();
        result = result * PRIME + ($nfcPerformanceMetrics == null ? 43 : $nfcPerformanceMetrics.hashCode());
        final java.lang.Object $nfcCommunicationStatusCodeCounts = this.getNfcCommunicationStatusCodeCounts();
        result = result * PRIME + ($nfcCommunicationStatusCodeCounts == null ? 43 : $nfcCommunicationStatusCodeCounts.hashCode());
        // Arrays.hashCode returns 0 for a null array, unlike the 43 used for null objects above,
        // and arrays with equal elements hash alike.
        result = result * PRIME + java.util.Arrays.hashCode(this.getTagFoundTimestamps());
        result = result * PRIME + java.util.Arrays.hashCode(this.getTagLostTimestamps());
        result = result * PRIME + java.util.Arrays.deepHashCode(this.tagTechnology);
        return result;
    }

    /**
     * Arrays go through Arrays.toString and deepToString so their elements are printed instead of
     * the array identity, and null fields print as "null".
     */
    @Override
    public java.lang.String toString() {
        return "NFC(readAttempts=" + this.readAttempts + ", attempts=" + this.getAttempts() + ", resumeAttempts=" + this.resumeAttempts + ", findTime=" + this.findTime + ", nfcPerformanceMetrics=" + this.getNfcPerformanceMetrics() + ", nfcCommunicationStatusCodeCounts=" + this.getNfcCommunicationStatusCodeCounts() + ", NFCTypeA=" + this.NFCTypeA + ", NFCTypeB=" + this.NFCTypeB + ", readTime=" + this.readTime + ", tagFoundTimestamps=" + java.util.Arrays.toString(this.getTagFoundTimestamps()) + ", tagLostTimestamps=" + java.util.Arrays.toString(this.getTagLostTimestamps()) + ", tagTechnology=" + java.util.Arrays.deepToString(this.tagTechnology) + ", extendedLengthFallbackTriggered=" + this.extendedLengthFallbackTriggered + ", batterySavingOrLowPowerMode=" + this.batterySavingOrLowPowerMode + ", batteryLevel=" + this.batteryLevel + ", nfcServiceAbnormalPatternDetected=" + this.nfcServiceAbnormalPatternDetected + ")";
    }
}
