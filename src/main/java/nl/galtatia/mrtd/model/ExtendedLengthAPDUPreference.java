package nl.galtatia.mrtd.model;

/** Whether a read may use extended length APDUs. */
public enum ExtendedLengthAPDUPreference {
  /**
   * DISABLED keeps every APDU short; AUTO leaves the choice open.
   */
  AUTO, DISABLED
}
