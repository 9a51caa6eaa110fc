/*
 * Pairs an MRZ string with its MRZType in a serializable value. The withMRZ factory is the
 * validating path: it rejects null arguments and any MRZ whose length does not fit the type. The
 * public constructors and setMrzType accept any values. copy builds a new instance from the two
 * getters, so it shares the same String and enum references.
 */
package nl.galtatia.mrtd.model;

import java.io.Serializable;

public class VIZOCRSession implements Serializable {

  private static final long serialVersionUID = -1L;
  private MRZType mrzType;
  private String mrz;

  /**
   * Leaves both fields null; withMRZ starts from this and fills the fields only after every check
   * has passed.
   */
  public VIZOCRSession() {
  }

  public VIZOCRSession(MRZType mrzType, String mrz) {
    this.mrzType = mrzType;
    this.mrz = mrz;
  }

  public static VIZOCRSession withMRZ(MRZType mrzType, String mrz) {
    if (mrzType == null) throw new IllegalArgumentException("Type cannot be null");
    if (mrz == null) throw new IllegalArgumentException("MRZ cannot be null");
    VIZOCRSession vizocrSession = new VIZOCRSession();

    // The length check ignores newlines, but the MRZ is stored as given
    if (!mrzType.hasProperLength(mrz.replace("\n", "").trim())) {
      // The reported newline count is one less than the type's line count, so a type with
      // numberOfLines 3 reports 2 newlines.
      throw new IllegalArgumentException("MRZ type " + mrzType.name() + "Should be " + mrzType.length + " long excluding " + (mrzType.numberOfLines - 1) + " newlines");
    }

    vizocrSession.mrzType = mrzType;
    vizocrSession.mrz = mrz;
    return vizocrSession;
  }

  VIZOCRSession copy() {
    return new VIZOCRSession(getMrzType(), getMRZ());
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null) return false;
    if (getClass() != o.getClass()) return false;
    VIZOCRSession other = (VIZOCRSession) o;
    // Each field is compared null-safely, so two sessions with both fields null are equal, and
    // hashCode counts a null field as 0 to match.
    if (mrzType == null) {
      if (other.mrzType != null) return false;
    } else if (!mrzType.equals(other.mrzType)) return false;
    if (mrz == null) {
      if (other.mrz != null) return false;
    } else if (!mrz.equals(other.mrz)) return false;
    return true;
  }

  public String getMRZ() {
    return mrz;
  }

  public MRZType getMrzType() {
    return mrzType;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((mrzType == null) ? 0 : mrzType.hashCode());
    result = prime * result + ((mrz == null) ? 0 : mrz.hashCode());
    return result;
  }

  public void setMrzType(MRZType mrzType) {
    this.mrzType = mrzType;
  }

  @Override
  public String toString() {
    return "VIZOCRSession [mrzType=" + mrzType + ", MRZ=" + mrz + "]";
  }

}
