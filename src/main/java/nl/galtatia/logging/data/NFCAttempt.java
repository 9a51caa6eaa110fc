/*
 * Records one NFC read attempt as a serializable value built only through the static factory of,
 * holding an access-control priority string, an extended-length flag, a timestamp and a resume
 * count. Any field may be null, and equals, hashCode and toString read the fields directly because
 * the class has no getters.
 */
package nl.galtatia.logging.data;

import java.io.Serializable;

public class NFCAttempt implements Serializable {

    /**
     * Explicitly added Serial UID.
     * Change this value if any properties from the class have changed.
     * Otherwise conversion from old objects will fail.
     */
    private static final long serialVersionUID = 264964L;

    /**
     * Final, so it is fixed once the factory returns; it is compared last in equals and mixed in
     * last in hashCode.
     */
    private final String accessControlPriority;
    private final Boolean extendedLengthEnabled;
    private final Long timestamp;
    /**
     * Unlike the other three fields it is not final, but in this class only the constructor
     * assigns it.
     */
    private Integer resumeAttempts;

    /**
     * Private, so of is the only way other code can create an instance; it stores the arguments as
     * given, nulls included.
     */
    private NFCAttempt(String accessControlPriority, Boolean extendedLengthEnabled, Long timestamp, Integer resumeAttempts) {
        this.accessControlPriority = accessControlPriority;
        this.extendedLengthEnabled = extendedLengthEnabled;
        this.timestamp = timestamp;
        this.resumeAttempts = resumeAttempts;
    }

    /**
     * Performs no validation or trimming, so any mix of null and non-null arguments produces an
     * attempt.
     */
    public static NFCAttempt of(String accessControlPriority, Boolean extendedLengthEnabled, Long timestamp, Integer resumeAttempts) {
        return new NFCAttempt(accessControlPriority, extendedLengthEnabled, timestamp, resumeAttempts);
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof NFCAttempt)) return false;
        final NFCAttempt other = (NFCAttempt) o;
        // Same mutual canEqual check as in NFC, which lets a subclass refuse equality while
        // keeping equals symmetric.
        if (!other.canEqual((Object) this)) return false;
        final java.lang.Object this$extendedLengthEnabled = this.extendedLengthEnabled;
        final java.lang.Object other$extendedLengthEnabled = other.extendedLengthEnabled;
        if (this$extendedLengthEnabled == null ? other$extendedLengthEnabled != null : !this$extendedLengthEnabled.equals(other$extendedLengthEnabled))
            return false;
        final java.lang.Object this$timestamp = this.timestamp;
        final java.lang.Object other$timestamp = other.timestamp;
        if (this$timestamp == null ? other$timestamp != null : !this$timestamp.equals(other$timestamp))
            return false;
        final java.lang.Object this$resumeAttempts = this.resumeAttempts;
        final java.lang.Object other$resumeAttempts = other.resumeAttempts;
        if (this$resumeAttempts == null ? other$resumeAttempts != null : !this$resumeAttempts.equals(other$resumeAttempts))
            return false;
        final java.lang.Object this$accessControlPriority = this.accessControlPriority;
        final java.lang.Object other$accessControlPriority = other.accessControlPriority;
        if (this$accessControlPriority == null ? other$accessControlPriority != null : !this$accessControlPriority.equals(other$accessControlPriority))
            return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof NFCAttempt;
    }

    /**
     * Uses the same 59-multiplier scheme as NFC, with 43 for each null field. For example, an
     * attempt whose four fields are all null gives 102, then 6061, then 357642, and finally
     * 21100921.
     */
    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final java.lang.Object $extendedLengthEnabled = this.extendedLengthEnabled;
        result = result * PRIME + ($extendedLengthEnabled == null ? 43 : $extendedLengthEnabled.hashCode());
        final java.lang.Object $timestamp = this.timestamp;
        result = result * PRIME + ($timestamp == null ? 43 : $timestamp.hashCode());
        final java.lang.Object $resumeAttempts = this.resumeAttempts;
        result = result * PRIME + ($resumeAttempts == null ? 43 : $resumeAttempts.hashCode());
        final java.lang.Object $accessControlPriority = this.accessControlPriority;
        result = result * PRIME + ($accessControlPriority == null ? 43 : $accessControlPriority.hashCode());
        return result;
    }

    /**
     * Prints the fields in declaration order, with null fields shown as "null".
     */
    @Override
    public java.lang.String toString() {
        return "NFCAttempt(accessControlPriority=" + this.accessControlPriority + ", extendedLengthEnabled=" + this.extendedLengthEnabled + ", timestamp=" + this.timestamp + ", resumeAttempts=" + this.resumeAttempts + ")";
    }
}
