/*
 * Builds a one-document metadata database by hand, encodes it with getEncoded and reads the bytes
 * back through the stream constructor. It checks that every field of the first version survives,
 * and that lookups answer null for an unknown version or country.
 */
package nl.galtatia.docmetadata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.Test;

/** The metadata database survives its own ASN.1 encoding and answers eDL version lookups. */
public class MetadataDBTest {

  @Test
  public void encodedDatabaseDecodesAndFindsTheVersion() throws Exception {
    ValidityRange range = new ValidityRange(new ValidityDuration(10, 6), 18, 65);
    DocumentVersion first = new DocumentVersion(1, "20130119", "20250101", SupportType.SUPPORTED,
        ReadLocationInfo.DL_MIDDLE, AccessControlLimitationType.NO_PACE, true, Collections.singleton(range),
        null, AccessControlLimitationType.NONE);
    // The second version leaves most optional fields null and its validity set empty, so encoding
    // and decoding must cope with absent values.
    DocumentVersion second = new DocumentVersion(2, "20190101", null, SupportType.UNSUPPORTED,
        ReadLocationInfo.ID_MIDDLE, null, null, Collections.<ValidityRange>emptySet(), null, null);
    MetadataDB db = new MetadataDB(1_700_000_000_000L, Collections.singletonList(
        new DocumentInfo("NLD", "D1", new HashSet<>(Arrays.asList(first, second)))));

    MetadataDB decoded = new MetadataDB(new ByteArrayInputStream(db.getEncoded()));

    assertEquals(1_700_000_000_000L, decoded.getCreationTimeStamp());
    // Lookups take the document code, then the country, then the version, while DocumentInfo was
    // built with the country first.
    DocumentVersion found = decoded.getDocumentVersion("D1", "NLD", 1);
    assertEquals(SupportType.SUPPORTED, found.getChipSupport());
    assertEquals(ReadLocationInfo.DL_MIDDLE, found.getReadLocation());
    assertEquals(AccessControlLimitationType.NO_PACE, found.getAccessControlLimitation());
    // The last constructor argument comes back here, kept apart from the NO_PACE value above.
    assertEquals(AccessControlLimitationType.NONE, found.getAccessControlLimitationAndroid());
    assertEquals("20250101", found.getInvalidDate());
    assertTrue(found.isExtendedLengthAPDUFallbackSupported());
    assertEquals(Collections.singleton(range), found.getValidity());
    assertEquals(SupportType.UNSUPPORTED, decoded.getDocumentVersion("D1", "NLD", 2).getChipSupport());
    assertNull(decoded.getDocumentVersion("D1", "NLD", 3));
    // The same code and version under another country find nothing.
    assertNull(decoded.getDocumentVersion("D1", "BEL", 1));
  }
}
