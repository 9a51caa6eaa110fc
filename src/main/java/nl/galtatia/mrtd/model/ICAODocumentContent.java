/*
 * Extends DocumentContent with ICAO_MRTD type and adds MRZ text, MRZ identifiers, holder details,
 * address and birthplace lists, nationality, gender and a Unicode version. Its setters are
 * package-private, so outside callers fill it through ICAODocumentContentBuilder. copy rebuilds an
 * equivalent object by reading every getter into a fresh builder. equals and hashCode first defer
 * to the superclass, then compare the same fifteen local fields in the same order, keeping the two
 * consistent.
 */
package nl.galtatia.mrtd.model;

import java.util.ArrayList;
import java.util.List;

public class ICAODocumentContent extends DocumentContent {


	public enum Gender {
		MALE,
		FEMALE,
		UNKNOWN,
		UNSPECIFIED
	}

	private static final long serialVersionUID = -5613696471240783363L;
	private String mrzString;
	private String mrzPrimaryIdentifier;
	private String mrzSecondaryIdentifier;
	private String title;
	private String profession;
	private String custodian;
	/**
	 * The three lists start empty rather than null; otherNames has no setter, while
	 * permanentAddress and placeOfBirth can be replaced, also by null, through their setters.
	 */
	private List<String> otherNames = new ArrayList<String>();
	private String telephone;
	private List<String> permanentAddress = new ArrayList<String>();
	private List<String> placeOfBirth = new ArrayList<String>();
	private String nationality;
	private String interpretedNationality;
	private String unicodeVersion;
    private String documentCode;
    private Gender gender;

	public ICAODocumentContent() {
		super(DocumentType.ICAO_MRTD);
	}

	/**
	 * Appends without any check, so duplicates and null names are kept;
	 * ICAODocumentContentBuilder.withOtherName filters null before calling this, withOtherNames
	 * does not.
	 */
	void addOtherName(String otherName) {
		this.otherNames.add(otherName);
	}

	@Override
	DocumentContent copy() {
		// A new builder owns a new ICAODocumentContent, so the copy never writes into this
		// instance.
		ICAODocumentContentBuilder builder = new ICAODocumentContentBuilder();
		// Face and signature images are handed to the builder one by one as the same objects, not
		// duplicated here.
		List<FaceImage> faceImages = getFaceImages();
		if (faceImages != null) {
			for (FaceImage faceImage : faceImages) {
				builder.withFaceImage(faceImage);
			}
		}
		List<Image> signatureImages = getSignatureImages();
		if (signatureImages != null) {
			for (Image signatureImage : signatureImages) {
				builder.withSignatureImage(signatureImage);
			}
		}
		// Names go through withOtherName, which drops null entries, so a null name stored via
		// withOtherNames disappears in the copy and the copy then compares unequal.
		List<String> otherNames = getOtherNames();
		if (otherNames != null) {
			for (String otherName : otherNames) {
				builder.withOtherName(otherName);
			}
		}
		return builder
				.withCustodianInformation(getCustodian())
				.withDataGroupNumbers(new ArrayList<>(getDataGroupNumbers()))
				.withDateOfBirth(getDateOfBirth())
				.withDateOfExpiry(getDateOfExpiry())
				.withDateOfIssue(getDateOfIssue())
				.withDocumentCode(getDocumentCode())
				.withDocumentNumber(getDocumentNumber())
				.withFullDateOfBirth(getFullDateOfBirth())
				.withGender(getGender())
				.withInterpretedDateOfBirth(getInterpretedDateOfBirth())
				.withInterpretedDateOfExpiry(getInterpretedDateOfExpiry())
				.withInterpretedIssuingCountry(getInterpretedIssuingCountry())
				.withInterpretedNationality(getInterpretedNationality())
				.withIssuingAuthority(getIssuingAuthority())
				.withIssuingCountry(getIssuingCountry())
				.withLDSVersion(getLDSVersion())
				.withMRZPrimaryIdentifier(getMRZPrimaryIdentifier())
				.withMRZSecondaryIdentifier(getMRZSecondaryIdentifier())
				.withMRZString(getMRZString())
				.withNameOfHolder(getNameOfHolder())
				.withNationality(getNationality())
				.withPermanentAddress(getPermanentAddress() == null ? null : new ArrayList<>(getPermanentAddress()))
				.withPersonalNumber(getPersonalNumber())
				.withPlaceOfBirth(getPlaceOfBirth() == null ? null : new ArrayList<>(getPlaceOfBirth()))
				.withPrimaryIdentifier(getPrimaryIdentifier())
				.withProfession(getProfession())
				.withSecondaryIdentifier(getSecondaryIdentifier())
				.withTelephone(getTelephone())
				.withTitle(getTitle())
				.withUnicodeVersion(getUnicodeVersion())
				.build();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// The getClass call below dereferences obj, so a null obj must already be rejected by this
		// superclass check.
		if (!super.equals(obj)) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		ICAODocumentContent other = (ICAODocumentContent) obj;
		if (this.mrzString == null) {
			if (other.mrzString != null) {
				return false;
			}
		} else if (!this.mrzString.equals(other.mrzString)) {
			return false;
		}
		if (this.mrzPrimaryIdentifier == null) {
			if (other.mrzPrimaryIdentifier != null) {
				return false;
			}
		} else if (!this.mrzPrimaryIdentifier.equals(other.mrzPrimaryIdentifier)) {
			return false;
		}
		if (this.mrzSecondaryIdentifier == null) {
			if (other.mrzSecondaryIdentifier != null) {
				return false;
			}
		} else if (!this.mrzSecondaryIdentifier.equals(other.mrzSecondaryIdentifier)) {
			return false;
		}
		if (this.custodian == null) {
			if (other.custodian != null) {
				return false;
			}
		} else if (!this.custodian.equals(other.custodian)) {
			return false;
		}
		if (this.documentCode == null) {
			if (other.documentCode != null) {
				return false;
			}
		} else if (!this.documentCode.equals(other.documentCode)) {
			return false;
		}
		// Gender is an enum, so reference comparison also covers null on both sides.
		if (this.gender != other.gender) {
			return false;
		}
		if (this.interpretedNationality == null) {
			if (other.interpretedNationality != null) {
				return false;
			}
		} else if (!this.interpretedNationality.equals(other.interpretedNationality)) {
			return false;
		}
		if (this.nationality == null) {
			if (other.nationality != null) {
				return false;
			}
		} else if (!this.nationality.equals(other.nationality)) {
			return false;
		}
		// List.equals compares element by element, so order and duplicates matter: ["A","B"]
		// differs from ["B","A"].
		if (this.otherNames == null) {
			if (other.otherNames != null) {
				return false;
			}
		} else if (!this.otherNames.equals(other.otherNames)) {
			return false;
		}
		if (this.permanentAddress == null) {
			if (other.permanentAddress != null) {
				return false;
			}
		} else if (!this.permanentAddress.equals(other.permanentAddress)) {
			return false;
		}
		if (this.placeOfBirth == null) {
			if (other.placeOfBirth != null) {
				return false;
			}
		} else if (!this.placeOfBirth.equals(other.placeOfBirth)) {
			return false;
		}
		if (this.profession == null) {
			if (other.profession != null) {
				return false;
			}
		} else if (!this.profession.equals(other.profession)) {
			return false;
		}
		if (this.telephone == null) {
			if (other.telephone != null) {
				return false;
			}
		} else if (!this.telephone.equals(other.telephone)) {
			return false;
		}
		if (this.title == null) {
			if (other.title != null) {
				return false;
			}
		} else if (!this.title.equals(other.title)) {
			return false;
		}
		// Last field: its comparison directly decides the result once every earlier field matched.
		if (this.unicodeVersion == null) {
			return other.unicodeVersion == null;
		} else return this.unicodeVersion.equals(other.unicodeVersion);
	}

	public String getCustodian() {
		return custodian;
	}

	public String getDocumentCode() {
		return documentCode;
	}

	public Gender getGender() {
		return gender;
	}

	public String getInterpretedNationality() {
		return interpretedNationality;
	}

	public String getMRZPrimaryIdentifier() {
		return mrzPrimaryIdentifier;
	}

	public String getMRZSecondaryIdentifier() {
		return mrzSecondaryIdentifier;
	}

	public String getMRZString() {
		return mrzString;
	}

	public String getNationality() {
		return nationality;
	}

	public List<String> getOtherNames() {
		return otherNames;
	}

	public List<String> getPermanentAddress() {
		return permanentAddress;
	}

	public List<String> getPlaceOfBirth() {
		return placeOfBirth;
	}

	public String getProfession() {
		return profession;
	}

	public String getTelephone() {
		return telephone;
	}

	public String getTitle() {
		return title;
	}

	public String getUnicodeVersion() {
		return unicodeVersion;
	}

	/**
	 * Each step computes result = 31*result + fieldHash with null as 0, letting int overflow wrap;
	 * for example result 2 and a field hash of 5 give 31*2+5=67.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + ((this.mrzString == null) ? 0 : this.mrzString.hashCode());
		result = prime * result + ((this.mrzPrimaryIdentifier == null) ? 0 : this.mrzPrimaryIdentifier.hashCode());
		result = prime * result + ((this.mrzSecondaryIdentifier == null) ? 0 : this.mrzSecondaryIdentifier.hashCode());
		result = prime * result + ((this.custodian == null) ? 0 : this.custodian.hashCode());
		result = prime * result + ((this.documentCode == null) ? 0 : this.documentCode.hashCode());
		// Enum hashCode is identity-based, so this value can differ between JVM runs for the same
		// gender.
		result = prime * result + ((this.gender == null) ? 0 : this.gender.hashCode());
		result = prime * result + ((this.interpretedNationality == null) ? 0 : this.interpretedNationality.hashCode());
		result = prime * result + ((this.nationality == null) ? 0 : this.nationality.hashCode());
		result = prime * result + ((this.otherNames == null) ? 0 : this.otherNames.hashCode());
		result = prime * result + ((this.permanentAddress == null) ? 0 : this.permanentAddress.hashCode());
		result = prime * result + ((this.placeOfBirth == null) ? 0 : this.placeOfBirth.hashCode());
		result = prime * result + ((this.profession == null) ? 0 : this.profession.hashCode());
		result = prime * result + ((this.telephone == null) ? 0 : this.telephone.hashCode());
		result = prime * result + ((this.title == null) ? 0 : this.title.hashCode());
		result = prime * result + ((this.unicodeVersion == null) ? 0 : this.unicodeVersion.hashCode());
		return result;
	}

	/**
	 * The method name says custodianInformation but it fills the custodian field that getCustodian
	 * returns.
	 */
	void setCustodianInformation(String custodian) {
		this.custodian = custodian;
	}

	void setDocumentCode(String documentCode) {
		this.documentCode = documentCode;
	}

	void setGender(Gender gender) {
		this.gender = gender;
	}

	void setInterpretedNationality(String interpretedNationality) {
		this.interpretedNationality = interpretedNationality;
	}

	void setMRZPrimaryIdentifier(String mrzPrimaryIdentifier) {
		this.mrzPrimaryIdentifier = mrzPrimaryIdentifier;
	}

	void setMRZSecondaryIdentifier(String mrzSecondaryIdentifier) {
		this.mrzSecondaryIdentifier = mrzSecondaryIdentifier;
	}

	void setMRZString(String mrzString) {
		this.mrzString = mrzString;
	}

	void setNationality(String nationality) {
		this.nationality = nationality;
	}

	/**
	 * Stores the caller's list reference as is, so changes the caller makes to that list
	 * afterwards show up here and in equals.
	 */
	void setPermanentAddress(List<String> permanentAddress) {
		this.permanentAddress = permanentAddress;
	}

	void setPlaceOfBirth(List<String> placeOfBirth) {
		this.placeOfBirth = placeOfBirth;
	}

	void setProfession(String profession) {
		this.profession = profession;
	}

	void setTelephone(String telephone) {
		this.telephone = telephone;
	}

	void setTitle(String title) {
		this.title = title;
	}

	void setUnicodeVersion(String unicodeVersion) {
		this.unicodeVersion = unicodeVersion;
	}

}
