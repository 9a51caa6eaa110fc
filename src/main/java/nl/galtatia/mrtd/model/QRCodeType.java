package nl.galtatia.mrtd.model;

/** The kind of QR code read off a document. */
public enum QRCodeType {
  /**
   * The only value, so every QR code read gets this type.
   */
  UNKNOWN
}
