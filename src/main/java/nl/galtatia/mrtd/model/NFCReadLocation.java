package nl.galtatia.mrtd.model;

/** Where on a document its chip is best read. */
public enum NFCReadLocation {
  /**
   * The first three names match DocNFCLocation; ID and DL are named differently there.
   */
  PASSPORT_FRONT_LOW, PASSPORT_FRONT_MIDDLE, PASSPORT_INNER_BACK_MIDDLE, ID_MIDDLE, DL_MIDDLE
}
