/*
 * Round-trips driving-licence files through their byte form. A COM file is written with
 * writeContent and parsed back, and a hand-made DG1 whose birth date cannot be read is parsed.
 */
package nl.galtatia.euedl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import org.junit.Test;

import nl.galtatia.euedl.lds.COMFile;
import nl.galtatia.euedl.lds.DG1File;
import nl.galtatia.euedl.lds.SecurityObjectIndicator;
import nl.galtatia.euedl.lds.SecurityObjectIndicatorDG13;

public class DrivingLicenceFilesTest {

  @Test
  public void comFileNamesDataGroupsAndKeepsTheDg13Indicator() throws Exception {
    SecurityObjectIndicator dg13 = new SecurityObjectIndicator(new DERSequence(new org.bouncycastle.asn1.ASN1Encodable[] {
        new ASN1ObjectIdentifier("1.0.18013.3.2.1"), new ASN1Integer(13) }));
    SecurityObjectIndicator dg14 = new SecurityObjectIndicator(new DERSequence(new org.bouncycastle.asn1.ASN1Encodable[] {
        new ASN1ObjectIdentifier("1.0.18013.3.2.2"), new ASN1Integer(14) }));
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // The file is written with tags 0x61, 0x62, 0x6F and 0x6E, and once parsed it must list them
    // as data groups 1, 11, 13 and 14.
    new COMFile(1, 0, Arrays.asList(0x61, 0x62, 0x6F, 0x6E), new SecurityObjectIndicator[] { dg13, dg14 }).writeContent(out);

    COMFile com = new COMFile(new ByteArrayInputStream(out.toByteArray()));

    assertEquals(Arrays.asList(1, 11, 13, 14), com.getDGNumbers());
    SecurityObjectIndicator[] indicators = com.getSOIArray();
    assertEquals(2, indicators.length);
    // Whichever indicator reports DG number 13 must come back as SecurityObjectIndicatorDG13, and
    // the other must not.
    for (SecurityObjectIndicator indicator : indicators) {
      assertEquals(indicator.getDGNumber() == 13, indicator instanceof SecurityObjectIndicatorDG13);
    }
  }

  @Test
  public void unreadableBirthDateLeavesTheOtherHolderData() throws Exception {
    // 61 { 5F02 { 5F04 "JANSEN", 5F06 FF FF FF FF (no BCD date) } }
    byte[] dg1 = { 0x61, 0x13, 0x5F, 0x02, 0x10, 0x5F, 0x04, 0x06, 'J', 'A', 'N', 'S', 'E', 'N',
        0x5F, 0x06, 0x04, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF };

    // Parsing does not throw on the bad date. The date comes back null, the name parsed before it
    // is kept, and with no category block the list is empty.
    DG1File file = new DG1File(new ByteArrayInputStream(dg1));

    assertNull(file.getDocumentInfo().getBirthDate());
    assertEquals("JANSEN", file.getDocumentInfo().getLastName());
    assertTrue(file.getCategories().isEmpty());
  }
}
