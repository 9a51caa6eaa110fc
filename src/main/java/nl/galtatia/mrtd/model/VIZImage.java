package nl.galtatia.mrtd.model;

import java.io.Serializable;
import java.util.Objects;

/**
 * Result of an VIZ page capture request.
 */
public class VIZImage implements Serializable {

	/**
	 * Changing this value breaks deserialization of previously serialized instances.
	 */
	private static final long serialVersionUID = 1L;

	private String description;
	private CaptureMode captureMode;
	private QualityCriteria qualityCriteria;
	private Features features;
	private Image image;
	private VIZOCRSession vizOCRSession;
	private VIZQRCodeSession vizQRCodeSession;

	/**
	 * Constructor
	 */
	public VIZImage(
			String description,
			CaptureMode captureMode,
			QualityCriteria qualityCriteria,
			Features features,
			Image image,
			VIZOCRSession vizOCRSession,
			VIZQRCodeSession vizQRCodeSession) {
		this.description = description;
		this.captureMode = captureMode;
		this.qualityCriteria = qualityCriteria;
		this.features = features;
		this.image = image;
		this.vizOCRSession = vizOCRSession;
		this.vizQRCodeSession = vizQRCodeSession;
	}


	/**
	 * Package-private copy. Quality criteria, features and the two sessions each get their own
	 * copy() when non-null. The image is passed by reference, so the copy and the original share
	 * the same Image object, and changes to it show in both. The capture mode is an enum constant
	 * shared by reference.
	 */
	VIZImage copy() {
		// The null checks stop copy() from being called on a missing component. A null component
		// stays null in the copy.
		VIZImage copy = new VIZImage(
				this.getDescription(),
				this.captureMode,
				this.qualityCriteria == null ? null : this.qualityCriteria.copy(),
				this.features == null ? null : this.features.copy(),
				this.image == null ? null : this.image,
				this.vizOCRSession == null ? null : this.vizOCRSession.copy(),
				this.vizQRCodeSession == null ? null : this.vizQRCodeSession.copy());
		return copy;
	}

	/**
	 * Determines whether this object is equal to the specified object.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		VIZImage other = (VIZImage) obj;
		// True only when every component matches: the strings, image and sessions through
		// null-safe Objects.equals, and the capture mode by reference.
		return !(!Objects.equals(description, other.description)
				|| captureMode != other.captureMode
				|| !Objects.equals(qualityCriteria, other.qualityCriteria)
				|| !Objects.equals(features, other.features)
				|| !Objects.equals(image, other.image)
				|| !Objects.equals(vizOCRSession, other.vizOCRSession)
				|| !Objects.equals(vizQRCodeSession, other.vizQRCodeSession));
	}

	public CaptureMode getCaptureMode() {
		return captureMode;
	}

	/**
	 * Gets a description of this page.
	 *
	 * @return description
	 */
	public String getDescription() {
		return description;
	}

	public Features getFeatures() {
		return features;
	}

	/**
	 * Gets the image of this page.
	 *
	 * @return image
	 */
	public Image getImage() {
		return image;
	}

	public QualityCriteria getQualityCriteria() {
		return qualityCriteria;
	}

	/**
	 * @return vizOCRSession
	 */
	public VIZOCRSession getVIZOCRSession() {
		return vizOCRSession;
	}

	public VIZQRCodeSession getVIZQRCodeSession() {
		return vizQRCodeSession;
	}

	/**
	 * Returns a hash code for this object.
	 */
	@Override
	public int hashCode() {
		// Hashes the same seven components equals compares, so equal images give equal hash codes.
		// Keep the two methods in step.
		return Objects.hash(description, captureMode, qualityCriteria, features, image, vizOCRSession, vizQRCodeSession);
	}

	public void setCaptureMode(CaptureMode captureMode) {
		this.captureMode = captureMode;
	}

	/**
	 * Sets a description of this page.
	 *
	 * @param description
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	public void setFeatures(Features features) {
		this.features = features;
	}

	/**
	 * Sets the image of this page.
	 *
	 * @param image
	 */
	public void setImage(Image image) {
		this.image = image;
	}

	public void setQualityCriteria(QualityCriteria qualityCriteria) {
		this.qualityCriteria = qualityCriteria;
	}

	/**
	 * Sets the vizOCRSession of this page.
	 *
	 * @param vizOCRSession the OCR session of this page
	 */
	public void setVIZOCRSession(VIZOCRSession vizOCRSession) {
		this.vizOCRSession = vizOCRSession;
	}

	public void setVIZQRCodeSession(VIZQRCodeSession vizQRCodeSession) {
		this.vizQRCodeSession = vizQRCodeSession;
	}

	/**
	 * Returns a string with the values of this {@link VIZImage}
	 */
	@Override
	public String toString() {
		// Every component appears in the output, and nulls print as "null".
		return "VIZImage{" +
				", description='" + description + '\'' +
				", captureMode=" + captureMode +
				", qualityCriteria=" + qualityCriteria +
				", features=" + features +
				", image=" + image +
				", vizOCRSession=" + vizOCRSession +
				", vizQRCodeSession=" + vizQRCodeSession +
				'}';
	}
}
