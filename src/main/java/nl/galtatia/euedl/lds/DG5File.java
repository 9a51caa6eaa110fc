package nl.galtatia.euedl.lds;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** DG5 of a driving licence: the signature image (5F43) and its format (0x89: 3 JPEG, 4 JPEG 2000). */
public class DG5File extends DataGroup {

  private final TLVFields tlv;

  public DG5File(InputStream inputStream) throws IOException {
    tlv = new TLVFields(inputStream, 0x67);
  }

  public byte[] getImage() {
    return tlv.first(0x5F43);
  }

  public String getMimeType() {
    byte[] format = tlv.first(0x89);
    if (format == null || format.length == 0) {
      return null;
    }
    switch (format[0]) {
      case 3:
        return "image/jpeg";
      case 4:
        return "image/jp2";
      default:
        return null;
    }
  }

  @Override
  public int getTag() {
    return 0x67;
  }

  @Override
  public void writeContent(OutputStream outputStream) throws IOException {
    tlv.write(outputStream);
  }
}
