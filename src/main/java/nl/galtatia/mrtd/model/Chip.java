/*
 * Records what was learned about a chip during a read: whether it was read, its chip types and
 * whether extended length APDUs are supported. This sits on top of the state kept by the
 * Timestamped base class. Equality and hashing defer to the base class first, then add these three
 * fields.
 */
package nl.galtatia.mrtd.model;

import java.util.Set;

public class Chip extends Timestamped<Chip> {

  private static final long serialVersionUID = 1L;

  private Boolean chipRead;
  private Set<ChipType> chipTypes;
  private Boolean extendedLengthAPDUSupported;

  public Chip() {
    super(Chip.class);
  }

  /**
   * Runs the no-argument constructor first, so the base is set up with Chip.class before the
   * timestamp is stored.
   */
  public Chip(long timestamp) {
    this();
    setTimestamp(timestamp);
  }

  /**
   * extendedLengthAPDUSupported is compared here as it is part of hashCode, so chips that differ only
   * in that flag are not equal.
   */
  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    // Base-class state is checked before any Chip field; a mismatch there ends the comparison.
    if (!super.equals(obj))
      return false;
    if (getClass() != obj.getClass())
      return false;
    Chip other = (Chip) obj;
    if (chipRead == null) {
      if (other.chipRead != null)
        return false;
    } else if (!chipRead.equals(other.chipRead))
      return false;
    if (chipTypes == null) {
      if (other.chipTypes != null)
        return false;
    } else if (!chipTypes.equals(other.chipTypes))
      return false;
    if (extendedLengthAPDUSupported == null) {
      if (other.extendedLengthAPDUSupported != null)
        return false;
    } else if (!extendedLengthAPDUSupported.equals(other.extendedLengthAPDUSupported))
      return false;
    return true;
  }

  public Boolean getChipRead() {
    return chipRead;
  }

  public Set<ChipType> getChipTypes() {
    return chipTypes;
  }

  public Boolean getExtendedLengthAPDUSupported() {
    return extendedLengthAPDUSupported;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    // Starts from the base hash, matching equals, which also consults the base first.
    int result = super.hashCode();
    result = prime * result + ((chipRead == null) ? 0 : chipRead.hashCode());
    result = prime * result + ((chipTypes == null) ? 0 : chipTypes.hashCode());
    result = prime * result + ((extendedLengthAPDUSupported == null) ? 0 : extendedLengthAPDUSupported.hashCode());
    return result;
  }

  public void setChipRead(Boolean chipRead) {
    this.chipRead = chipRead;
  }

  public void setChipTypes(Set<ChipType> chipTypes) {
    // The set is stored as passed, so later changes to it alter the results of equals and
    // hashCode.
    this.chipTypes = chipTypes;
  }

  public void setExtendedLengthAPDUSupported(Boolean extendedLengthAPDUSupported) {
    this.extendedLengthAPDUSupported = extendedLengthAPDUSupported;
  }

  @Override
  public String toString() {
    return super.toString() + ": Chip [chipRead=" + chipRead + ", chipTypes=" + chipTypes + ", extendedLengthAPDUSupported=" + extendedLengthAPDUSupported + "]";
  }
}
