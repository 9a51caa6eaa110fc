/*
 * Records how a machine-readable zone was obtained and how the scan went. It holds the input route
 * (manual entry, QR or OCR), the OCR version, a document type string, the screen resolution, why
 * scanning stopped and two scan durations. Every field is nullable and starts null. MRZOCR(long)
 * runs the no-argument constructor first and then sets the timestamp through the superclass.
 */
package nl.galtatia.mrtd.model;

public class MRZOCR extends Timestamped<MRZOCR> {

  private static final long serialVersionUID = 1L;

  /**
   * Kept as a plain string here, unlike the enum DocumentType used by MRTDConfiguration.
   */
  private String documentType;
  private String ocrVersion;
  /**
   * These three flags are set independently; nothing here makes sure only one of them is TRUE.
   */
  private Boolean manualkeyUsed; // if MRZ was entered manually
  private Boolean qrUsed; // if MRZ was read from QR
  private Boolean ocrUsed; // if MRZ was read using OCR
  private Dimension screenResolution;
  private String stopReason; // why the scanner stopped
  /**
   * Nothing here checks that this value stays at or below totalScanTime.
   */
  private Long seenLettersScanTime; // time from first seen to recognized
  private Long totalScanTime; // time from the start to recognized

  public MRZOCR() {
    super(MRZOCR.class);
  }

  public String getDocumentType() {
    return documentType;
  }

  public Boolean getManualkeyUsed() {
    return manualkeyUsed;
  }

  public Boolean getOcrUsed() {
    return ocrUsed;
  }

  public String getOcrVersion() {
    return ocrVersion;
  }

  public Boolean getQrUsed() {
    return qrUsed;
  }

  public Dimension getScreenResolution() {
    return screenResolution;
  }

  public Long getSeenLettersScanTime() {
    return seenLettersScanTime;
  }

  public String getStopReason() {
    return stopReason;
  }

  public Long getTotalScanTime() {
    return totalScanTime;
  }

  public void setDocumentType(String documentType) {
    this.documentType = documentType;
  }

  public void setManualkeyUsed(Boolean manualkeyUsed) {
    this.manualkeyUsed = manualkeyUsed;
  }

  public void setOcrUsed(Boolean ocrUsed) {
    this.ocrUsed = ocrUsed;
  }

  public void setOcrVersion(String ocrVersion) {
    this.ocrVersion = ocrVersion;
  }

  public void setQrUsed(Boolean qrUsed) {
    this.qrUsed = qrUsed;
  }

  public void setScreenResolution(Dimension screenResolution) {
    this.screenResolution = screenResolution;
  }

  public void setSeenLettersScanTime(Long seenLettersScanTime) {
    this.seenLettersScanTime = seenLettersScanTime;
  }

  public void setStopReason(String stopReason) {
    this.stopReason = stopReason;
  }

  public void setTotalScanTime(Long totalScanTime) {
    this.totalScanTime = totalScanTime;
  }

  /**
   * Calls this() first so the superclass is set up with MRZOCR.class before the timestamp is
   * written.
   */
  public MRZOCR(long timestamp) {
    this();
    setTimestamp(timestamp);
  }
}
