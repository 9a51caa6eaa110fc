package nl.galtatia.mrtd.model;

import java.io.Serializable;
import java.util.Arrays;

import lombok.EqualsAndHashCode;

/** The hash of a data group as stored in EF.SOD and as computed over the data read. */
@EqualsAndHashCode
public class HashMatchResult implements Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * The arrays are kept as given. Lombok's equals compares their contents.
   */
  private final byte[] storedHash;
  private final byte[] computedHash;

  public HashMatchResult(byte[] storedHash, byte[] computedHash) {
    this.storedHash = storedHash;
    this.computedHash = computedHash;
  }

  public byte[] getStoredHash() {
    return storedHash;
  }

  public byte[] getComputedHash() {
    return computedHash;
  }

  /** Whether the stored and the computed hash are the same. */
  public boolean isMatch() {
    // A missing stored hash never matches, even when the computed hash is missing too.
    return storedHash != null && Arrays.equals(storedHash, computedHash);
  }
}
