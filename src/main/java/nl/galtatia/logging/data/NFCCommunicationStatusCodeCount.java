package nl.galtatia.logging.data;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Counts how often a status code was received for one operation group.
 */
@NoArgsConstructor
@Data
public class NFCCommunicationStatusCodeCount implements Serializable {

    /**
     * Change this value if any properties from the class have changed.
     * Otherwise conversion from old objects will fail.
     */
    private static final long serialVersionUID = 564965L;

    /**
     * Starts empty, so an instance made through the no-argument constructor holds an empty code
     * rather than null.
     */
    private String statusCode = "";

    /**
     * Number of times {@link NFCCommunicationStatusCodeCount#statusCode} was received.
     */
    private int count;

    /**
     * Does no validation of its own; of is the checked way to build an instance.
     */
    protected NFCCommunicationStatusCodeCount(String statusCode, int count) {
        this.statusCode = statusCode;
        this.count = count;
    }

    /**
     * Factory for instances of this class. Instances will only be returned when valid values for the field properties
     * were passed. If invalid values were received null will be returned instead of a newly created instance of this
     * class.
     * @return possible instance of this class, or null
     */
    public static NFCCommunicationStatusCodeCount of(String statusCode, int count) {
        if (statusCode == null) {
            return null;
        }

        // A count below 1 means nothing was received, so no entry is made for it.
        if (count < 1) {
            return null;
        }

        // Surrounding whitespace is removed, so " 9000 " is stored as "9000"; a code made only of
        // spaces trims to empty and is rejected below.
        var statusCodeTrimmed = statusCode.trim();

        if (statusCodeTrimmed.isEmpty()) {
            return null;
        }

        return new NFCCommunicationStatusCodeCount(statusCodeTrimmed, count);
    }
}
