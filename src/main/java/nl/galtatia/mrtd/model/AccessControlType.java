package nl.galtatia.mrtd.model;

/** The access control protocol of a reading attempt. */
public enum AccessControlType {
  /**
   * UNKNOWN is used when the attempt's protocol was not determined.
   */
  UNKNOWN, BAC, BAP, PACE, TA
}
