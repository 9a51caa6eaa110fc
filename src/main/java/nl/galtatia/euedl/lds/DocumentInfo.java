package nl.galtatia.euedl.lds;

import java.util.Date;

import lombok.Getter;

/** The holder and licence data of DG1. Dates of issue and expiry are "ddMMyyyy" text. */
@Getter
public class DocumentInfo {

  private final String countryCode;
  private final String lastName;
  private final String givenNames;
  private final Date birthDate;
  private final String birthPlace;
  private final String DOI;
  private final String DOE;
  private final String issuer;
  private final String documentNumber;

  public DocumentInfo(String countryCode, String lastName, String givenNames, Date birthDate,
      String birthPlace, String doi, String doe, String issuer, String documentNumber) {
    this.countryCode = countryCode;
    this.lastName = lastName;
    this.givenNames = givenNames;
    this.birthDate = birthDate;
    this.birthPlace = birthPlace;
    this.DOI = doi;
    this.DOE = doe;
    this.issuer = issuer;
    this.documentNumber = documentNumber;
  }
}
