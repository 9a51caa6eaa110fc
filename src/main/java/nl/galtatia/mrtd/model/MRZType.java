package nl.galtatia.mrtd.model;

/**
 * MRZ layouts with their line count and line length; CUSTOM has no fixed size.
 */
public enum MRZType {

  TD1(3, 30), TD2(2, 36), TD3(2, 44), CUSTOM(0, 0), EDL(1, 30),
  /** Machine Readable Visa format type A. */
  MRV_A(2, 44),
  /** Machine Readable Visa format type B. */
  MRV_B(2, 36);

  public final int numberOfLines;
  public final int lineLength;
  public final int length;

  private MRZType(int numberOfLines, int lineLength) {
    this.numberOfLines = numberOfLines;
    this.lineLength = lineLength;
    // Total character count, for example TD1 gives 3 lines of 30, which is 90.
    length = lineLength * numberOfLines;
  }

  /**
   * Checks if the length of an MRZ matches
   * the length expected for this MRZType.
   * @param mrz the MRZ to check (not null)
   * @return <code>true</code> when the length matches or this type has no fixed length
   */
  public boolean hasProperLength(String mrz) {
    if (mrz == null) {
      throw new NullPointerException("The mrz should not be null");
    }

    // Only CUSTOM has length 0 here, so it accepts an MRZ of any length.
    if (length == 0) {
      // No check for this format
      return true;
    }

    // Compares the whole string length, so any line separators in mrz make an otherwise valid MRZ
    // fail.
    return (length == mrz.length());
  }
}
