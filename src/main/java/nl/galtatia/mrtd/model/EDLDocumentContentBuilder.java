/*
 * Fluent builder for EDLDocumentContent. Each with- method calls the matching package-private
 * setter on a single wrapped instance and returns the builder so that calls can be chained. The
 * no-argument constructor wraps a new empty instance, while the other constructor wraps a given
 * instance and edits it in place. Shared fields and building are handled by
 * DocumentContentBuilder.
 */
package nl.galtatia.mrtd.model;

import java.util.Date;

public class EDLDocumentContentBuilder extends DocumentContentBuilder<EDLDocumentContentBuilder, EDLDocumentContent> {

    private final EDLDocumentContent edlDocumentContent;

    public EDLDocumentContentBuilder() {
        this(new EDLDocumentContent());
    }

    /**
     * Call this before withCategory to replace, rather than extend, the category list of a wrapped
     * existing instance.
     */
    public EDLDocumentContentBuilder clearCategories() {
        edlDocumentContent.clearCategories();
        return this;
    }

    /**
     * Appends the category; calling this twice with the same category stores it twice.
     */
    public EDLDocumentContentBuilder withCategory(CategoryInfo category) {
        edlDocumentContent.addCategory(category);
        return this;
    }

    public EDLDocumentContentBuilder withCountryOfBirth(String countryOfBirth) {
        edlDocumentContent.setCountryOfBirth(countryOfBirth);
        return this;
    }

    public EDLDocumentContentBuilder withFullDateOfExpiry(Date fullDateOfExpiry) {
        edlDocumentContent.setFullDateOfExpiry(fullDateOfExpiry);
        return this;
    }

    public EDLDocumentContentBuilder withFullDateOfIssue(Date fullDateOfIssue) {
        edlDocumentContent.setFullDateOfIssue(fullDateOfIssue);
        return this;
    }

    public EDLDocumentContentBuilder withNameOfHolderAlt1(String nameOfHolderAlt1) {
        edlDocumentContent.setNameOfHolderAlt1(nameOfHolderAlt1);
        return this;
    }

    public EDLDocumentContentBuilder withNameOfHolderAlt2(String nameOfHolderAlt2) {
        edlDocumentContent.setNameOfHolderAlt2(nameOfHolderAlt2);
        return this;
    }

    public EDLDocumentContentBuilder withPlaceOfBirth(String placeOfBirth) {
        edlDocumentContent.setPlaceOfBirth(placeOfBirth);
        return this;
    }

    public EDLDocumentContentBuilder withPlaceOfBirthAlt(String placeOfBirthAlt) {
        edlDocumentContent.setPlaceOfBirthAlt(placeOfBirthAlt);
        return this;
    }

    public EDLDocumentContentBuilder withSAIString(String saiString) {
        edlDocumentContent.setSAIString(saiString);
        return this;
    }

    public EDLDocumentContentBuilder withSAIType(String saiType) {
        edlDocumentContent.setSAIType(saiType);
        return this;
    }

    public EDLDocumentContentBuilder(EDLDocumentContent edlDocumentContent) {
        // The null check can only come after super, because Java requires the superclass
        // constructor call first, so the argument reaches DocumentContentBuilder before it is
        // rejected here.
        super(edlDocumentContent);
        if (edlDocumentContent == null) {
            throw new IllegalArgumentException("Null argoment not allowed");
        }
        this.edlDocumentContent = edlDocumentContent;
    }

    /**
     * Overridden to return EDLDocumentContentBuilder, so the chain keeps access to the
     * EDL-specific methods.
     */
    @Override
    public EDLDocumentContentBuilder withDateOfIssue(String dateOfIssue) {
        edlDocumentContent.setDateOfIssue(dateOfIssue);
        return this;
    }

}
