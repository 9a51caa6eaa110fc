package nl.galtatia.mrtd.util;

/** Hexadecimal text of bytes. */
public final class Hex {

  private Hex() {
  }

  /** Upper case hex digits of the bytes, "null" for null. */
  public static String bytesToHexString(byte[] bytes) {
    // Null gives the text "null" instead of an exception.
    return bytes == null ? "null" : net.sf.scuba.util.Hex.bytesToHexString(bytes);
  }
}
