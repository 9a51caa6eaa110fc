package nl.galtatia.mrtd.model;

/** The kind of document whose chip is read. */
public enum DocumentType {
  /**
   * ICAO_MRTD and EU_EDL are the two document kinds a read distinguishes.
   */
  ICAO_MRTD, EU_EDL
}
