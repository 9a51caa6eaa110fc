/*
 * Holds the outcome of one capture as a mutable bean of ten nullable fields, each with a plain
 * getter and setter and no validation. Equality, hashing and the text form are all built from
 * those same ten fields, read through the getters, so two results with equal field values compare
 * equal and hash alike. Any field can be changed at any time, so an instance used as a key in a
 * hash-based collection must not be modified while it is stored there, or its hashCode will no
 * longer match where it was filed.
 */
package nl.galtatia.logging.data;

/**
  * Describes the results of a capture operation.
  * 
  */
public class VIZCaptureResult {
    /**
     * Paired with equals so that a subclass which adds its own state can override this to accept
     * only its own type, keeping equality symmetric; in this class any VIZCaptureResult instance,
     * subclasses included, is accepted.
     */
    protected boolean canEqual(final Object other) {
        return other instanceof VIZCaptureResult;
    }

    /**
     * Compares field by field and returns false at the first mismatch; the reference check makes
     * comparing an object with itself immediate, and a null argument fails the instanceof test.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof VIZCaptureResult)) return false;
        final VIZCaptureResult other = (VIZCaptureResult) o;
        // Asks the other object, not this one, so that if other is a subclass whose canEqual
        // refuses this class, a.equals(b) and b.equals(a) both give false.
        if (!other.canEqual((Object)this)) return false;
        // Fields are read through the getters, so a subclass that overrides a getter changes what
        // equality compares.
        final Object this$documentFirstSeenAfter = this.getDocumentFirstSeenAfter();
        final Object other$documentFirstSeenAfter = other.getDocumentFirstSeenAfter();
        // Two nulls count as equal, a null and a non-null as unequal, and two non-null values
        // defer to their own equals; the same rule repeats for each field below, including the
        // Features, QualityCriteria, MRZOCR and Dimension values.
        if (this$documentFirstSeenAfter == null ? other$documentFirstSeenAfter != null : !this$documentFirstSeenAfter.equals(other$documentFirstSeenAfter)) return false;
        final Object this$documentCapturedAfter = this.getDocumentCapturedAfter();
        final Object other$documentCapturedAfter = other.getDocumentCapturedAfter();
        if (this$documentCapturedAfter == null ? other$documentCapturedAfter != null : !this$documentCapturedAfter.equals(other$documentCapturedAfter)) return false;
        final Object this$numberOfFullResAttempts = this.getNumberOfFullResAttempts();
        final Object other$numberOfFullResAttempts = other.getNumberOfFullResAttempts();
        if (this$numberOfFullResAttempts == null ? other$numberOfFullResAttempts != null : !this$numberOfFullResAttempts.equals(other$numberOfFullResAttempts)) return false;
        final Object this$fileSize = this.getFileSize();
        final Object other$fileSize = other.getFileSize();
        if (this$fileSize == null ? other$fileSize != null : !this$fileSize.equals(other$fileSize)) return false;
        final Object this$captureMode = this.getCaptureMode();
        final Object other$captureMode = other.getCaptureMode();
        if (this$captureMode == null ? other$captureMode != null : !this$captureMode.equals(other$captureMode)) return false;
        final Object this$pageCaptureConfigurationName = this.getPageCaptureConfigurationName();
        final Object other$pageCaptureConfigurationName = other.getPageCaptureConfigurationName();
        if (this$pageCaptureConfigurationName == null ? other$pageCaptureConfigurationName != null : !this$pageCaptureConfigurationName.equals(other$pageCaptureConfigurationName)) return false;
        final Object this$features = this.getFeatures();
        final Object other$features = other.getFeatures();
        if (this$features == null ? other$features != null : !this$features.equals(other$features)) return false;
        final Object this$qualityCriteria = this.getQualityCriteria();
        final Object other$qualityCriteria = other.getQualityCriteria();
        if (this$qualityCriteria == null ? other$qualityCriteria != null : !this$qualityCriteria.equals(other$qualityCriteria)) return false;
        final Object this$ocrResult = this.getOcrResult();
        final Object other$ocrResult = other.getOcrResult();
        if (this$ocrResult == null ? other$ocrResult != null : !this$ocrResult.equals(other$ocrResult)) return false;
        final Object this$dimension = this.getDimension();
        final Object other$dimension = other.getDimension();
        if (this$dimension == null ? other$dimension != null : !this$dimension.equals(other$dimension)) return false;
        return true;
    }

    /**
     * Covers exactly the fields equals compares, so equal results always give equal hash codes;
     * reordering these steps would change every hash value but not that guarantee.
     */
    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $documentFirstSeenAfter = this.getDocumentFirstSeenAfter();
        // Each step multiplies the running value by 59 and adds the field's hash, or 43 for null;
        // with the first two fields null this gives 1*59+43=102 and then 102*59+43=6061, and int
        // overflow simply wraps.
        result = result * PRIME + ($documentFirstSeenAfter == null ? 43 : $documentFirstSeenAfter.hashCode());
        final Object $documentCapturedAfter = this.getDocumentCapturedAfter();
        result = result * PRIME + ($documentCapturedAfter == null ? 43 : $documentCapturedAfter.hashCode());
        final Object $numberOfFullResAttempts = this.getNumberOfFullResAttempts();
        result = result * PRIME + ($numberOfFullResAttempts == null ? 43 : $numberOfFullResAttempts.hashCode());
        final Object $fileSize = this.getFileSize();
        result = result * PRIME + ($fileSize == null ? 43 : $fileSize.hashCode());
        final Object $captureMode = this.getCaptureMode();
        result = result * PRIME + ($captureMode == null ? 43 : $captureMode.hashCode());
        final Object $pageCaptureConfigurationName = this.getPageCaptureConfigurationName();
        result = result * PRIME + ($pageCaptureConfigurationName == null ? 43 : $pageCaptureConfigurationName.hashCode());
        final Object $features = this.getFeatures();
        result = result * PRIME + ($features == null ? 43 : $features.hashCode());
        final Object $qualityCriteria = this.getQualityCriteria();
        result = result * PRIME + ($qualityCriteria == null ? 43 : $qualityCriteria.hashCode());
        final Object $ocrResult = this.getOcrResult();
        result = result * PRIME + ($ocrResult == null ? 43 : $ocrResult.hashCode());
        final Object $dimension = this.getDimension();
        result = result * PRIME + ($dimension == null ? 43 : $dimension.hashCode());
        return result;
    }

    /**
     * Every field is a reference type, so each one can be null, which equals, hashCode and
     * toString treat as a value of its own.
     */
    private String captureMode; // the capture mode used for the capture
    
    private String pageCaptureConfigurationName; // the name of the preset for capturing
    private Features features; // the features of this capture
    private QualityCriteria qualityCriteria; // the quality criteria of this capture
    private MRZOCR ocrResult; // the resulting ocr
    /**
     * Both timing fields are Long rather than long, so an unset timing stays null instead of
     * reading as 0.
     */
    private Long documentFirstSeenAfter; // the time that a document was first seen after the start of the capture
    private Long documentCapturedAfter; // the time that the document was captured after the start of the capture
    /**
     * A new instance holds null here until the setter is called, and equals treats null and 0 as
     * different values.
     */
    private Integer numberOfFullResAttempts; // the number of captures in full resolution
    private Dimension dimension; // the size of the preview screen
    private Integer fileSize; // the file size of the captured document image, in bytes
    
    public String getCaptureMode() {
        return captureMode;
    }
    
    public Dimension getDimension() {
        return dimension;
    }

    public Long getDocumentCapturedAfter() {
        return documentCapturedAfter;
    }

    public Long getDocumentFirstSeenAfter() {
        return documentFirstSeenAfter;
    }

    public Features getFeatures() {
        return features;
    }

    public Integer getFileSize() {
        return fileSize;
    }

    public Integer getNumberOfFullResAttempts() {
        return numberOfFullResAttempts;
    }

    public MRZOCR getOcrResult() {
        return ocrResult;
    }

    public String getPageCaptureConfigurationName() {
        return pageCaptureConfigurationName;
    }

    public QualityCriteria getQualityCriteria() {
        return qualityCriteria;
    }

    public void setCaptureMode(String captureMode) {
        this.captureMode = captureMode;
    }
    
    public void setDimension(Dimension dimension) {
        this.dimension = dimension;
    }

    public void setDocumentCapturedAfter(Long documentCapturedAfter) {
        this.documentCapturedAfter = documentCapturedAfter;
    }

    public void setDocumentFirstSeenAfter(Long documentFirstSeenAfter) {
        this.documentFirstSeenAfter = documentFirstSeenAfter;
    }

    public void setFeatures(Features features) {
        this.features = features;
    }

    public void setFileSize(Integer fileSize) {
        this.fileSize = fileSize;
    }

    public void setNumberOfFullResAttempts(Integer numberOfFullResAttempts) {
        this.numberOfFullResAttempts = numberOfFullResAttempts;
    }

    public void setOcrResult(MRZOCR ocrResult) {
        this.ocrResult = ocrResult;
    }

    public void setPageCaptureConfigurationName(String pageCaptureConfigurationName) {
        this.pageCaptureConfigurationName = pageCaptureConfigurationName;
    }

    public void setQualityCriteria(QualityCriteria qualityCriteria) {
        this.qualityCriteria = qualityCriteria;
    }
    /**
     * Lists the fields in declaration order, not the order used by equals and hashCode, and relies
     * on each nested object's own toString; null fields print as null.
     */
    public String toString() {
        return "VIZCaptureResult(captureMode=" + this.getCaptureMode() + ", pageCaptureConfigurationName=" + this.getPageCaptureConfigurationName() + ", features=" + this.getFeatures() + ", qualityCriteria=" + this.getQualityCriteria() + ", ocrResult=" + this.getOcrResult() + ", documentFirstSeenAfter=" + this.getDocumentFirstSeenAfter() + ", documentCapturedAfter=" + this.getDocumentCapturedAfter() + ", numberOfFullResAttempts=" + this.getNumberOfFullResAttempts() + ", dimension=" + this.getDimension() + ", fileSize=" + this.getFileSize() + ")";
    }
}
