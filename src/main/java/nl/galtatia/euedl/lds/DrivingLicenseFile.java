package nl.galtatia.euedl.lds;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A file of a European driving licence's chip (ISO/IEC 18013-2 and -3): it knows its tag and writes
 * itself. The tables map the data group numbers to tags and file identifiers.
 */
public abstract class DrivingLicenseFile {

  public static final int EF_COM_TAG = 0x60;
  public static final int EF_SOD_TAG = 0x77;
  public static final short EF_COM_FID = 0x001E;
  public static final short EF_SOD_FID = 0x001D;

  /** Tags of DG1 to DG14, index = data group number (0 unused, DG10 has none). */
  private static final int[] DG_TAGS = {
      -1, 0x61, 0x6B, 0x6C, 0x65, 0x67, 0x75, 0x63, 0x76, 0x70, -1, 0x6D, 0x71, 0x6F, 0x6E
  };

  public abstract int getTag();

  public abstract void writeContent(OutputStream outputStream) throws IOException;

  /** The whole file, as read from the chip. */
  public byte[] getEncoded() {
    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      writeContent(out);
      out.flush();
      return out.toByteArray();
    } catch (IOException e) {
      return null;
    }
  }

  /** The data group number of a tag; DG11's alternative tag 0x62 counts as DG11. */
  public static int lookupDataGroupNumberByTag(int tag) {
    if (tag == 0x62) {
      return 11;
    }
    for (int dg = 1; dg < DG_TAGS.length; dg++) {
      if (DG_TAGS[dg] == tag) {
        return dg;
      }
    }
    throw new NumberFormatException("Unknown tag " + Integer.toHexString(tag));
  }

  /** The file identifier of a data group, 0x0001 to 0x000E. */
  public static short lookupFIDByDataGroupNumber(int dataGroupNumber) {
    if (dataGroupNumber < 1 || dataGroupNumber >= DG_TAGS.length) {
      throw new NumberFormatException("Unknown data group number " + dataGroupNumber);
    }
    return (short) dataGroupNumber;
  }
}
