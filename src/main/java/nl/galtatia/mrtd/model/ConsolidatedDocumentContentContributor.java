/*
 * Turns one read session into weighted contributions for a consolidated identity record. It first
 * derives a confidence from the chip verification verdicts, reporting chip verification and
 * clone-detection outcomes along the way. It then wraps each document field with that confidence
 * and a fixed chip source. ICAO content adds document type, code, gender and nationality; EDL
 * content adds a fixed type and code plus place of birth.
 */
package nl.galtatia.mrtd.model;

import java.io.Serializable;

/**
 * Helper that contributes {@link DocumentContent} from a {@link ReadIDSession} into an ongoing {@link ConsolidatedIdentityData}.
 *
 */
public class ConsolidatedDocumentContentContributor {

  private ConsolidatedDocumentContentContributor() {
    // Not meant to be instantiated
  }

  /**
   * Shared by every value this class creates, so all contributions carry the same chip source.
   */
  private static final ConsolidatedValue.Source SOURCE = new ConsolidatedValue.Source(ConsolidatedValue.SourceType.CHIP, "ReadID NFC");

  private static final float UNVALIDATED_CONFIDENCE = .5f;
  private static final float PASSIVELY_VALIDATED_CONFIDENCE = .9f;
  private static final float ACTIVELY_VALIDATED_CONFIDENCE = 1.0f;

  /**
   * A null session returns without touching consolidatedIdentityData; otherwise that target is
   * used without a null check.
   */
  public static void contributeTo(ConsolidatedIdentityData consolidatedIdentityData, ReadIDSession idSession) {
    if (idSession == null) {
      return;
    }

    NFCSession nfcSession = idSession.getNFCSession();
    // Stays at 0.5 when there is no NFC session or no verification status, and in that case no
    // verification or clone-detection contribution is made.
    float confidence = UNVALIDATED_CONFIDENCE;
    if (nfcSession != null) {
      VerificationStatus verificationStatus = nfcSession.getVerificationStatus();
      if (verificationStatus != null) {
        // Passive validation needs HT, DS and CS all to have succeeded, giving 0.9, which is
        // raised to 1.0 if AA or EACCA also succeeded. For example, HT, DS, CS and AA succeeded
        // gives 1.0, while HT and DS succeeded with CS failed gives FAILED at 0.5.
        if (verificationStatus.getHT() == VerificationStatus.Verdict.PRESENT_SUCCEEDED && verificationStatus.getDS() == VerificationStatus.Verdict.PRESENT_SUCCEEDED && verificationStatus.getCS() == VerificationStatus.Verdict.PRESENT_SUCCEEDED) {
          consolidatedIdentityData.contributeToChipVerification(contributeValue(ConsolidatedIdentityData.Status.SUCCEEDED, PASSIVELY_VALIDATED_CONFIDENCE));
          confidence = PASSIVELY_VALIDATED_CONFIDENCE;
          if (verificationStatus.getAA() == VerificationStatus.Verdict.PRESENT_SUCCEEDED || verificationStatus.getEACCA() == VerificationStatus.Verdict.PRESENT_SUCCEEDED) {
            confidence = ACTIVELY_VALIDATED_CONFIDENCE;
          }
        }
        else if (verificationStatus.getHT() == VerificationStatus.Verdict.PRESENT_FAILED || verificationStatus.getDS() == VerificationStatus.Verdict.PRESENT_FAILED || verificationStatus.getCS() == VerificationStatus.Verdict.PRESENT_FAILED) {
          consolidatedIdentityData.contributeToChipVerification(contributeValue(ConsolidatedIdentityData.Status.FAILED, UNVALIDATED_CONFIDENCE));
        }
        else {
          consolidatedIdentityData.contributeToChipVerification(contributeValue(ConsolidatedIdentityData.Status.NOT_CHECKED, UNVALIDATED_CONFIDENCE));
        }

        // Uses the confidence chosen above, so an AA success paired with a failed passive check is
        // still SUCCEEDED, but at 0.5. A success on either AA or EACCA wins over a failure on the
        // other.
        if (verificationStatus.getAA() == VerificationStatus.Verdict.PRESENT_SUCCEEDED || verificationStatus.getEACCA() == VerificationStatus.Verdict.PRESENT_SUCCEEDED) {
          consolidatedIdentityData.contributeToChipCloneDetection(contributeValue(ConsolidatedIdentityData.OptionalStatus.SUCCEEDED, confidence));
        }
        else if (verificationStatus.getAA() == VerificationStatus.Verdict.PRESENT_FAILED || verificationStatus.getEACCA() == VerificationStatus.Verdict.PRESENT_FAILED) {
          consolidatedIdentityData.contributeToChipCloneDetection(contributeValue(ConsolidatedIdentityData.OptionalStatus.FAILED, confidence));
        }
        else if (verificationStatus.getAA() == VerificationStatus.Verdict.NOT_PRESENT && verificationStatus.getEACCA() == VerificationStatus.Verdict.NOT_PRESENT) {
          // Reached only when AA and EACCA are both absent; any other mix without a success or
          // failure falls through to NOT_CHECKED.
          consolidatedIdentityData.contributeToChipCloneDetection(contributeValue(ConsolidatedIdentityData.OptionalStatus.NOT_AVAILABLE, confidence));
        }
        else {
          consolidatedIdentityData.contributeToChipCloneDetection(contributeValue(ConsolidatedIdentityData.OptionalStatus.NOT_CHECKED, confidence));
        }
      }
    }
    DocumentContent documentContent = idSession.getDocumentContent();
    if (documentContent != null) {
      // Every field below gets the same confidence, so a fully validated chip gives weight 1.0 to
      // all of them.
      consolidatedIdentityData.contributeToDocumentNumber(contributeValue(documentContent.getDocumentNumber(), confidence));
      consolidatedIdentityData.contributeToDateOfExpiry(contributeValue(documentContent.getDateOfExpiry(), confidence));
      consolidatedIdentityData.contributeToIssuingCountry(contributeValue(documentContent.getIssuingCountry(), confidence));
      consolidatedIdentityData.contributeToPrimaryIdentifier(contributeValue(documentContent.getPrimaryIdentifier(), confidence));
      consolidatedIdentityData.contributeToSecondaryIdentifier(contributeValue(documentContent.getSecondaryIdentifier(), confidence));
      consolidatedIdentityData.contributeToNameOfHolder(contributeValue(documentContent.getNameOfHolder(), confidence));
      String personalNumber = documentContent.getPersonalNumber();
      // Empty personal numbers are skipped as well as null ones.
      if (personalNumber != null && !personalNumber.isEmpty()) {
        consolidatedIdentityData.contributeToPersonalNumber(contributeValue(personalNumber, confidence));
      }
      consolidatedIdentityData.contributeToDateOfBirth(contributeValue(documentContent.getDateOfBirth(), confidence));
      if (documentContent instanceof ICAODocumentContent) {
        ICAODocumentContent icaoDocumentContent = (ICAODocumentContent) documentContent;
        String documentCode = icaoDocumentContent.getDocumentCode();
        // The first character becomes the document type, and the whole code, with '<' fillers
        // turned to spaces and trimmed, becomes the document code. For example, "P<" gives type
        // 'P' and code "P", while "ID" gives 'I' and "ID".
        if (documentCode != null && documentCode.length() >= 1) {
          consolidatedIdentityData.contributeToDocumentType(contributeValue(documentCode.charAt(0), confidence));
          // Replace filler '<' by ' ' and trim
          consolidatedIdentityData.contributeToDocumentCode(contributeValue(documentCode.replace('<', ' ').trim(), confidence));
        }
        consolidatedIdentityData.contributeToGender(contributeValue(icaoDocumentContent.getGender(), confidence));
        consolidatedIdentityData.contributeToNationality(contributeValue(icaoDocumentContent.getNationality(), confidence));
      }
      else if (documentContent instanceof EDLDocumentContent) {
        // EDL als document type D teruggeven.
        EDLDocumentContent edlDocumentContent = (EDLDocumentContent) documentContent;
        // Type and code are fixed rather than read from the content, and gender and nationality
        // are not contributed for this kind of document.
        consolidatedIdentityData.contributeToDocumentType(contributeValue('D', confidence));
        consolidatedIdentityData.contributeToDocumentCode(contributeValue("D", confidence));
        consolidatedIdentityData.contributeToPlaceOfBirth(contributeValue(edlDocumentContent.getPlaceOfBirth(), confidence));
      }
    }
  }

  private static <T extends Serializable> ConsolidatedValue<T> contributeValue(T value, float confidence) {
    // A null value gives a null result rather than a wrapper, which is then passed on to the
    // contributeTo method as is.
    if (value != null) {
      return new ConsolidatedValue<>(value, confidence, SOURCE);
    }
    return null;
  }

}
