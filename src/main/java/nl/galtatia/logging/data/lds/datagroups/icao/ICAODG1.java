/*
 * Serializable record of machine-readable-zone values: check digits, presence flags, raw bit
 * strings, OCR substitutions and identifier statistics. Lombok supplies setters, equality and text
 * output, so values go in through setters and come back out through equals, hashCode or toString.
 */
package nl.galtatia.logging.data.lds.datagroups.icao;

import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.Setter;
import lombok.ToString;

/**
 * Lombok adds a setter for every non-static field here, but no getters.
 */
@Setter
@EqualsAndHashCode
@ToString
public class ICAODG1 implements Serializable {
    /**
     * Changing this number stops earlier serialized instances from deserializing.
     */
    private static final long serialVersionUID = 36487L;
    /**
     * Boxed types let every field stay null until set, and equals and hashCode treat null as its
     * own value.
     */
    private Integer checkDigitOptionalData;
    private Integer checkDigitsDOB;
    private Integer checkDigitsDocumentNumber;
    private Integer checkDigitsDOE;
    private Integer compositeCheckDigit;
    private Boolean dateOfBirthPresent;
    public String yearOfBirth;
    private String dateOfExpiry;
    private String documentCode;
    private Boolean genderPresent;
    private Boolean genderUnknown;
    private Boolean genderUnspecified;
    private String issuingStateOrOrganization;
    private Boolean issuingStateOrOrganizationEqualsNationality;
    private String mrzBitString;
    private String mrzBitStringFront;
    private String mrzBitStringBack;
    private String mrzBitStringCustom;
    /**
     * Serializing this object fails if the referenced OCRSubstitutions instance is not
     * Serializable.
     */
    private OCRSubstitutions ocrSubstitutions;
    private Integer mrzLength;
    private Boolean nationalityPresent;
    private Boolean optionalData1Present;
    private Boolean optionalData2Present;
    private Integer primaryIdentifierCount;
    private Boolean primaryIdentifierPresent;
    private String primaryIdentifierUnicodeBlocks;
    private String primaryIdentifierUnicodeScripts;
    private Integer secondaryIdentifierCount;
    private Boolean secondaryIdentifierPresent;
    private String secondaryIdentifierUnicodeBlocks;
    private String secondaryIdentifierUnicodeScripts;

}
