package nl.galtatia.euedl.lds;

import java.util.Date;

/**
 * The holder and licence data of DG1. The dates of issue and expiry are kept as the chip gives
 * them, "ddMMyyyy" text; the date of birth is parsed (null when it cannot be).
 */
public class DocumentInfo {

    private final String countryCode;
    private final String lastName;
    private final String givenNames;
    private final Date birthDate;
    private final String birthPlace;
    private final String doi;
    private final String doe;
    private final String issuer;
    private final String documentNumber;

    /**
     * Any argument may be null, meaning its element was missing from DG1.
     */
    public DocumentInfo(String countryCode, String lastName, String givenNames, Date birthDate,
                        String birthPlace, String doi, String doe, String issuer, String documentNumber) {
        this.countryCode = countryCode;
        this.lastName = lastName;
        this.givenNames = givenNames;
        this.birthDate = birthDate;
        this.birthPlace = birthPlace;
        this.doi = doi;
        this.doe = doe;
        this.issuer = issuer;
        this.documentNumber = documentNumber;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getLastName() {
        return lastName;
    }

    public String getGivenNames() {
        return givenNames;
    }

    /**
     * Null when the date is missing or could not be parsed.
     */
    public Date getBirthDate() {
        return birthDate;
    }

    public String getBirthPlace() {
        return birthPlace;
    }

    /**
     * Raw "ddMMyyyy" digits from the chip, or null when missing.
     */
    public String getDOI() {
        return doi;
    }

    /**
     * Raw "ddMMyyyy" digits from the chip, or null when missing.
     */
    public String getDOE() {
        return doe;
    }

    public String getIssuer() {
        return issuer;
    }

    public String getDocumentNumber() {
        return documentNumber;
    }
}
