package nl.galtatia.euedl.lds;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A file of a European driving licence chip (ISO/IEC 18013-2 and -3). Each file knows its tag and
 * writes itself; the static tables map the tags and file identifiers of the data groups.
 */
public abstract class DrivingLicenseFile {

    /** Tags of DG1 to DG14, indexed by data group number; DG10 has no tag in use. */
    private static final int[] DATA_GROUP_TAGS = {
        -1, 0x61, 0x6B, 0x6C, 0x65, 0x67, 0x75, 0x63, 0x76, 0x70, -1, 0x6D, 0x71, 0x6F, 0x6E
    };

    /** DG11 may also be found under this tag (see DG11File). */
    private static final int DG11_ALTERNATIVE_TAG = 0x62;

    public abstract int getTag();

    public abstract void writeContent(OutputStream outputStream) throws IOException;

    /**
     * Gives the data group number for a data group tag, as listed in EF.COM. An unknown tag throws
     * NumberFormatException.
     */
    public static int lookupDataGroupNumberByTag(int tag) {
        // The alternative tag is checked first, since the table holds only one tag per data group.
        if (tag == DG11_ALTERNATIVE_TAG) {
            return 11;
        }
        // The search starts at 1 because index 0 is a placeholder.
        for (int dgNumber = 1; dgNumber < DATA_GROUP_TAGS.length; dgNumber++) {
            if (DATA_GROUP_TAGS[dgNumber] == tag) {
                return dgNumber;
            }
        }
        throw new NumberFormatException("Unknown tag " + Integer.toHexString(tag));
    }

    /**
     * Gives the file identifier of a data group: DGn lives in EF '000n' of the driving licence
     * application (EF.COM is '001E' and EF.SOD is '001D'). A number outside DG1 to DG14 throws
     * NumberFormatException.
     */
    public static short lookupFIDByDataGroupNumber(int dataGroupNumber) {
        // The valid range is 1 to 14, taken from the length of the tag table.
        if (dataGroupNumber < 1 || dataGroupNumber >= DATA_GROUP_TAGS.length) {
            throw new NumberFormatException("Unknown data group number " + dataGroupNumber);
        }
        // The FID equals the number; for example, DG12 gives 0x000C.
        return (short) dataGroupNumber;
    }
}
