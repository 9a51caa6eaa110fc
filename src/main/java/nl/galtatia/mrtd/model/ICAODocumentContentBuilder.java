/*
 * Fluent builder that writes every value straight into a single ICAODocumentContent, the same
 * object it hands to DocumentContentBuilder through super. Each with method calls the matching
 * package-private setter and returns this, so calls chain and later calls overwrite earlier ones
 * for single-valued fields. The no-argument constructor starts from a fresh content object; the
 * other wraps one supplied by the caller, so each change also shows up in that object.
 */
package nl.galtatia.mrtd.model;

import java.util.Collection;
import java.util.List;

public class ICAODocumentContentBuilder extends DocumentContentBuilder<ICAODocumentContentBuilder, ICAODocumentContent> {

	/**
	 * Same object the superclass receives, so superclass and subclass setters write into one
	 * instance.
	 */
	private final ICAODocumentContent icaoDocumentContent;

	public ICAODocumentContentBuilder() {
		this(new ICAODocumentContent());
	}

	public ICAODocumentContentBuilder withCustodianInformation(String custodianInformation) {
		icaoDocumentContent.setCustodianInformation(custodianInformation);
		return this;
	}

	public ICAODocumentContentBuilder withDocumentCode(String documentCode) {
		icaoDocumentContent.setDocumentCode(documentCode);
		return this;
	}

	public ICAODocumentContentBuilder withGender(ICAODocumentContent.Gender gender) {
		icaoDocumentContent.setGender(gender);
		return this;
	}

	public ICAODocumentContentBuilder withInterpretedNationality(String interpretedNationality) {
		icaoDocumentContent.setInterpretedNationality(interpretedNationality);
		return this;
	}

	public ICAODocumentContentBuilder withMRZPrimaryIdentifier(String mrzPrimaryIdentifier) {
		icaoDocumentContent.setMRZPrimaryIdentifier(mrzPrimaryIdentifier);
		return this;
	}

	public ICAODocumentContentBuilder withMRZSecondaryIdentifier(String mrzSecondaryIdentifier) {
		icaoDocumentContent.setMRZSecondaryIdentifier(mrzSecondaryIdentifier);
		return this;
	}

	public ICAODocumentContentBuilder withMRZString(String mrzString) {
		icaoDocumentContent.setMRZString(mrzString);
		return this;
	}

	public ICAODocumentContentBuilder withNationality(String nationality) {
		icaoDocumentContent.setNationality(nationality);
		return this;
	}

	/**
	 * A null name is ignored instead of being stored in the list.
	 */
	public ICAODocumentContentBuilder withOtherName(String otherName) {
		if (otherName == null) {
			return this;
		}
		icaoDocumentContent.addOtherName(otherName);
		return this;
	}

	/**
	 * A null collection is ignored, but null elements inside it are added as they are, and each
	 * call appends to names added earlier.
	 */
	public ICAODocumentContentBuilder withOtherNames(Collection<String> otherNames) {
		if (otherNames == null) {
			return this;
		}
		for (String otherName : otherNames) {
			icaoDocumentContent.addOtherName(otherName);
		}
		return this;
	}

	/**
	 * The list reference is stored directly, so the caller and the content share it afterwards.
	 */
	public ICAODocumentContentBuilder withPermanentAddress(List<String> permanentAddress) {
		icaoDocumentContent.setPermanentAddress(permanentAddress);
		return this;
	}

	public ICAODocumentContentBuilder withPlaceOfBirth(List<String> placeOfBirth) {
		icaoDocumentContent.setPlaceOfBirth(placeOfBirth);
		return this;
	}

	public ICAODocumentContentBuilder withProfession(String profession) {
		icaoDocumentContent.setProfession(profession);
		return this;
	}

	public ICAODocumentContentBuilder withTelephone(String telephone) {
		icaoDocumentContent.setTelephone(telephone);
		return this;
	}

	public ICAODocumentContentBuilder withTitle(String title) {
		icaoDocumentContent.setTitle(title);
		return this;
	}

	public ICAODocumentContentBuilder withUnicodeVersion(String unicodeVersion) {
		icaoDocumentContent.setUnicodeVersion(unicodeVersion);
		return this;
	}

	/**
	 * Java requires the super call first, so the superclass constructor already receives a null
	 * argument before the check below throws IllegalArgumentException.
	 */
	public ICAODocumentContentBuilder(ICAODocumentContent icaoDocumentContent) {
		super(icaoDocumentContent);
		if (icaoDocumentContent == null) {
			throw new IllegalArgumentException("Null argoment not allowed");
		}
		this.icaoDocumentContent = icaoDocumentContent;
	}

	/**
	 * Overridden to write through the typed field and return this builder type, keeping
	 * ICAO-specific with methods callable after it in a chain.
	 */
	@Override
	public ICAODocumentContentBuilder withDateOfIssue(String dateOfIssue) {
		icaoDocumentContent.setDateOfIssue(dateOfIssue);
		return this;
	}
}
