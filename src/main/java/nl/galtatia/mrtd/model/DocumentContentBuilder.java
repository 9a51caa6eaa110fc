package nl.galtatia.mrtd.model;

import java.util.Collection;
import java.util.Date;

/**
 * This is a builder class for the {@code DocumentContent}.
 */
public abstract class DocumentContentBuilder<T extends DocumentContentBuilder, D extends DocumentContent> {

    /**
     * The builder changes one content instance in place; every call writes to that same object.
     */
    private final DocumentContent documentContent;

    /**
     * Instantiates a new {@code DocumentContentBuilder} with the {@code DocumentContent}.
     */
    public DocumentContentBuilder(DocumentContent documentContent) {
        // The given instance is used directly, not copied, so whoever passed it sees every change
        // made through this builder.
        this.documentContent = documentContent;
    }

    /**
     * Build the {@code DocumentContent}.
     *
     * @return The {@code DocumentContent}.
     */
    @SuppressWarnings("unchecked")
    public D build() {
        // Unchecked cast: it only holds if the instance given to the constructor is really a D;
        // otherwise the ClassCastException shows up where the result is used.
        return ((D) documentContent);
    }

    /**
     * Clear the {@code FaceImage}s.
     */
    @SuppressWarnings("unchecked")
    public T clearFaceImages() {
        documentContent.clearFaceImages();
        // Unchecked cast to T; it only holds when the subclass declares itself as T.
        return (T) this;
    }

    /**
     * Clear the signature {@code Image}s.
     */
    @SuppressWarnings("unchecked")
    public T clearSignatureImages() {
        documentContent.clearSignatureImages();
        return (T) this;
    }

    /**
     * With the {@link DocumentContent#dataGroupNumbers}.
     */
    @SuppressWarnings("unchecked")
    public T withDataGroupNumbers(final Collection<Integer> data_group_numbers) {
        // The collection is copied by the setter, so later changes to it by the caller have no
        // effect; null is not accepted.
        documentContent.setDataGroupNumbers(data_group_numbers);
        return (T) this;
    }

    /**
     * With the {@link DocumentContent#dateOfBirth}.
     */
    @SuppressWarnings("unchecked")
    public T withDateOfBirth(final String date_of_birth) {
        documentContent.setDateOfBirth(date_of_birth);
        return (T) this;
    }

    /**
     * With the {@link DocumentContent#dateOfExpiry}.
     */
    @SuppressWarnings("unchecked")
    public T withDateOfExpiry(final String date_of_expiry) {
        documentContent.setDateOfExpiry(date_of_expiry);
        return (T) this;
    }

    /**
     * With the {@link DocumentContent#dateOfIssue}.
     */
    @SuppressWarnings("unchecked")
    public T withDateOfIssue(final String date_of_issue) {
        documentContent.setDateOfIssue(date_of_issue);
        return (T) this;
    }

    /**
     * With the {@link DocumentContent#documentNumber}.
     */
    @SuppressWarnings("unchecked")
    public T withDocumentNumber(final String document_number) {
        documentContent.setDocumentNumber(document_number);
        return (T) this;
    }

    /**
     * With one or more {@code FaceImage}s.
     */
    @SuppressWarnings("unchecked")
    public T withFaceImage(final FaceImage face_image) {
        // Adds to the list instead of replacing it, so repeated calls build up several face
        // images; use clearFaceImages() to start over.
        documentContent.addFaceImage(face_image);
        return (T) this;
    }

    /**
     * With the {@link DocumentContent#fullDateOfBirth}.
     */
    @SuppressWarnings("unchecked")
    public T withFullDateOfBirth(final Date full_date_of_birth) {
        documentContent.setFullDateOfBirth(full_date_of_birth);
        return (T) this;
    }

    /**
     * With the {@link DocumentContent#interpretedDateOfBirth}.
     */
    @SuppressWarnings("unchecked")
    public T withInterpretedDateOfBirth(final String interpreted_date_of_birth) {
        documentContent.setInterpretedDateOfBirth(interpreted_date_of_birth);
        return (T) this;
    }

    /**
     * With the {@link DocumentContent#interpretedDateOfExpiry}.
     */
    @SuppressWarnings("unchecked")
    public T withInterpretedDateOfExpiry(final String interpreted_date_of_expiry) {
        documentContent.setInterpretedDateOfExpiry(interpreted_date_of_expiry);
        return (T) this;
    }

    /**
     * With the {@link DocumentContent#interpretedDateOfIssue}.
     */
    @SuppressWarnings("unchecked")
    public T withInterpretedDateOfIssue(final String interpreted_date_of_issue) {
        documentContent.setInterpretedDateOfIssue(interpreted_date_of_issue);
        return (T) this;
    }

    /**
     * With the {@link DocumentContent#interpretedIssuingCountry}.
     */
    @SuppressWarnings("unchecked")
    public T withInterpretedIssuingCountry(final String interpreted_issuing_country) {
        documentContent.setInterpretedIssuingCountry(interpreted_issuing_country);
        return (T) this;
    }

    /**
     * With the {@link DocumentContent#issuingAuthority}.
     */
    @SuppressWarnings("unchecked")
    public T withIssuingAuthority(final String issuing_authority) {
        documentContent.setIssuingAuthority(issuing_authority);
        return (T) this;
    }

    /**
     * With the {@link DocumentContent#issuingCountry}.
     */
    @SuppressWarnings("unchecked")
    public T withIssuingCountry(final String issuing_country) {
        documentContent.setIssuingCountry(issuing_country);
        return (T) this;
    }

    /**
     * With the {@link DocumentContent#ldsVersion}.
     */
    @SuppressWarnings("unchecked")
    public T withLDSVersion(final String lds_version) {
        documentContent.setLDSVersion(lds_version);
        return (T) this;
    }

    /**
     * With the {@link DocumentContent#nameOfHolder}.
     */
    @SuppressWarnings("unchecked")
    public T withNameOfHolder(final String name_of_holder) {
        // A name set here takes priority over the one DocumentContent would otherwise build from
        // the primary and secondary identifiers.
        documentContent.setNameOfHolder(name_of_holder);
        return (T) this;
    }

    /**
     * With the {@link DocumentContent#personalNumber}.
     */
    @SuppressWarnings("unchecked")
    public T withPersonalNumber(final String personal_number) {
        documentContent.setPersonalNumber(personal_number);
        return (T) this;
    }

    /**
     * With the {@link DocumentContent#primaryIdentifier}.
     */
    @SuppressWarnings("unchecked")
    public T withPrimaryIdentifier(final String primary_identifier) {
        documentContent.setPrimaryIdentifier(primary_identifier);
        return (T) this;
    }

    /**
     * With the {@link DocumentContent#secondaryIdentifier}.
     */
    @SuppressWarnings("unchecked")
    public T withSecondaryIdentifier(final String secondary_identifier) {
        documentContent.setSecondaryIdentifier(secondary_identifier);
        return (T) this;
    }

    /**
     * With the {@code DocumentContent}'s signature {@code Image}.
     */
    @SuppressWarnings("unchecked")
    public T withSignatureImage(final Image signature_image) {
        // Adds to the list like withFaceImage; call clearSignatureImages() first to replace the
        // existing signature images.
        documentContent.addSignatureImage(signature_image);
        return (T) this;
    }

}
