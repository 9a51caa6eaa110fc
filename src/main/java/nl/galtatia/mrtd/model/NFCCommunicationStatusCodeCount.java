package nl.galtatia.mrtd.model;

import java.io.Serializable;

/**
 * Represents a count of a specific NFC communication status code within a session or phase.
 * <p>
 * This class is used to track how many times a particular NFC response status code was encountered.
 * It supports validation to ensure the status code is valid and properly formatted.
 */
public class NFCCommunicationStatusCodeCount implements Serializable {

    private static final long serialVersionUID = 564965L;

    private int count;
    private String statusCode;

    /**
     * Constructor to initialize the status code and count.
     *
     * @param statusCode the NFC communication status code
     * @param count      the number of times the code was encountered
     */
    protected NFCCommunicationStatusCodeCount(String statusCode, int count) {
        this.statusCode = statusCode;
        this.count = count;
    }

    /**
     * Factory method to create a new {@code NFCCommunicationStatusCodeCount} instance.
     *
     * @param statusCode the NFC communication status code (must not be null or empty after trimming)
     * @param count      the number of times the status code was encountered (must be positive)
     * @return a new {@code NFCCommunicationStatusCodeCount} instance, or {@code null} if input validation fails
     */
    public static NFCCommunicationStatusCodeCount of(String statusCode, int count) {
        // Invalid input gives back null rather than an exception, so callers must check the result
        // before adding it to a list.
        if (statusCode == null) return null;
        if (count < 1) return null;

        // Surrounding whitespace is trimmed, so " 6A82 " is stored as "6A82". Input that is only
        // whitespace is rejected.
        String tempStatusCode = statusCode.trim();
        if (tempStatusCode.isEmpty()) return null;

        return new NFCCommunicationStatusCodeCount(tempStatusCode, count);
    }

    /**
     * Returns the count of times this status code was observed.
     *
     * @return the count as an integer
     */
    public int getCount() {
        return count;
    }

    /**
     * Returns the status code associated with this count.
     *
     * @return the NFC communication status code
     */
    public String getStatusCode() {
        return statusCode;
    }

    /**
     * Sets the count for this status code.
     *
     * @param count the number of times the status code was encountered
     */
    public void setCount(int count) {
        this.count = count;
    }

    /**
     * Sets the status code for this count.
     *
     * @param statusCode the NFC communication status code
     */
    public void setStatusCode(String statusCode) {
        this.statusCode = statusCode;
    }

    /**
     * The status code starts as an empty string rather than null. The count starts at 0, which is
     * below the minimum that of() accepts.
     */
    public NFCCommunicationStatusCodeCount() {
        statusCode = "";
    }
}
