package nl.galtatia.logging.data;

import java.io.Serial;
import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.Setter;
import lombok.ToString;

/**
 * Metadata about a document and the way its NFC chip can be read.
 */
@Setter
@EqualsAndHashCode
@ToString
public class DocumentMetadata implements Serializable {
    @Serial
    private static final long serialVersionUID = 132452L;

    /**
     * Every field is boxed or a String, so an unset value stays null.
     */
    private String nfcChipSupport;
    private String nfcReadLocation;
    private String accessControlLimitation;
    private Boolean extendedLengthAPDUFallbackSupport;
    private String source;
    /**
     * Assumed to be a numeric timestamp; the unit is not fixed in this class.
     */
    private Long creationTimestamp;

    public DocumentMetadata() {
    }
}
