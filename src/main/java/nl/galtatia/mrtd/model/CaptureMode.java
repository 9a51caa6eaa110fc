package nl.galtatia.mrtd.model;

/** How a VIZ image was captured. */
public enum CaptureMode {
  /**
   * Tells whether an image was taken automatically or manually by the user.
   */
  AUTOMATIC, MANUAL
}
