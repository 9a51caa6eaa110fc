package nl.galtatia.euedl.lds;

import java.io.IOException;
import java.io.InputStream;

import net.sf.scuba.tlv.TLVInputStream;

/**
 * A data group of a driving licence chip, as opposed to the index files EF.COM and EF.SOD.
 */
public abstract class DataGroup extends DrivingLicenseFile {

    /** Reads the data group's outer TLV and returns its value; a wrong outer tag throws IllegalArgumentException. */
    protected static byte[] readContent(InputStream inputStream, int expectedTag) throws IOException {
        // A stream that is already a TLV stream is used as it is rather than wrapped again.
        TLVInputStream t = inputStream instanceof TLVInputStream ? (TLVInputStream) inputStream : new TLVInputStream(inputStream);
        int tag = t.readTag();
        if (tag != expectedTag) {
            throw new IllegalArgumentException("Wrong tag, expected " + Integer.toHexString(expectedTag) + ", found " + Integer.toHexString(tag));
        }
        // readValue reads the length just read. Only this outer element is consumed; any following
        // bytes stay in the stream.
        t.readLength();
        return t.readValue();
    }
}
