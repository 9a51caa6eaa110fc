package nl.galtatia.mrtd.model;

/** Whether a document has a chip that can be read. */
public enum NFCChipSupport {
  /**
   * NO_NFC_CHIP means there is no chip at all, unlike UNSUPPORTED.
   */
  SUPPORTED, UNSUPPORTED, NO_NFC_CHIP, UNKNOWN
}
