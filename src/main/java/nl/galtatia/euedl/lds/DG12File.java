package nl.galtatia.euedl.lds;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import net.sf.scuba.tlv.TLVInputStream;
import net.sf.scuba.tlv.TLVOutputStream;

/**
 * EF.DG12 of a driving licence: the scanning area identifier (SAI), the printed text that basic
 * access protection is derived from, and the method that names how it is read. Layout (tag
 * 0x71): 80 method (text), 81 SAI (text).
 */
public class DG12File extends DataGroup {

    private static final int EF_DG12_TAG = 0x71;
    private static final int METHOD_TAG = 0x80;
    private static final int SAI_TAG = 0x81;

    private final byte[] content;
    private String method;
    private String saiString;

    public DG12File(InputStream inputStream) throws IOException {
        // Kept so that writeContent writes back the bytes exactly as read.
        content = readContent(inputStream, EF_DG12_TAG);
        TLVInputStream elements = new TLVInputStream(new ByteArrayInputStream(content));
        while (elements.available() > 0) {
            int tag = elements.readTag();
            // The length is not needed here; readValue reads the length just read.
            elements.readLength();
            // ISO-8859-1 maps each byte to one character, so decoding never fails.
            String value = new String(elements.readValue(), StandardCharsets.ISO_8859_1);
            // If a tag is repeated, the last value wins. Other tags are skipped silently, and a
            // missing tag leaves its field null.
            if (tag == METHOD_TAG) {
                method = value;
            } else if (tag == SAI_TAG) {
                saiString = value;
            }
        }
    }

    public String getSAIString() {
        return saiString;
    }

    public String getMethod() {
        return method;
    }

    public int getTag() {
        return EF_DG12_TAG;
    }

    public void writeContent(OutputStream outputStream) throws IOException {
        // An existing TLV stream is reused rather than wrapped again.
        TLVOutputStream tlvOut = outputStream instanceof TLVOutputStream ? (TLVOutputStream) outputStream : new TLVOutputStream(outputStream);
        tlvOut.writeTag(EF_DG12_TAG);
        // Writes the content kept from reading, not content rebuilt from the fields.
        tlvOut.writeValue(content);
    }
}
