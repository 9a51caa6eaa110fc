package nl.galtatia.mrtd.model;

import java.io.Serializable;

/**
 * VIZ capture result for a single page.
 */
public class VIZCaptureResult implements Serializable {

	/**
	 * Changing this value breaks deserialization of instances serialized with the current value.
	 */
	private static final long serialVersionUID = 5261342L;

	private String pageCaptureConfigurationName;
	/**
	 * Boxed so an unrecorded value stays null rather than defaulting to zero.
	 */
	private Long documentFirstSeenAfter;
	private Long documentCapturedAfter;
	private Integer numberOfFullResAttempts;
	private Dimension dimension;
	private Integer fileSize;

	/**
	 * Sets only the four timing and attempt fields. dimension and fileSize stay null until their
	 * setters are called.
	 */
	public static VIZCaptureResult of(String pageCaptureConfigurationName, Long documentFirstSeenAfter, Long documentCapturedAfter, Integer numberOfFullResAttempts) {
		return new VIZCaptureResult(pageCaptureConfigurationName, documentFirstSeenAfter, documentCapturedAfter, numberOfFullResAttempts);
	}

	/**
	 * Constructor
	 */
	public VIZCaptureResult() {

	}

	/**
	 * Leaves dimension and fileSize null. Two results built with equal arguments are equal until
	 * one of them has those fields set.
	 */
	public VIZCaptureResult(String pageCaptureConfigurationName, Long documentFirstSeenAfter, Long documentCapturedAfter, Integer numberOfFullResAttempts) {
		this.pageCaptureConfigurationName = pageCaptureConfigurationName;
		this.documentFirstSeenAfter = documentFirstSeenAfter;
		this.documentCapturedAfter = documentCapturedAfter;
		this.numberOfFullResAttempts = numberOfFullResAttempts;
	}
	/**
	 * Checks whether two VIZCaptureResult objects are equal
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		// Exact class match keeps equals symmetric with any subclass.
		if (o == null || getClass() != o.getClass())
			return false;
		VIZCaptureResult that = (VIZCaptureResult) o;
		// Each field compares null-safely: both null is equal, and only one null is unequal.
		if (this.pageCaptureConfigurationName != null ? !this.pageCaptureConfigurationName.equals(that.pageCaptureConfigurationName)
				: that.pageCaptureConfigurationName != null)
			return false;
		if (this.documentFirstSeenAfter != null ? !this.documentFirstSeenAfter.equals(that.documentFirstSeenAfter)
				: that.documentFirstSeenAfter != null)
			return false;
		if (this.documentCapturedAfter != null ? !this.documentCapturedAfter.equals(that.documentCapturedAfter)
				: that.documentCapturedAfter != null)
			return false;
		if (this.numberOfFullResAttempts != null ? !this.numberOfFullResAttempts.equals(that.numberOfFullResAttempts)
				: that.numberOfFullResAttempts != null)
			return false;
		if (this.dimension != null ? !this.dimension.equals(that.dimension)
				: that.dimension != null)
			return false;
		// The last field's comparison is returned directly instead of being followed by a separate
		// true.
		return this.fileSize != null ? this.fileSize.equals(that.fileSize)
				: that.fileSize == null;
	}

	/**
	 * Gets the dimension of the captured image
	 *
	 * @return The dimension of the captured image
	 */
	public Dimension getDimension() {
		return this.dimension;
	}

	/**
	 * Gets the value recorded for when the document was captured.
	 *
	 * @return The value recorded for when the document was captured
	 */
	public Long getDocumentCapturedAfter() {
		return this.documentCapturedAfter;
	}

	/**
	 * Gets the value recorded for when the document was first seen.
	 *
	 * @return The value recorded for when the document was first seen
	 */
	public Long getDocumentFirstSeenAfter() {
		return this.documentFirstSeenAfter;
	}

	/**
	 * Gets the file size of the image
	 *
	 * @return The file size
	 */
	public Integer getFileSize() {
		return this.fileSize;
	}

	/**
	 * Gets the number of full resolution attempts
	 *
	 * @return The number of full resolution attempts
	 */
	public Integer getNumberOfFullResAttempts() {
		return this.numberOfFullResAttempts;
	}

	/**
	 * Gets the name of the page capture configuration
	 *
	 * @return The page capture configuration name
	 */
	public String getPageCaptureConfigurationName() {
		return this.pageCaptureConfigurationName;
	}

	@Override
	public int hashCode() {
		// Folds the same six fields equals compares, with 31 as the multiplier and null
		// contributing 0. A new field must go into both methods.
		int result = this.pageCaptureConfigurationName != null ? this.pageCaptureConfigurationName.hashCode() : 0;
		result = 31 * result + (this.documentFirstSeenAfter != null ? this.documentFirstSeenAfter.hashCode() : 0);
		result = 31 * result + (this.documentCapturedAfter != null ? this.documentCapturedAfter.hashCode() : 0);
		result = 31 * result + (this.numberOfFullResAttempts != null ? this.numberOfFullResAttempts.hashCode() : 0);
		result = 31 * result + (this.dimension != null ? this.dimension.hashCode() : 0);
		result = 31 * result + (this.fileSize != null ? this.fileSize.hashCode() : 0);
		return result;
	}

	/**
	 * Sets the dimension of the captured image
	 *
	 * @param dimension The dimension of the captured image
	 */
	public void setDimension(Dimension dimension) {
		this.dimension = dimension;
	}

	/**
	 * Sets the value recorded for when the document was captured.
	 *
	 * @param documentCapturedAfter The value recorded for when the document was captured
	 */
	public void setDocumentCapturedAfter(Long documentCapturedAfter) {
		this.documentCapturedAfter = documentCapturedAfter;
	}

	/**
	 * Sets the value recorded for when the document was first seen.
	 *
	 * @param documentFirstSeenAfter The value recorded for when the document was first seen
	 */
	public void setDocumentFirstSeenAfter(Long documentFirstSeenAfter) {
		this.documentFirstSeenAfter = documentFirstSeenAfter;
	}

	/**
	 * Sets the file size of the image
	 *
	 * @param fileSize file size
	 */
	public void setFileSize(Integer fileSize) {
		this.fileSize = fileSize;
	}

	/**
	 * Sets the number of full resolution attempts
	 *
	 * @param numberOfFullResAttempts The number of full resolution attempts
	 */
	public void setNumberOfFullResAttempts(Integer numberOfFullResAttempts) {
		this.numberOfFullResAttempts = numberOfFullResAttempts;
	}

	/**
	 * Sets the name of the page capture configuration
	 *
	 * @param pageCaptureConfigurationName The page capture configuration name
	 */
	public void setPageCaptureConfigurationName(String pageCaptureConfigurationName) {
		this.pageCaptureConfigurationName = pageCaptureConfigurationName;
	}

	@Override
	public String toString() {
		// Quotes only the configuration name, so an empty name shows as '' and stays
		// distinguishable from null.
		return "VIZCaptureResult{" +
				"pageCaptureConfigurationName='" + pageCaptureConfigurationName + '\'' +
				", documentFirstSeenAfter=" + documentFirstSeenAfter +
				", documentCapturedAfter=" + documentCapturedAfter +
				", numberOfFullResAttempts=" + numberOfFullResAttempts +
				", dimension=" + dimension +
				", fileSize=" + fileSize +
				'}';
	}
}
