package nl.galtatia.mrtd.model;

/** The access control preference that a read was configured with. */
public enum AccessControlPreference {
  /**
   * The _ONLY values allow just one protocol; the _PREFERRED values allow either.
   */
  AUTO, BAC_PREFERRED, PACE_PREFERRED, BAC_ONLY, PACE_ONLY
}
