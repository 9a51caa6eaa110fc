package nl.galtatia.euedl.lds;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.sf.scuba.tlv.TLVInputStream;
import net.sf.scuba.tlv.TLVOutputStream;
import net.sf.scuba.tlv.TLVUtil;

/**
 * The primitive fields of a driving licence data group, found by walking its TLV tree: each tag
 * with the values it had, in file order. Keeps the raw value to write the file back.
 */
class TLVFields {

  final int tag;
  final byte[] value;
  final Map<Integer, List<byte[]>> fields = new LinkedHashMap<>();

  TLVFields(InputStream inputStream, int... expectedTags) throws IOException {
    TLVInputStream tlvIn = inputStream instanceof TLVInputStream ? (TLVInputStream) inputStream : new TLVInputStream(inputStream);
    tag = tlvIn.readTag();
    boolean expected = expectedTags.length == 0;
    for (int t : expectedTags) {
      expected |= t == tag;
    }
    if (!expected) {
      throw new IllegalArgumentException("Wrong tag " + Integer.toHexString(tag));
    }
    tlvIn.readLength();
    value = tlvIn.readValue();
    walk(value);
  }

  private void walk(byte[] bytes) throws IOException {
    TLVInputStream in = new TLVInputStream(new ByteArrayInputStream(bytes));
    while (in.available() > 0) {
      int t = in.readTag();
      in.readLength();
      byte[] v = in.readValue();
      if (TLVUtil.isPrimitive(t)) {
        fields.computeIfAbsent(t, k -> new ArrayList<>()).add(v);
      } else {
        walk(v);
      }
    }
  }

  byte[] first(int fieldTag) {
    List<byte[]> values = fields.get(fieldTag);
    return values == null || values.isEmpty() ? null : values.get(0);
  }

  String text(int fieldTag) {
    byte[] v = first(fieldTag);
    return v == null ? null : new String(v, java.nio.charset.StandardCharsets.UTF_8).trim();
  }

  /** A date written as four BCD bytes ddmmyyyy, as the text "ddMMyyyy". */
  String bcdDate(int fieldTag) {
    byte[] v = first(fieldTag);
    return v == null ? null : net.sf.scuba.util.Hex.bytesToHexString(v);
  }

  void write(OutputStream outputStream) throws IOException {
    TLVOutputStream tlvOut = outputStream instanceof TLVOutputStream ? (TLVOutputStream) outputStream : new TLVOutputStream(outputStream);
    tlvOut.writeTag(tag);
    tlvOut.writeValue(value);
  }
}
