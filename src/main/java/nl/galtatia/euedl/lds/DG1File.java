package nl.galtatia.euedl.lds;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * DG1 of a driving licence: the holder's and licence's data (5F03 country, 5F04 surname, 5F05 given
 * names, 5F06 birth date, 5F07 birth place, 5F0A issue date, 5F0B expiry date, 5F0C issuing
 * authority, 5F0E licence number; dates as BCD ddmmyyyy) and the vehicle categories (0x87 each).
 */
public class DG1File extends DataGroup {

  private final TLVFields tlv;
  private final DocumentInfo documentInfo;
  private final List<CategoryInfo> categories = new ArrayList<>();

  public DG1File(InputStream inputStream) throws IOException {
    tlv = new TLVFields(inputStream, 0x61);
    Date birthDate = null;
    String birth = tlv.bcdDate(0x5F06);
    if (birth != null) {
      try {
        birthDate = new SimpleDateFormat("ddMMyyyy").parse(birth);
      } catch (ParseException e) {
        throw new IOException("Invalid date of birth " + birth, e);
      }
    }
    documentInfo = new DocumentInfo(tlv.text(0x5F03), tlv.text(0x5F04), tlv.text(0x5F05), birthDate,
        tlv.text(0x5F07), tlv.bcdDate(0x5F0A), tlv.bcdDate(0x5F0B), tlv.text(0x5F0C), tlv.text(0x5F0E));
    List<byte[]> categoryValues = tlv.fields.get(0x87);
    if (categoryValues != null) {
      for (byte[] value : categoryValues) {
        categories.add(new CategoryInfo(new String(value, StandardCharsets.UTF_8)));
      }
    }
  }

  public DocumentInfo getDocumentInfo() {
    return documentInfo;
  }

  public List<CategoryInfo> getCategories() {
    return categories;
  }

  /** The chip identifier (5F01), or null. */
  public String getChipIdentifier() {
    return tlv.text(0x5F01);
  }

  @Override
  public int getTag() {
    return 0x61;
  }

  @Override
  public void writeContent(OutputStream outputStream) throws IOException {
    tlv.write(outputStream);
  }
}
