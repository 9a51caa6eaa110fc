package nl.galtatia.euedl.lds;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.sf.scuba.tlv.TLVInputStream;
import net.sf.scuba.tlv.TLVOutputStream;

/**
 * EF.DG5 of a driving licence: the holder's signature or usual mark as an image. Layout (tag
 * 0x67): 89 image type (one byte: 03 JPEG, 04 JPEG 2000), 5F43 image data.
 */
public class DG5File extends DataGroup {

    private static final int EF_DG5_TAG = 0x67;
    private static final int IMAGE_TYPE_TAG = 0x89;
    private static final int IMAGE_TAG = 0x5F43;
    private static final int IMAGE_TYPE_JPEG = 0x03;
    private static final int IMAGE_TYPE_JPEG2000 = 0x04;

    private final byte[] content;
    /**
     * -1 until a type element with at least one byte is found; an empty type element is ignored.
     */
    private int imageType = -1;
    private byte[] image;

    public DG5File(InputStream inputStream) throws IOException {
        content = readContent(inputStream, EF_DG5_TAG);
        TLVInputStream elements = new TLVInputStream(new ByteArrayInputStream(content));
        while (elements.available() > 0) {
            int tag = elements.readTag();
            elements.readLength();
            byte[] value = elements.readValue();
            if (tag == IMAGE_TYPE_TAG && value.length > 0) {
                // Only the first byte of the type value is used.
                imageType = value[0] & 0xFF;
            } else if (tag == IMAGE_TAG) {
                // A repeated image element replaces the earlier one.
                image = value;
            }
        }
    }

    /** The image bytes, or null when the file has none. */
    public byte[] getImage() {
        return image;
    }

    /** The MIME type of the image type byte; an unknown type gives application/octet-stream. */
    public String getMimeType() {
        switch (imageType) {
            case IMAGE_TYPE_JPEG:
                return "image/jpeg";
            case IMAGE_TYPE_JPEG2000:
                return "image/jp2";
            default:
                // This also covers a file with no type element (-1).
                return "application/octet-stream";
        }
    }

    public int getTag() {
        return EF_DG5_TAG;
    }

    public void writeContent(OutputStream outputStream) throws IOException {
        // An existing TLV stream is reused rather than wrapped again.
        TLVOutputStream tlvOut = outputStream instanceof TLVOutputStream ? (TLVOutputStream) outputStream : new TLVOutputStream(outputStream);
        tlvOut.writeTag(EF_DG5_TAG);
        // Writes the stored content, not content rebuilt from the fields.
        tlvOut.writeValue(content);
    }
}
