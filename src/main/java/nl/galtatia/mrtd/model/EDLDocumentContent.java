/*
 * Represents the decoded content of an EU_EDL document, adding categories, country and place of
 * birth, full issue and expiry dates, alternative holder names and SAI fields to what
 * DocumentContent holds. The setters and category mutators are package-private, so code outside
 * the package builds and edits instances through EDLDocumentContentBuilder, which calls them on
 * the instance it wraps. copy() works the other way: it feeds every getter result into a fresh
 * builder to produce a new instance. equals and hashCode first defer to DocumentContent and then
 * cover the ten fields declared here.
 */
package nl.galtatia.mrtd.model;

import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class EDLDocumentContent extends DocumentContent {

    private static final long serialVersionUID = -6490786078462961331L;
    
    /**
     * Starts as an empty LinkedList so that getCategories can wrap it straight away; insertion
     * order is kept and duplicates are allowed.
     */
    private List<CategoryInfo> categories = new LinkedList<>();
    private String countryOfBirth;
    private Date fullDateOfExpiry;
    private Date fullDateOfIssue;
    private String nameOfHolderAlt1;
    private String nameOfHolderAlt2;
    private String placeOfBirth;
    private String placeOfBirthAlt;
    private String saiString;
    private String saiType;

    public EDLDocumentContent() {
        // Fixes the document type for every instance of this class.
        super(DocumentType.EU_EDL);
    }

    /**
     * Recreates the list if the field is null before appending, so adding never fails on a missing
     * list; the same category may be added more than once.
     */
    void addCategory(CategoryInfo category) {
        if (categories == null) {
            categories = new LinkedList<>();
        }
        categories.add(category);
    }

    /**
     * Empties the list in place rather than replacing it, so views already returned by
     * getCategories also become empty; a null field is left null.
     */
    void clearCategories() {
        if (categories != null) {
            categories.clear();
        }
    }

    @Override
    DocumentContent copy() {
        EDLDocumentContentBuilder documentContentBuilder = new EDLDocumentContentBuilder()
                .withCountryOfBirth(getCountryOfBirth())
                .withDataGroupNumbers(getDataGroupNumbers())
                .withDateOfBirth(getDateOfBirth())
                .withDateOfExpiry(getDateOfExpiry())
                .withDateOfIssue(getDateOfIssue())
                .withDocumentNumber(getDocumentNumber())
                .withFullDateOfBirth(getFullDateOfBirth())
                .withFullDateOfExpiry(getFullDateOfExpiry())
                .withFullDateOfIssue(getFullDateOfIssue())
                .withInterpretedDateOfBirth(getInterpretedDateOfBirth())
                .withInterpretedDateOfExpiry(getInterpretedDateOfExpiry())
                .withInterpretedDateOfIssue(getInterpretedDateOfIssue())
                .withInterpretedIssuingCountry(getInterpretedIssuingCountry())
                .withIssuingAuthority(getIssuingAuthority())
                .withIssuingCountry(getIssuingCountry())
                .withLDSVersion(getLDSVersion())
                .withNameOfHolder(getNameOfHolder())
                .withNameOfHolderAlt1(getNameOfHolderAlt1())
                .withNameOfHolderAlt2(getNameOfHolderAlt2())
                .withPersonalNumber(getPersonalNumber())
                .withPlaceOfBirth(getPlaceOfBirth())
                .withPlaceOfBirthAlt(getPlaceOfBirthAlt())
                .withPrimaryIdentifier(getPrimaryIdentifier())
                .withSAIString(getSAIString())
                .withSAIType(getSAIType())
                .withSecondaryIdentifier(getSecondaryIdentifier());

        List<CategoryInfo> categoryInfos = getCategories();
        // If a getter returns null, its loop is skipped and the copy keeps the builder's default
        // for that list.
        if (categoryInfos != null) {
            for (CategoryInfo category : categoryInfos) {
                documentContentBuilder.withCategory(category);
            }
        }
        List<FaceImage> faceImages = getFaceImages();
        if (faceImages != null) {
            for (FaceImage faceImage : faceImages) {
                documentContentBuilder.withFaceImage(faceImage);
            }
        }
        List<Image> signatureImages = getSignatureImages();
        if (signatureImages != null) {
            for (Image signatureImage : signatureImages) {
                documentContentBuilder.withSignatureImage(signatureImage);
            }
        }
        return documentContentBuilder.build();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        // Delegates the null, type and shared-field checks to DocumentContent first; the getClass
        // test then keeps a subclass from equalling this class.
        if (!super.equals(obj)) return false;
        if (getClass() != obj.getClass()) return false;
        EDLDocumentContent other = (EDLDocumentContent) obj;
        // Each field follows the same pattern: null equals only null, and otherwise the value's
        // own equals decides; category lists compare element by element and in order.
        if (categories == null) {
            if (other.categories != null) return false;
        } else if (!categories.equals(other.categories)) return false;
        if (countryOfBirth == null) {
            if (other.countryOfBirth != null) return false;
        } else if (!countryOfBirth.equals(other.countryOfBirth)) return false;
        if (fullDateOfExpiry == null) {
            if (other.fullDateOfExpiry != null) return false;
        } else if (!fullDateOfExpiry.equals(other.fullDateOfExpiry)) return false;
        if (fullDateOfIssue == null) {
            if (other.fullDateOfIssue != null) return false;
        } else if (!fullDateOfIssue.equals(other.fullDateOfIssue)) return false;
        if (nameOfHolderAlt1 == null) {
            if (other.nameOfHolderAlt1 != null) return false;
        } else if (!nameOfHolderAlt1.equals(other.nameOfHolderAlt1)) return false;
        if (nameOfHolderAlt2 == null) {
            if (other.nameOfHolderAlt2 != null) return false;
        } else if (!nameOfHolderAlt2.equals(other.nameOfHolderAlt2)) return false;
        if (placeOfBirth == null) {
            if (other.placeOfBirth != null) return false;
        } else if (!placeOfBirth.equals(other.placeOfBirth)) return false;
        if (placeOfBirthAlt == null) {
            if (other.placeOfBirthAlt != null) return false;
        } else if (!placeOfBirthAlt.equals(other.placeOfBirthAlt)) return false;
        if (saiString == null) {
            if (other.saiString != null) return false;
        } else if (!saiString.equals(other.saiString)) return false;
        if (saiType == null) {
            if (other.saiType != null) return false;
        } else if (!saiType.equals(other.saiType)) return false;
        return true;
    }

    public List<CategoryInfo> getCategories() {
        // Returns a read-only view of the live list, not a copy. Later addCategory or
        // clearCategories calls show through the view, and any attempt to modify it throws
        // UnsupportedOperationException.
        return Collections.unmodifiableList(categories);
    }

    public String getCountryOfBirth() {
        return countryOfBirth;
    }

    /**
     * Returns the stored Date object itself, so a caller that mutates it also changes this
     * instance.
     */
    public Date getFullDateOfExpiry() {
        return fullDateOfExpiry;
    }

    public Date getFullDateOfIssue() {
        return fullDateOfIssue;
    }

    public String getNameOfHolderAlt1() {
        return nameOfHolderAlt1;
    }

    public String getNameOfHolderAlt2() {
        return nameOfHolderAlt2;
    }

    public String getPlaceOfBirth() {
        return placeOfBirth;
    }

    public String getPlaceOfBirthAlt() {
        return placeOfBirthAlt;
    }

    public String getSAIString() {
        return saiString;
    }

    public String getSAIType() {
        return saiType;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        // Seeds the hash with DocumentContent's hash and folds in the ten local fields in the
        // order that equals checks them, so equal objects hash alike.
        int result = super.hashCode();
        result = prime * result + ((categories == null) ? 0 : categories.hashCode());
        result = prime * result + ((countryOfBirth == null) ? 0 : countryOfBirth.hashCode());
        result = prime * result + ((fullDateOfExpiry == null) ? 0 : fullDateOfExpiry.hashCode());
        result = prime * result + ((fullDateOfIssue == null) ? 0 : fullDateOfIssue.hashCode());
        result = prime * result + ((nameOfHolderAlt1 == null) ? 0 : nameOfHolderAlt1.hashCode());
        result = prime * result + ((nameOfHolderAlt2 == null) ? 0 : nameOfHolderAlt2.hashCode());
        result = prime * result + ((placeOfBirth == null) ? 0 : placeOfBirth.hashCode());
        result = prime * result + ((placeOfBirthAlt == null) ? 0 : placeOfBirthAlt.hashCode());
        result = prime * result + ((saiString == null) ? 0 : saiString.hashCode());
        result = prime * result + ((saiType == null) ? 0 : saiType.hashCode());
        return result;
    }

    /**
     * Package-private, like the other setters here, so only code in this package, such as the
     * builder, can change an instance.
     */
    void setCountryOfBirth(String countryOfBirth) {
        this.countryOfBirth = countryOfBirth;
    }

    void setFullDateOfExpiry(Date fullDateOfExpiry) {
        this.fullDateOfExpiry = fullDateOfExpiry;
    }

    void setFullDateOfIssue(Date fullDateOfIssue) {
        this.fullDateOfIssue = fullDateOfIssue;
    }

    void setNameOfHolderAlt1(String nameOfHolderAlt1) {
        this.nameOfHolderAlt1 = nameOfHolderAlt1;
    }

    void setNameOfHolderAlt2(String nameOfHolderAlt2) {
        this.nameOfHolderAlt2 = nameOfHolderAlt2;
    }

    void setPlaceOfBirth(String placeOfBirth) {
        this.placeOfBirth = placeOfBirth;
    }

    void setPlaceOfBirthAlt(String placeOfBirthAlt) {
        this.placeOfBirthAlt = placeOfBirthAlt;
    }

    void setSAIString(String saiString) {
        this.saiString = saiString;
    }

    void setSAIType(String saiType) {
        this.saiType = saiType;
    }

}
