/*
 * Gathers identity details and verification outcomes for one document, each held in a
 * ConsolidatedValue, so several readers can contribute the same field and the highest confidence
 * wins. Every holder starts empty at confidence 0. A contribution replaces it only with a strictly
 * higher confidence, so ties keep what was there first. Data enters through the contributeTo
 * methods and is read back through getters that hand out the live holders. copy takes a snapshot
 * that duplicates the holders but shares their values and sources, and three fields also have
 * setters that swap the holder with no confidence check.
 */
package nl.galtatia.mrtd.model;

import java.io.Serializable;

public class ConsolidatedIdentityData
implements Serializable
{

    /**
     * Fixed serial version; changing it makes instances serialized under the current value fail to
     * deserialize.
     */
    private static final long serialVersionUID = 37773234L;

    /**
     * Deprecated, but still initialised, contributed to and copied like the other fields.
     */
    @Deprecated
    private ConsolidatedValue<Character> documentType;

    private ConsolidatedValue<String> documentCode;

    private ConsolidatedValue<String> documentNumber;

    private ConsolidatedValue<String> dateOfExpiry;

    private ConsolidatedValue<String> issuingCountry;

    private ConsolidatedValue<String> primaryIdentifier;

    private ConsolidatedValue<String> secondaryIdentifier;

    private ConsolidatedValue<String> nameOfHolder;

    private ConsolidatedValue<String> personalNumber;

    private ConsolidatedValue<String> dateOfBirth;

    private ConsolidatedValue<String> placeOfBirth;

    /**
     * Uses the model's own Gender enum; MRZ input is converted into it by the MRZ info
     * contributor.
     */
    private ConsolidatedValue<ICAODocumentContent.Gender> gender;

    private ConsolidatedValue<String> nationality;

    /**
     * Each verification outcome uses its own status enum declared below, so the allowed states
     * differ: only selfie verification has PENDING, and only clone detection has NOT_AVAILABLE.
     */
    private ConsolidatedValue<Status> chipVerification;

    private ConsolidatedValue<OptionalStatus> chipCloneDetection;

    private ConsolidatedValue<ApprovalStatus> visualVerification;

    private ConsolidatedValue<MandatoryStatus> selfieVerificationStatus;

    private ConsolidatedValue<String> selfieVerificationProfile;

    public ConsolidatedIdentityData()
    {
        // Every holder starts non-null at confidence 0, which lets the contributeTo methods call
        // consolidate without null checks; a first contribution must therefore have confidence
        // above 0 to be kept, e.g. 0.2 replaces 0.0, but a later 0.2 does not replace that 0.2.
        this.documentType = new ConsolidatedValue<>();
        this.documentCode = new ConsolidatedValue<>();
        this.documentNumber = new ConsolidatedValue<>();
        this.dateOfExpiry = new ConsolidatedValue<>();
        this.issuingCountry = new ConsolidatedValue<>();
        this.primaryIdentifier = new ConsolidatedValue<>();
        this.secondaryIdentifier = new ConsolidatedValue<>();
        this.nameOfHolder = new ConsolidatedValue<>();
        this.personalNumber = new ConsolidatedValue<>();
        this.dateOfBirth = new ConsolidatedValue<>();
        this.placeOfBirth = new ConsolidatedValue<>();
        this.gender = new ConsolidatedValue<>();
        this.nationality = new ConsolidatedValue<>();
        this.chipVerification = new ConsolidatedValue<>();
        this.chipCloneDetection = new ConsolidatedValue<>();
        this.visualVerification = new ConsolidatedValue<>();
        this.selfieVerificationStatus = new ConsolidatedValue<>();
        this.selfieVerificationProfile = new ConsolidatedValue<>();
    }

    /**
     * Every contributeTo method works this way: it passes the argument to consolidate on the
     * stored holder, which ignores null and takes value, confidence and source together only when
     * the new confidence is strictly higher. The boolean result is dropped, so callers cannot tell
     * whether their value won; e.g. with 0.2 stored, a contribution at 0.25 replaces it and one at
     * 0.2 does not.
     */
    public void contributeToChipCloneDetection(ConsolidatedValue<OptionalStatus> chipCloneDetection)
    {
        this.chipCloneDetection.consolidate(chipCloneDetection);
    }

    public void contributeToChipVerification(ConsolidatedValue<Status> chipVerification)
    {
        this.chipVerification.consolidate(chipVerification);
    }

    public void contributeToDateOfBirth(ConsolidatedValue<String> dateOfBirth)
    {
        this.dateOfBirth.consolidate(dateOfBirth);
    }

    public void contributeToDateOfExpiry(ConsolidatedValue<String> dateOfExpiry)
    {
        this.dateOfExpiry.consolidate(dateOfExpiry);
    }

    public void contributeToDocumentCode(ConsolidatedValue<String> documentCode)
    {
        this.documentCode.consolidate(documentCode);
    }

    public void contributeToDocumentNumber(ConsolidatedValue<String> documentNumber)
    {
        this.documentNumber.consolidate(documentNumber);
    }

    @Deprecated
    public void contributeToDocumentType(ConsolidatedValue<Character> documentType)
    {
        this.documentType.consolidate(documentType);
    }

    public void contributeToGender(ConsolidatedValue<ICAODocumentContent.Gender> gender)
    {
        this.gender.consolidate(gender);
    }

    public void contributeToIssuingCountry(ConsolidatedValue<String> issuingCountry)
    {
        this.issuingCountry.consolidate(issuingCountry);
    }

    public void contributeToNameOfHolder(ConsolidatedValue<String> nameOfHolder)
    {
        this.nameOfHolder.consolidate(nameOfHolder);
    }

    public void contributeToNationality(ConsolidatedValue<String> nationality)
    {
        this.nationality.consolidate(nationality);
    }

    public void contributeToPersonalNumber(ConsolidatedValue<String> personalNumber)
    {
        this.personalNumber.consolidate(personalNumber);
    }

    public void contributeToPlaceOfBirth(ConsolidatedValue<String> placeOfBirth)
    {
        this.placeOfBirth.consolidate(placeOfBirth);
    }

    public void contributeToPrimaryIdentifier(ConsolidatedValue<String> primaryIdentifier)
    {
        this.primaryIdentifier.consolidate(primaryIdentifier);
    }

    public void contributeToSecondaryIdentifier(ConsolidatedValue<String> secondaryIdentifier)
    {
        this.secondaryIdentifier.consolidate(secondaryIdentifier);
    }

    public void contributeToSelfieVerificationProfile(ConsolidatedValue<String> selfieVerificationProfile)
    {
        this.selfieVerificationProfile.consolidate(selfieVerificationProfile);
    }

    public void contributeToSelfieVerificationStatus(ConsolidatedValue<MandatoryStatus> selfieVerificationStatus)
    {
        this.selfieVerificationStatus.consolidate(selfieVerificationStatus);
    }

    public void contributeToVisualVerification(ConsolidatedValue<ApprovalStatus> visualVerification)
    {
        this.visualVerification.consolidate(visualVerification);
    }

    /**
     * Copies each consolidated value into a new object; the contained
     * values themselves are not copied.
     * 
     * @return An object that contains copied values.
     */
    ConsolidatedIdentityData copy()
    {
        // The result starts with fresh empty holders, so each value consolidated in below survives
        // only if its confidence is above 0; a holder at confidence 0 or below comes out as an
        // empty holder.
        ConsolidatedIdentityData result = new ConsolidatedIdentityData();
        // These three fields go through setters, which install the copy directly: the confidence
        // is kept whatever its value, and a null field stays null in the result.
        result.setPrimaryIdentifyer(primaryIdentifier == null ? null : primaryIdentifier.copy());
        result.setSelfieVerificationStatus(selfieVerificationStatus == null ? null : selfieVerificationStatus.copy());
        result.setVisualVerification(visualVerification == null ? null : visualVerification.copy());
        // The remaining fields are consolidated into the fresh holders; a null field passes null,
        // which consolidate ignores, so the result has an empty holder where the original had
        // null.
        result.contributeToChipCloneDetection(chipCloneDetection == null ? null : chipCloneDetection.copy());
        result.contributeToChipVerification(chipVerification == null ? null : chipVerification.copy());
        result.contributeToDateOfBirth(dateOfBirth == null ? null : dateOfBirth.copy());
        result.contributeToDateOfExpiry(dateOfExpiry == null ? null : dateOfExpiry.copy());
        result.contributeToDocumentCode(documentCode == null ? null : documentCode.copy());
        result.contributeToDocumentNumber(documentNumber == null ? null : documentNumber.copy());
        result.contributeToDocumentType(documentType == null ? null : documentType.copy());
        result.contributeToGender(gender == null ? null : gender.copy());
        result.contributeToIssuingCountry(issuingCountry == null ? null : issuingCountry.copy());
        result.contributeToNameOfHolder(nameOfHolder == null ? null : nameOfHolder.copy());
        result.contributeToNationality(nationality == null ? null : nationality.copy());
        result.contributeToPersonalNumber(personalNumber == null ? null : personalNumber.copy());
        result.contributeToPlaceOfBirth(placeOfBirth == null ? null : placeOfBirth.copy());
        if (primaryIdentifier != null) result.contributeToPrimaryIdentifier(primaryIdentifier.copy());
        result.contributeToSecondaryIdentifier(secondaryIdentifier == null ? null : secondaryIdentifier.copy());
        result.contributeToSelfieVerificationProfile(selfieVerificationProfile == null ? null : selfieVerificationProfile.copy());
        if (selfieVerificationStatus != null) result.contributeToSelfieVerificationStatus(selfieVerificationStatus.copy());
        if (visualVerification != null) result.contributeToVisualVerification(visualVerification.copy());
        return result;
    }

    /**
     * Getters return the live holder, not a copy, so consolidating into a returned holder changes
     * this object; use copy to get holders that are not shared.
     */
    public ConsolidatedValue<OptionalStatus> getChipCloneDetection()
    {
        return chipCloneDetection;
    }

    public ConsolidatedValue<Status> getChipVerification()
    {
        return chipVerification;
    }

    public ConsolidatedValue<String> getDateOfBirth()
    {
        return dateOfBirth;
    }

    public ConsolidatedValue<String> getDateOfExpiry()
    {
        return dateOfExpiry;
    }

    public ConsolidatedValue<String> getDocumentCode()
    {
        return documentCode;
    }

    public ConsolidatedValue<String> getDocumentNumber()
    {
        return documentNumber;
    }

    @Deprecated
    public ConsolidatedValue<Character> getDocumentType()
    {
        return documentType;
    }

    public ConsolidatedValue<ICAODocumentContent.Gender> getGender()
    {
        return gender;
    }

    public ConsolidatedValue<String> getIssuingCountry()
    {
        return issuingCountry;
    }

    public ConsolidatedValue<String> getNameOfHolder()
    {
        return nameOfHolder;
    }

    public ConsolidatedValue<String> getNationality()
    {
        return nationality;
    }

    public ConsolidatedValue<String> getPersonalNumber()
    {
        return personalNumber;
    }

    public ConsolidatedValue<String> getPlaceOfBirth()
    {
        return placeOfBirth;
    }

    public ConsolidatedValue<String> getPrimaryIdentifier()
    {
        return primaryIdentifier;
    }

    public ConsolidatedValue<String> getSecondaryIdentifier()
    {
        return secondaryIdentifier;
    }

    public ConsolidatedValue<String> getSelfieVerificationProfile()
    {
        return selfieVerificationProfile;
    }

    public ConsolidatedValue<MandatoryStatus> getSelfieVerificationStatus()
    {
        return selfieVerificationStatus;
    }

    public ConsolidatedValue<ApprovalStatus> getVisualVerification()
    {
        return visualVerification;
    }

    /**
     * Replaces the holder outright, ignoring confidence, unlike contributeToPrimaryIdentifier;
     * after null is set, contributeToPrimaryIdentifier throws NullPointerException because it
     * calls consolidate on the field.
     */
    public void setPrimaryIdentifier(ConsolidatedValue<String> primaryIdentifier)
    {
        this.primaryIdentifier = primaryIdentifier;
    }

    /**
     * @deprecated The "Identifyer" is a typo.
     */
    @Deprecated
    public void setPrimaryIdentifyer(ConsolidatedValue<String> primaryIdentifier)
    {
        // Delegates so both spellings write the same field; copy still goes through this spelling.
        setPrimaryIdentifier(primaryIdentifier);
    }

    /**
     * Swaps the holder directly as setPrimaryIdentifier does; after null,
     * contributeToSelfieVerificationStatus throws NullPointerException.
     */
    public void setSelfieVerificationStatus(ConsolidatedValue<MandatoryStatus> selfieVerificationStatus)
    {
        this.selfieVerificationStatus = selfieVerificationStatus;
    }

    /**
     * Protected, so outside this package and subclasses the field can only change through
     * contributeToVisualVerification, which respects confidence.
     */
    protected void setVisualVerification(ConsolidatedValue<ApprovalStatus> visualVerification)
    {
        this.visualVerification = visualVerification;
    }

    public static enum OptionalStatus
    {
        SUCCEEDED, FAILED, NOT_CHECKED, NOT_AVAILABLE
    }

    public static enum MandatoryStatus
    {
        SUCCEEDED, FAILED, PENDING
    }

    public static enum Status
    {
        SUCCEEDED, FAILED, NOT_CHECKED
    }

    public static enum ApprovalStatus
    {
        DISAPPROVED_AUTOMATIC, DISAPPROVED_MANUAL, APPROVED_AUTOMATIC, APPROVED_MANUAL
    }

}
