/*
 * Holds the result fields of a machine-readable-zone scan as a serializable record, filled through
 * Lombok-generated setters (no getters are generated), with equals, hashCode and toString
 * comparing and printing every instance field.
 */
package nl.galtatia.logging.data;

import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.Setter;
import lombok.ToString;

/**
 * Information about mrz ocr.
 */
@Setter
@EqualsAndHashCode
@ToString
public class MRZOCR implements Serializable {

    /**
     * Fixed stream identifier; changing it makes previously serialized instances fail to
     * deserialize.
     */
    private static final long serialVersionUID = 834141L;

    // Declaration order sets the order used by toString, equals and hashCode.
    private Boolean dateOfBirthPresent;
    /**
     * Public, so it can also be set directly, bypassing its setter.
     */
    public String yearOfBirth;
    private String dateOfExpiry, documentCode, documentType, documentVersion;
    private Boolean genderPresent;
    private String issuingStateOrOrganization;
    private Boolean issuingStateOrOrganizationEqualsNationality, manualkeyUsed;
    private Integer mrzLineCount, mrzLineLength;
    private Boolean nationalityPresent, ocrUsed, perspectiveCorrected;
    private String ocrVersion;

    private Boolean optionalData1Present, optionalData2Present;
    private Integer primaryIdentifierCount;
    private Boolean primaryIdentifierPresent;
    private Boolean qrUsed;
    /**
     * Java serialization fails if this is non-null and its class is not serializable.
     */
    private Dimension screenResolution;
    private Integer secondaryIdentifierCount;
    private Boolean secondaryIdentifierPresent;
    private Long seenLettersScanTime;
    private String stopReason;

    private Long totalScanTime;

}
