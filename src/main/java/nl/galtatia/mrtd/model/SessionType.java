package nl.galtatia.mrtd.model;

/** STANDARD sessions hand raw data to the callbacks, LIGHT sessions do not. */
public enum SessionType {
  /**
   * Choose STANDARD when a callback needs the raw data.
   */
  STANDARD, LIGHT
}
