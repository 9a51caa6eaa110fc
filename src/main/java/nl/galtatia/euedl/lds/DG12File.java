package nl.galtatia.euedl.lds;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * DG12 of a driving licence: the scanning area identifier (SAI, 0x81) from which the BAP key is made,
 * and the method it is read with (0x80).
 */
public class DG12File extends DataGroup {

  private final TLVFields tlv;

  public DG12File(InputStream inputStream) throws IOException {
    tlv = new TLVFields(inputStream, 0x71);
  }

  public String getSAIString() {
    return tlv.text(0x81);
  }

  public String getMethod() {
    return tlv.text(0x80);
  }

  @Override
  public int getTag() {
    return 0x71;
  }

  @Override
  public void writeContent(OutputStream outputStream) throws IOException {
    tlv.write(outputStream);
  }
}
