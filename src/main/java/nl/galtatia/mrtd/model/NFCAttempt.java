package nl.galtatia.mrtd.model;

import java.io.Serializable;

/**
 * Represents the NFC parameters and configuration used during an NFC attempt.
 * <p>
 * This class captures the {@link MRTDConfiguration.AccessControlPriority},
 * whether extended length (i.e., large APDU support) is enabled, and the timestamp of the attempt.
 * It supports equality comparison, hash code generation, and string representation.
 */
public class NFCAttempt implements Serializable {

    private static final long serialVersionUID = 1L;

    private MRTDConfiguration.AccessControlPriority accessControlPriority;
    private Boolean extendedLengthEnabled;
    private Long timestamp;

    /**
     * Default constructor.
     */
    public NFCAttempt() {
    }

    /**
     * Creates a new {@code NFCAttempt} with the specified access control priority,
     * extended length flag, and timestamp.
     *
     * @param accessControlPriority the access control priority configuration
     * @param extendedLengthEnabled {@code true} if extended length APDUs are enabled; {@code false} otherwise
     * @param timestamp             the timestamp when the attempt occurred
     * @return a new instance of {@code NFCAttempt}
     */
    public static NFCAttempt of(
            MRTDConfiguration.AccessControlPriority accessControlPriority,
            Boolean extendedLengthEnabled,
            Long timestamp
    ) {
        return new NFCAttempt(
                accessControlPriority,
                extendedLengthEnabled,
                timestamp
        );
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        NFCAttempt that = (NFCAttempt) o;

        // Compare access control priority (nullable)
        if (accessControlPriority != that.accessControlPriority) return false;

        // Compare extendedLengthEnabled (nullable Boolean)
        if (extendedLengthEnabled != null ? !extendedLengthEnabled.equals(that.extendedLengthEnabled) : that.extendedLengthEnabled != null)
            return false;

        // Compare timestamp (nullable Long)
        return timestamp != null ? timestamp.equals(that.timestamp) : that.timestamp == null;
    }

    /**
     * Gets the access control priority used in this NFC attempt.
     *
     * @return the access control priority
     */
    public MRTDConfiguration.AccessControlPriority getAccessControlPriority() {
        return accessControlPriority;
    }

    /**
     * Indicates whether extended length APDUs were enabled during this attempt.
     *
     * @return {@code true} if extended length was enabled; {@code false} otherwise
     */
    public Boolean getExtendedLengthEnabled() {
        return extendedLengthEnabled;
    }

    /**
     * Gets the timestamp of this NFC attempt.
     *
     * @return the timestamp
     */
    public Long getTimestamp() {
        return timestamp;
    }

    /**
     * Generates a hash code for this instance based on its fields.
     *
     * @return the hash code
     */
    @Override
    public int hashCode() {
        // The hash combines fields in the same order as equals, with a null field adding 0. For
        // example, priority null, flag null and timestamp 5 give 31*(31*0+0)+5 = 5.
        int result = accessControlPriority != null ? accessControlPriority.hashCode() : 0;
        result = 31 * result + (extendedLengthEnabled != null ? extendedLengthEnabled.hashCode() : 0);
        result = 31 * result + (timestamp != null ? timestamp.hashCode() : 0);
        return result;
    }

    /**
     * Returns a string representation of this attempt.
     *
     * @return the string representation
     */
    @Override
    public String toString() {
        return "NFCAttempt{" +
                "accessControlPriority=" + accessControlPriority +
                ", extendedLengthEnabled=" + extendedLengthEnabled +
                ", timestamp=" + timestamp +
                '}';
    }

    /**
     * The fields are only set here, and there are no setters. An instance built this way does not
     * change afterwards.
     */
    public NFCAttempt(
            MRTDConfiguration.AccessControlPriority accessControlPriority,
            Boolean extendedLengthEnabled,
            Long timestamp
    ) {
        this.accessControlPriority = accessControlPriority;
        this.extendedLengthEnabled = extendedLengthEnabled;
        this.timestamp = timestamp;
    }
}
