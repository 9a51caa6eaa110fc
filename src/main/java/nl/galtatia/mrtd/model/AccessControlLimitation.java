package nl.galtatia.mrtd.model;

/** An access control protocol that a document is known not to support. */
public enum AccessControlLimitation {
  /**
   * NONE means no protocol is known to be unsupported.
   */
  NONE, NO_BAC, NO_PACE, UNKNOWN
}
