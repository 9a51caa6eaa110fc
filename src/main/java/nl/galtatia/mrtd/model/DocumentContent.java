package nl.galtatia.mrtd.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * Base class for the document contents.
 */
public abstract class DocumentContent implements Serializable {

    /**
     * Fixed serial version: changing the fields in a way that is not compatible needs a new value,
     * or old serialized forms will fail to load or load wrongly.
     */
    private static final long serialVersionUID = -506331254945120478L;

    /**
     * Instantiates a new default set {@code DocumentContent}.
     */
    private DocumentContent() {
    }

    /**
     * Instantiates a new {@code DocumentContent} with the given {@code DocumentType}.
     *
     * @param documentType The {@code DocumentType}.
     */
    protected DocumentContent(DocumentType documentType) {
        // Chains to the private constructor before the document type is assigned.
        this();
        this.documentType = documentType;
    }
    
    /**
     * Package-private and abstract, so each concrete content type supplies its own copy and only
     * this package can call it.
     */
    abstract DocumentContent copy();  

    /**
     * Lists start empty rather than null, so the add, clear and get methods never need a null
     * check.
     */
    private List<Integer> dataGroupNumbers = new ArrayList<>();
    private String dateOfBirth;
    private String dateOfExpiry;
    private String dateOfIssue;
    private String documentNumber;
    private DocumentType documentType;
    /**
     * A LinkedList, so images are kept in the order they were added.
     */
    private List<FaceImage> faceImages = new LinkedList<>();
    private Date fullDateOfBirth;
    private String interpretedDateOfBirth;
    private String interpretedDateOfExpiry;
    private String interpretedDateOfIssue;
    private String interpretedIssuingCountry;
    private String issuingAuthority;
    private String issuingCountry;
    private String ldsVersion;
    private String nameOfHolder;
    private String personalNumber;
    private String primaryIdentifier;
    private String secondaryIdentifier;
    private List<Image> signatureImages = new LinkedList<>();

    /**
     * Adds a new {@link FaceImage}.
     *
     * @param faceImage The {@link FaceImage}.
     */
    void addFaceImage(FaceImage faceImage) {
        this.faceImages.add(faceImage);
    }

    /**
     * Adds a new signature {@link Image}.
     *
     * @param signatureImage The signature {@link Image}.
     */
    void addSignatureImage(Image signatureImage) {
        this.signatureImages.add(signatureImage);
    }

    /**
     * Clears the {@link FaceImage}s.
     */
    void clearFaceImages() {
        this.faceImages.clear();
    }

    /**
     * Clears the signature {@link Image}s.
     */
    void clearSignatureImages() {
        this.signatureImages.clear();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        // Explicit null check, since getClass() is called on obj next.
        if (obj == null)
            return false;
        // Exact class match: different subclasses never compare equal, even with identical fields.
        if (getClass() != obj.getClass())
            return false;
        DocumentContent other = (DocumentContent) obj;
        // Only identity and date fields are compared; images, data group numbers, document type,
        // issue date, issuing authority, LDS version and the interpreted values are left out, so
        // contents differing only in those compare equal.
        if (dateOfBirth == null) {
            if (other.dateOfBirth != null)
                return false;
        } else if (!dateOfBirth.equals(other.dateOfBirth))
            return false;
        if (dateOfExpiry == null) {
            if (other.dateOfExpiry != null)
                return false;
        } else if (!dateOfExpiry.equals(other.dateOfExpiry))
            return false;
        if (documentNumber == null) {
            if (other.documentNumber != null)
                return false;
        } else if (!documentNumber.equals(other.documentNumber))
            return false;
        if (fullDateOfBirth == null) {
            if (other.fullDateOfBirth != null)
                return false;
        } else if (!fullDateOfBirth.equals(other.fullDateOfBirth))
            return false;
        if (issuingCountry == null) {
            if (other.issuingCountry != null)
                return false;
        } else if (!issuingCountry.equals(other.issuingCountry))
            return false;
        if (nameOfHolder == null) {
            if (other.nameOfHolder != null)
                return false;
        } else if (!nameOfHolder.equals(other.nameOfHolder))
            return false;
        if (personalNumber == null) {
            if (other.personalNumber != null)
                return false;
        } else if (!personalNumber.equals(other.personalNumber))
            return false;
        if (primaryIdentifier == null) {
            if (other.primaryIdentifier != null)
                return false;
        } else if (!primaryIdentifier.equals(other.primaryIdentifier))
            return false;
        if (secondaryIdentifier == null) {
            if (other.secondaryIdentifier != null)
                return false;
        } else if (!secondaryIdentifier.equals(other.secondaryIdentifier))
            return false;
        return true;
    }

    /**
     * @return The Data Group numbers (not the fid) that were read.
     */
    public List<Integer> getDataGroupNumbers() {
        // Returns a copy, so callers cannot change the stored list.
        return new ArrayList<>(this.dataGroupNumbers);
    }

    /**
     * @return The date of birth, can be {@code null}.
     */
    public String getDateOfBirth() {
        return dateOfBirth;
    }

    /**
     * @return The date of expiry, can be {@code null}.
     */
    public String getDateOfExpiry() {
        return dateOfExpiry;
    }

    /**
     * @return The date of issue.
     */
    public String getDateOfIssue() {
        return dateOfIssue;
    }

    /**
     * Returns The document number.
     */
    public String getDocumentNumber() {
        return documentNumber;
    }

    /**
     * @return The document type.
     */
    public DocumentType getDocumentType() {
        return documentType;
    }

    /**
     * @return All read {@link FaceImage}.
     */
    public List<FaceImage> getFaceImages() {
        // A read-only view: callers cannot modify it, but it reflects later additions or clears
        // made through the builder.
        return Collections.unmodifiableList(faceImages);
    }

    /**
     * @return The {@link Date} of birth.
     */
    public Date getFullDateOfBirth() {
        return fullDateOfBirth;
    }

    /**
     * @return The date of birth as interpreted.
     */
    public String getInterpretedDateOfBirth() {
        return interpretedDateOfBirth;
    }

    /**
     * @return The date of expiry as interpreted.
     */
    public String getInterpretedDateOfExpiry() {
        return interpretedDateOfExpiry;
    }

    /**
     * @return The date of issue as interpreted.
     */
    public String getInterpretedDateOfIssue() {
        return interpretedDateOfIssue;
    }

    /**
     * @return The issuing country as interpreted.
     */
    public String getInterpretedIssuingCountry() {
        return interpretedIssuingCountry;
    }

    /**
     * @return The issuing authority.
     */
    public String getIssuingAuthority() {
        return issuingAuthority;
    }

    /**
     * @return The issuing country.
     */
    public String getIssuingCountry() {
        return issuingCountry;
    }

    /**
     * @return The LDS (Logical Data Structure) version.
     */
    public String getLDSVersion() {
        return ldsVersion;
    }

    /**
     * Gets the name of the holder.
     *
     * @return The name of the holder or {@code null} if not available.
     */
    public String getNameOfHolder() {
        // The stored name wins when set; otherwise a name is built from the identifiers. Both null
        // gives null.
        String nameOfHolder = this.nameOfHolder;
        if (this.nameOfHolder == null && (this.primaryIdentifier != null || this.secondaryIdentifier != null)) {
            StringBuilder nameBuilder = new StringBuilder();
            if (this.primaryIdentifier != null) {
                nameBuilder.append(this.primaryIdentifier);
            }
            if (this.secondaryIdentifier != null) {
                // The separator goes in only when a primary identifier came first. For example
                // primary "DOE" and secondary "JOHN" give "DOE, JOHN"; secondary "JOHN" alone
                // gives "JOHN".
                if (nameBuilder.length() != 0) {
                    nameBuilder.append(", ");
                }
                nameBuilder.append(this.secondaryIdentifier);
            }
            nameOfHolder = nameBuilder.toString();
        }
        return nameOfHolder;
    }

    /**
     * Returns The personal number.
     */
    public String getPersonalNumber() {
        return personalNumber;
    }

    /**
     * @return The primary identifier, e.g. last name. Can be {@code null}.
     */
    public String getPrimaryIdentifier() {
        return primaryIdentifier;
    }

    /**
     * @return The secondary identifier, e.g. first name. Can be {@code null}.
     */
    public String getSecondaryIdentifier() {
        return secondaryIdentifier;
    }

    /**
     * @return All read signature {@link Image}.
     */
    public List<Image> getSignatureImages() {
        return Collections.unmodifiableList(signatureImages);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        // Covers exactly the fields compared in equals(), so equal objects hash alike.
        int result = 1;
        result = prime * result + ((dateOfBirth == null) ? 0 : dateOfBirth.hashCode());
        result = prime * result + ((dateOfExpiry == null) ? 0 : dateOfExpiry.hashCode());
        result = prime * result + ((documentNumber == null) ? 0 : documentNumber.hashCode());
        result = prime * result + ((fullDateOfBirth == null) ? 0 : fullDateOfBirth.hashCode());
        result = prime * result + ((issuingCountry == null) ? 0 : issuingCountry.hashCode());
        // Uses the stored field, not getNameOfHolder(), which matches equals().
        result = prime * result + ((nameOfHolder == null) ? 0 : nameOfHolder.hashCode());
        result = prime * result + ((personalNumber == null) ? 0 : personalNumber.hashCode());
        result = prime * result + ((primaryIdentifier == null) ? 0 : primaryIdentifier.hashCode());
        result = prime * result + ((secondaryIdentifier == null) ? 0 : secondaryIdentifier.hashCode());
        return result;
    }

    /**
     * Sets the data group numbers (no fids).
     */
    void setDataGroupNumbers(Collection<Integer> dataGroupNumbers) {
        // Copies the given collection, so later changes by the caller do not leak in; a null
        // argument throws NullPointerException.
        this.dataGroupNumbers = new ArrayList<>(dataGroupNumbers);
    }

    /**
     * Sets the date of birth.
     */
    void setDateOfBirth(String dateOfBirth) {
        this.dateOfBirth = dateOfBirth;
    }

    /**
     * Sets the date of expiry.
     */
    void setDateOfExpiry(String dateOfExpiry) {
        this.dateOfExpiry = dateOfExpiry;
    }

    /**
     * Sets the date of issue.
     */
    void setDateOfIssue(String dateOfIssue) {
        this.dateOfIssue = dateOfIssue;
    }

    /**
     * Sets the document number.
     */
    void setDocumentNumber(String documentNumber) {
        this.documentNumber = documentNumber;
    }

    /**
     * Sets the full date of birth.
     */
    void setFullDateOfBirth(Date fullDateOfBirth) {
        this.fullDateOfBirth = fullDateOfBirth;
    }

    /**
     * Sets the interpreted date of birth.
     */
    void setInterpretedDateOfBirth(String interpretedDateOfBirth) {
        this.interpretedDateOfBirth = interpretedDateOfBirth;
    }

    /**
     * Sets the interpreted date of expiry.
     */
    void setInterpretedDateOfExpiry(String interpretedDateOfExpiry) {
        this.interpretedDateOfExpiry = interpretedDateOfExpiry;
    }

    /**
     * Sets the interpreted date of issue.
     */
    void setInterpretedDateOfIssue(String interpretedDateOfIssue) {
        this.interpretedDateOfIssue = interpretedDateOfIssue;
    }

    /**
     * Sets the interpreted issuing country.
     */
    void setInterpretedIssuingCountry(String interpretedIssuingCountry) {
        this.interpretedIssuingCountry = interpretedIssuingCountry;
    }

    /**
     * Sets the issuing authority.
     */
    void setIssuingAuthority(String issuingAuthority) {
        this.issuingAuthority = issuingAuthority;
    }

    /**
     * Sets the issuing country.
     */
    void setIssuingCountry(String issuingCountry) {
        this.issuingCountry = issuingCountry;
    }

    /**
     * Sets the LDS (Logical Data Structure) version.
     */
    void setLDSVersion(String ldsVersion) {
        this.ldsVersion = ldsVersion;
    }

    /**
     * Sets the name of the holder.
     *
     * @param nameOfHolder The name of the holder.
     */
    void setNameOfHolder(String nameOfHolder) {
        this.nameOfHolder = nameOfHolder;
    }

    /**
     * Sets the personal number.
     */
    void setPersonalNumber(String personalNumber) {
        this.personalNumber = personalNumber;
    }

    /**
     * Sets the primary identifier.
     *
     * @param primaryIdentifier The identifier.
     */
    void setPrimaryIdentifier(String primaryIdentifier) {
        this.primaryIdentifier = primaryIdentifier;
    }

    /**
     * Sets the secondary identifier.
     *
     * @param secondaryIdentifier The identifier.
     */
    void setSecondaryIdentifier(String secondaryIdentifier) {
        this.secondaryIdentifier = secondaryIdentifier;
    }

    @Override
    public String toString() {
        // Prints the stored nameOfHolder, which may be null even when getNameOfHolder() would
        // build one from the identifiers.
        return "DocumentContent ["
                + "nameOfHolder: "
                + nameOfHolder
                + ", primaryIdentifier: " + primaryIdentifier
                + ", secondaryIdentifier: " + secondaryIdentifier
                + ", dateOfBirth: " + dateOfBirth
                + ", fullDateOfBirth: " + fullDateOfBirth
                + ", interpretedDateOfBirth: " + interpretedDateOfBirth
                + ", dateOfExpiry: " + dateOfExpiry
                + ", interpretedDateOfExpiry: " + interpretedDateOfExpiry
                + ", documentNumber: " + documentNumber
                + ", personalNumber: " + personalNumber
                + ", issuingCountry: " + issuingCountry
                + ", interpretedIssuingCountry: " + interpretedIssuingCountry
                + "]";
    }

}
