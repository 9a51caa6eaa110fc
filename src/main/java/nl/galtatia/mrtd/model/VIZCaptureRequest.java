/*
 * Holds the options for capturing one page of a document. These are a description, six "require"
 * flags, four "allow" flags that relax requirements, an MRZ validation level and a manual-capture
 * value. An instance is filled either through the no-argument constructor plus setters, or all at
 * once through the full constructor or the static of factory. Every field uses a boxed type, so
 * each can be null. equals, hashCode and toString all handle null, and equals and hashCode cover
 * the same thirteen fields, so equal requests always hash alike.
 */
package nl.galtatia.mrtd.model;

import java.io.Serializable;

/**
 * Request to capture VIZ pages.
 */
public class VIZCaptureRequest implements Serializable {

	/**
	 * A fixed serialVersionUID lets serialized requests be read back only by a class declaring the
	 * same value. Changing it makes deserialization of previously written instances fail with
	 * InvalidClassException.
	 */
	private static final long serialVersionUID = 5261342L;

	/**
	 * Null is accepted for each field below; the shown code never substitutes a default for a
	 * missing value.
	 */
	private String description;
	private Boolean requireSharpImage;
	private Boolean requireNoGlareOnDocument;
	private Boolean requireNoFingerOnDocument;
	private Boolean requireMRZ;
	private Boolean requireQRCode;
	private Boolean requireFaceImage;
	private Boolean allowLoweringQualityRequirements;
	private Boolean allowDisregardingFaceImageRequirement;
	private Boolean allowDisregardingMRZRequirement;
	private Boolean allowDisregardingQRCodeRequirement;
	private MRZValidation mrzValidation;
	private Long allowManualCaptureAfter;

	/**
	 * Passes every argument straight to the full constructor in the same order. Many adjacent
	 * parameters share the Boolean type, so two swapped arguments still compile and only show up
	 * as wrong field values.
	 */
	public static VIZCaptureRequest of(
			String description,
			Boolean requireSharpImage,
			Boolean requireNoGlareOnDocument,
			Boolean requireNoFingerOnDocument,
			Boolean requireMRZ,
			Boolean requireQRCode,
			Boolean requireFaceImage,
			Boolean allowLoweringQualityRequirements,
			Boolean allowDisregardingFaceImageRequirement,
			Boolean allowDisregardingMRZRequirement,
			Boolean allowDisregardingQRCodeRequirement,
			MRZValidation mrzValidation,
			Long allowManualCaptureAfter) {
		return new VIZCaptureRequest(
				description,
				requireSharpImage,
				requireNoGlareOnDocument,
				requireNoFingerOnDocument,
				requireMRZ,
				requireQRCode,
				requireFaceImage,
				allowLoweringQualityRequirements,
				allowDisregardingFaceImageRequirement,
				allowDisregardingMRZRequirement,
				allowDisregardingQRCodeRequirement,
				mrzValidation,
				allowManualCaptureAfter
		);
	}

	/**
	 * Constants are compared by reference in equals. Their hashCode is the identity hash inherited
	 * from Enum, which is why hashCode results for this class can differ between JVM runs.
	 */
	public enum MRZValidation {
		NO_VALIDATION,
		ACCESS_CONTROL,
		FULL
	}

	/**
	 * Constructor.
	 */
	public VIZCaptureRequest() {

	}

	/**
	 * Stores each reference as given, with no validation or copying; any argument may be null.
	 */
	public VIZCaptureRequest(
			String description,
			Boolean requireSharpImage,
			Boolean requireNoGlareOnDocument,
			Boolean requireNoFingerOnDocument,
			Boolean requireMRZ,
			Boolean requireQRCode,
			Boolean requireFaceImage,
			Boolean allowLoweringQualityRequirements,
			Boolean allowDisregardingFaceImageRequirement,
			Boolean allowDisregardingMRZRequirement,
			Boolean allowDisregardingQRCodeRequirement,
			MRZValidation mrzValidation,
			Long allowManualCaptureAfter) {
		this.description = description;
		this.requireSharpImage = requireSharpImage;
		this.requireNoGlareOnDocument = requireNoGlareOnDocument;
		this.requireNoFingerOnDocument = requireNoFingerOnDocument;
		this.requireMRZ = requireMRZ;
		this.requireQRCode = requireQRCode;
		this.requireFaceImage = requireFaceImage;
		this.allowLoweringQualityRequirements = allowLoweringQualityRequirements;
		this.allowDisregardingFaceImageRequirement = allowDisregardingFaceImageRequirement;
		this.allowDisregardingMRZRequirement = allowDisregardingMRZRequirement;
		this.allowDisregardingQRCodeRequirement = allowDisregardingQRCodeRequirement;
		this.mrzValidation = mrzValidation;
		this.allowManualCaptureAfter = allowManualCaptureAfter;
	}

	/**
	 * Determines whether this object is equal to the specified object.
	 */
	@Override
	public boolean equals(Object obj) {
		// Identity shortcut: an object always equals itself without checking the fields.
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Comparing exact classes instead of using instanceof means a subclass instance never
		// equals a base instance. This keeps equals symmetric.
		if (getClass() != obj.getClass())
			return false;
		VIZCaptureRequest other = (VIZCaptureRequest) obj;
		// Each boxed field follows the same pattern: two nulls match, one null does not, otherwise
		// Boolean.equals decides. For example, TRUE against null returns false here.
		if (allowDisregardingFaceImageRequirement == null) {
			if (other.allowDisregardingFaceImageRequirement != null)
				return false;
		} else if (!allowDisregardingFaceImageRequirement
				.equals(other.allowDisregardingFaceImageRequirement))
			return false;
		if (allowDisregardingMRZRequirement == null) {
			if (other.allowDisregardingMRZRequirement != null)
				return false;
		} else if (!allowDisregardingMRZRequirement
				.equals(other.allowDisregardingMRZRequirement))
			return false;
		if (allowDisregardingQRCodeRequirement == null) {
			if (other.allowDisregardingQRCodeRequirement != null)
				return false;
		} else if (!allowDisregardingQRCodeRequirement
				.equals(other.allowDisregardingQRCodeRequirement))
			return false;
		if (allowLoweringQualityRequirements == null) {
			if (other.allowLoweringQualityRequirements != null)
				return false;
		} else if (!allowLoweringQualityRequirements
				.equals(other.allowLoweringQualityRequirements))
			return false;
		// Long values are compared with equals rather than ==, so two distinct Long objects
		// holding the same number still match.
		if (allowManualCaptureAfter == null) {
			if (other.allowManualCaptureAfter != null)
				return false;
		} else if (!allowManualCaptureAfter.equals(other.allowManualCaptureAfter))
			return false;
		if (description == null) {
			if (other.description != null)
				return false;
		} else if (!description.equals(other.description))
			return false;
		// Reference comparison suffices for enum constants and also covers null: null equals only
		// null.
		if (mrzValidation != other.mrzValidation)
			return false;
		if (requireNoFingerOnDocument == null) {
			if (other.requireNoFingerOnDocument != null)
				return false;
		} else if (!requireNoFingerOnDocument.equals(other.requireNoFingerOnDocument))
			return false;
		if (requireNoGlareOnDocument == null) {
			if (other.requireNoGlareOnDocument != null)
				return false;
		} else if (!requireNoGlareOnDocument.equals(other.requireNoGlareOnDocument))
			return false;
		if (requireFaceImage == null) {
			if (other.requireFaceImage != null)
				return false;
		} else if (!requireFaceImage.equals(other.requireFaceImage))
			return false;
		if (requireMRZ == null) {
			if (other.requireMRZ != null)
				return false;
		} else if (!requireMRZ.equals(other.requireMRZ))
			return false;
		if (requireQRCode == null) {
			if (other.requireQRCode != null)
				return false;
		} else if (!requireQRCode.equals(other.requireQRCode))
			return false;
		if (requireSharpImage == null) {
			if (other.requireSharpImage != null)
				return false;
		} else if (!requireSharpImage.equals(other.requireSharpImage))
			return false;
		// Reached only when all thirteen fields matched; the order of the checks affects speed but
		// not the result.
		return true;
	}

	public Boolean getAllowDisregardingFaceImageRequirement() {
		return allowDisregardingFaceImageRequirement;
	}

	public Boolean getAllowDisregardingMRZRequirement() {
		return allowDisregardingMRZRequirement;
	}

	public Boolean getAllowDisregardingQRCodeRequirement() {
		return allowDisregardingQRCodeRequirement;
	}

	public Boolean getAllowLoweringQualityRequirements() {
		return allowLoweringQualityRequirements;
	}

	public Long getAllowManualCaptureAfter() {
		return this.allowManualCaptureAfter;
	}

	/**
	 * Gets a description of the page that needs to be captured.
	 *
	 * @return description
	 */
	public String getDescription() {
		return description;
	}

	public MRZValidation getMrzValidation() {
		return mrzValidation;
	}

	public Boolean getRequireFaceImage() {
		return requireFaceImage;
	}

	public Boolean getRequireMRZ() {
		return requireMRZ;
	}

	public Boolean getRequireNoFingerOnDocument() {
		return requireNoFingerOnDocument;
	}

	public Boolean getRequireNoGlareOnDocument() {
		return requireNoGlareOnDocument;
	}

	public Boolean getRequireQRCode() {
		return requireQRCode;
	}

	/**
	 * Gets whether a sharp image is required for this page.
	 *
	 * @return whether sharp image is required
	 */
	public Boolean getRequireSharpImage() {
		return requireSharpImage;
	}

	/**
	 * Returns a hash code for this object.
	 */
	@Override
	public int hashCode() {
		// Combines the same thirteen fields as equals with the usual multiply-by-31 scheme, a null
		// field contributing 0. For example, with allowDisregardingFaceImageRequirement TRUE (hash
		// 1231) the first step gives 31*1+1231 = 1262. With every field null the result is 1
		// multiplied by 31 thirteen times, wrapping silently in int arithmetic.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((allowDisregardingFaceImageRequirement == null) ? 0
				: allowDisregardingFaceImageRequirement.hashCode());
		result = prime * result + ((allowDisregardingMRZRequirement == null) ? 0
				: allowDisregardingMRZRequirement.hashCode());
		result = prime * result + ((allowDisregardingQRCodeRequirement == null) ? 0
				: allowDisregardingQRCodeRequirement.hashCode());
		result = prime * result + ((allowLoweringQualityRequirements == null) ? 0
				: allowLoweringQualityRequirements.hashCode());
		result = prime * result + ((allowManualCaptureAfter == null) ? 0
				: allowManualCaptureAfter.hashCode());
		result = prime * result + ((description == null) ? 0 : description.hashCode());
		// The enum's identity-based hash makes the final value stable only within one JVM run, so
		// it should not be persisted or compared across processes.
		result = prime * result + ((mrzValidation == null) ? 0 : mrzValidation.hashCode());
		result = prime * result + ((requireNoFingerOnDocument == null) ? 0
				: requireNoFingerOnDocument.hashCode());
		result = prime * result + ((requireNoGlareOnDocument == null) ? 0
				: requireNoGlareOnDocument.hashCode());
		result = prime * result + ((requireFaceImage == null) ? 0 : requireFaceImage.hashCode());
		result = prime * result + ((requireMRZ == null) ? 0 : requireMRZ.hashCode());
		result = prime * result + ((requireQRCode == null) ? 0 : requireQRCode.hashCode());
		result = prime * result + ((requireSharpImage == null) ? 0 : requireSharpImage.hashCode());
		// Overflow along the way is harmless because int multiplication wraps, and equal objects
		// still produce equal results.
		return result;
	}

	/**
	 * Every setter mutates a field that feeds hashCode. Changing a request while it sits in a
	 * hash-based collection leaves it stored under its old hash, where lookups no longer find it.
	 */
	public void setAllowDisregardingFaceImageRequirement(Boolean allowDisregardingFaceImageRequirement) {
		this.allowDisregardingFaceImageRequirement = allowDisregardingFaceImageRequirement;
	}

	public void setAllowDisregardingMRZRequirement(Boolean allowDisregardingMRZRequirement) {
		this.allowDisregardingMRZRequirement = allowDisregardingMRZRequirement;
	}

	public void setAllowDisregardingQRCodeRequirement(Boolean allowDisregardingQRCodeRequirement) {
		this.allowDisregardingQRCodeRequirement = allowDisregardingQRCodeRequirement;
	}

	public void setAllowLoweringQualityRequirements(Boolean allowLoweringQualityRequirements) {
		this.allowLoweringQualityRequirements = allowLoweringQualityRequirements;
	}

	public void setAllowManualCaptureAfter(Long allowManualCaptureAfter) {
		this.allowManualCaptureAfter = allowManualCaptureAfter;
	}

	/**
	 * Sets a description of the page that needs to be captured.
	 *
	 * @param description
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	public void setMrzValidation(MRZValidation mrzValidation) {
		this.mrzValidation = mrzValidation;
	}

	public void setRequireFaceImage(Boolean requireFaceImage) {
		this.requireFaceImage = requireFaceImage;
	}

	public void setRequireMRZ(Boolean requireMRZ) {
		this.requireMRZ = requireMRZ;
	}

	public void setRequireNoFingerOnDocument(Boolean requireNoFingerOnDocument) {
		this.requireNoFingerOnDocument = requireNoFingerOnDocument;
	}

	public void setRequireNoGlareOnDocument(Boolean requireNoGlareOnDocument) {
		this.requireNoGlareOnDocument = requireNoGlareOnDocument;
	}

	public void setRequireQRCode(Boolean requireQRCode) {
		this.requireQRCode = requireQRCode;
	}

	/**
	 * Requires a sharp image of this page.
	 *
	 * @param requireSharpImage
	 *            whether sharp image is required
	 */
	public void setRequireSharpImage(Boolean requireSharpImage) {
		this.requireSharpImage = requireSharpImage;
	}

	/**
	 * Returns a string with the values of this {@link VIZCaptureRequest}
	 */
	@Override
	public String toString() {
		// Lists the fields in declaration order, which differs from the order used by equals and
		// hashCode; null fields print as the text "null".
		return "VIZCaptureRequest [description=" + description + ", requireSharpImage="
				+ requireSharpImage + ", requireNoGlareOnDocument=" + requireNoGlareOnDocument
				+ ", requireNoFingerOnDocument=" + requireNoFingerOnDocument + ", requireMRZ="
				+ requireMRZ + ", requireQRCode=" + requireQRCode + ", requireFaceImage="
				+ requireFaceImage + ", allowLoweringQualityRequirements="
				+ allowLoweringQualityRequirements + ", allowDisregardingFaceImageRequirement="
				+ allowDisregardingFaceImageRequirement + ", allowDisregardingMRZRequirement="
				+ allowDisregardingMRZRequirement + ", allowDisregardingQRCodeRequirement="
				+ allowDisregardingQRCodeRequirement + ", mrzValidation=" + mrzValidation
				+ ", allowManualCaptureAfter=" + allowManualCaptureAfter + "]";
	}
}
