package nl.galtatia.euedl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.scuba.tlv.TLVOutputStream;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.jmrtd.lds.SODFile;
import org.junit.Test;

import nl.galtatia.euedl.lds.COMFile;
import nl.galtatia.euedl.lds.DG12File;
import nl.galtatia.euedl.lds.DG1File;
import nl.galtatia.euedl.service.BAPKey;
import nl.galtatia.mrtd.EDLInterpreter;
import nl.galtatia.mrtd.ExtendedReaderStatus;
import nl.galtatia.mrtd.InterpretedBytes;
import nl.galtatia.mrtd.MRTDCallbackAdapter;
import nl.galtatia.mrtd.MRTDReader;
import nl.galtatia.mrtd.ReaderConfigBuilder;
import nl.galtatia.mrtd.ReaderStatus;
import nl.galtatia.mrtd.VerifierConfigBuilder;
import nl.galtatia.mrtd.model.AccessControlStatus;
import nl.galtatia.mrtd.model.CategoryInfo;
import nl.galtatia.mrtd.model.DocumentType;
import nl.galtatia.mrtd.model.EDLDocumentContent;
import nl.galtatia.mrtd.model.VerificationStatus;

import standin.edl.DrivingLicenceChip;

/** Reads a driving licence made here from the stand-in licence chip through MRTDReader. */
public class DrivingLicenceReadTest {

  private static final String SAI = "D1NLD15123456789ABCDEFGHIJKL4";

  static class Finished extends MRTDCallbackAdapter {
    Map<Integer, InterpretedBytes<Object>> dataGroups;
    AccessControlStatus accessControlStatus;
    ExtendedReaderStatus extendedStatus;

    @Override
    public void onDocumentFinished(DocumentType documentType, Map<Integer, InterpretedBytes<Object>> dataGroups,
        AccessControlStatus accessControlStatus, VerificationStatus verificationStatus,
        ExtendedReaderStatus extendedStatus, Serializable extra) {
      this.dataGroups = dataGroups;
      this.accessControlStatus = accessControlStatus;
      this.extendedStatus = extendedStatus;
    }
  }

  private static Finished read(String sai) throws Exception {
    return read(sai, false);
  }

  private static Finished read(String sai, boolean sfiEnabled) throws Exception {
    Finished finished = new Finished();
    new MRTDReader(null, null).read(new DrivingLicenceChip(licence(), SAI), new BAPKey(sai),
        new ReaderConfigBuilder().withDocumentType(DocumentType.EU_EDL).withSFIEnabled(sfiEnabled).build(),
        new VerifierConfigBuilder().build(), null, finished, null, null);
    return finished;
  }

  @Test
  public void rightKeyReadsHolderDataAndCategories() throws Exception {
    Finished finished = read(SAI);

    assertEquals(AccessControlStatus.Verdict.PRESENT_SUCCEEDED, finished.accessControlStatus.getBAC());
    assertEquals(ReaderStatus.READING, finished.extendedStatus.getReaderStatus());
    EDLDocumentContent content = new EDLInterpreter()
        .withDG1((DG1File) finished.dataGroups.get(1).getInterpretedObject()).interpret();
    assertEquals("DE VRIES", content.getPrimaryIdentifier());
    assertEquals("JAN PIETER", content.getSecondaryIdentifier());
    assertEquals("5123456789", content.getDocumentNumber());
    assertEquals("NLD", content.getIssuingCountry());
    assertEquals("RDW", content.getIssuingAuthority());
    assertEquals("15.03.1985", content.getInterpretedDateOfBirth());
    assertEquals("01.06.2030", content.getInterpretedDateOfExpiry());
    List<CategoryInfo> categories = content.getCategories();
    assertEquals(2, categories.size());
    assertEquals("AM", categories.get(0).getDrivingCategory());
    assertEquals("B", categories.get(1).getDrivingCategory());
    assertEquals("12.09.2005", categories.get(1).getInterpretedDateOfIssuance());
    assertEquals("01.06.2030", categories.get(1).getInterpretedDateOfExpiry());
  }

  @Test
  public void wrongKeyEndsInAccessControlFailure() throws Exception {
    Finished finished = read("D1NLD15123456789ABCDEFGHIJKM4");

    assertEquals(AccessControlStatus.Verdict.PRESENT_FAILED, finished.accessControlStatus.getBAC());
    assertEquals(AccessControlStatus.ReasonCode.INSUFFICIENT_CREDENTIALS, finished.accessControlStatus.getBACReason());
    assertEquals(ReaderStatus.FAILED_FATAL, finished.extendedStatus.getReaderStatus());
    assertEquals(ReaderStatus.ReasonCode.ACCESS_DENIED, finished.extendedStatus.getReaderStatus().getReason());
    assertTrue(finished.dataGroups == null || finished.dataGroups.get(1) == null);
  }

  @Test
  public void shortFileIdentifiersReachTheLicenceFiles() throws Exception {
    Finished finished = read(SAI, true);

    assertEquals(ReaderStatus.READING, finished.extendedStatus.getReaderStatus());
    DG12File dg12 = (DG12File) finished.dataGroups.get(12).getInterpretedObject();
    assertEquals(SAI, dg12.getSAIString());
    assertEquals("BAP-1", dg12.getMethod());
  }

  /** The licence's files: EF.COM, DG1 with two categories, DG5, DG12 and EF.SOD over them. */
  private static Map<Short, byte[]> licence() throws Exception {
    ByteArrayOutputStream dg1 = new ByteArrayOutputStream();
    TLVOutputStream out = new TLVOutputStream(dg1);
    out.writeTag(0x61);
    text(out, 0x5F01, "e1-NLD");
    out.writeTag(0x5F02);
    text(out, 0x5F03, "NLD");
    text(out, 0x5F04, "DE VRIES");
    text(out, 0x5F05, "JAN PIETER");
    bytes(out, 0x5F06, 0x15, 0x03, 0x19, 0x85);
    text(out, 0x5F07, "UTRECHT");
    bytes(out, 0x5F0A, 0x01, 0x06, 0x20, 0x20);
    bytes(out, 0x5F0B, 0x01, 0x06, 0x20, 0x30);
    text(out, 0x5F0C, "RDW");
    text(out, 0x5F0E, "5123456789");
    out.writeValueEnd();
    out.writeTag(0x7F63);
    bytes(out, 0x02, 2);
    text(out, 0x87, "AM;01062020;01062030;;;");
    text(out, 0x87, "B;12092005;01062030;;;");
    out.writeValueEnd();
    out.writeValueEnd();
    out.flush();

    ByteArrayOutputStream dg5 = new ByteArrayOutputStream();
    out = new TLVOutputStream(dg5);
    out.writeTag(0x67);
    bytes(out, 0x89, 0x03);
    bytes(out, 0x5F43, 0xFF, 0xD8, 0xFF, 0xE0, 0x00, 0x10, 0xFF, 0xD9);
    out.writeValueEnd();
    out.flush();

    ByteArrayOutputStream dg12 = new ByteArrayOutputStream();
    out = new TLVOutputStream(dg12);
    out.writeTag(0x71);
    text(out, 0x80, "BAP-1");
    text(out, 0x81, SAI);
    out.writeValueEnd();
    out.flush();

    ByteArrayOutputStream com = new ByteArrayOutputStream();
    new COMFile(1, 0, Arrays.asList(0x61, 0x67, 0x71)).writeContent(com);

    Map<Integer, byte[]> hashes = new HashMap<>();
    MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
    hashes.put(1, sha256.digest(dg1.toByteArray()));
    hashes.put(5, sha256.digest(dg5.toByteArray()));
    hashes.put(12, sha256.digest(dg12.toByteArray()));
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    generator.initialize(1024);
    KeyPair signer = generator.generateKeyPair();
    X500Name name = new X500Name("CN=Test licence signer,C=NL");
    X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
        BigInteger.ONE, new Date(System.currentTimeMillis() - 86_400_000L), new Date(System.currentTimeMillis() + 86_400_000L),
        name, signer.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(signer.getPrivate())));
    byte[] sod = new SODFile("SHA-256", "SHA256withRSA", hashes, signer.getPrivate(), certificate).getEncoded();

    Map<Short, byte[]> files = new HashMap<>();
    files.put((short) 0x001E, com.toByteArray());
    files.put((short) 0x001D, sod);
    files.put((short) 0x0001, dg1.toByteArray());
    files.put((short) 0x0005, dg5.toByteArray());
    files.put((short) 0x000C, dg12.toByteArray());
    return files;
  }

  private static void text(TLVOutputStream out, int tag, String value) throws Exception {
    out.writeTag(tag);
    out.writeValue(value.getBytes(StandardCharsets.ISO_8859_1));
  }

  private static void bytes(TLVOutputStream out, int tag, int... values) throws Exception {
    byte[] value = new byte[values.length];
    for (int i = 0; i < values.length; i++) {
      value[i] = (byte) values[i];
    }
    out.writeTag(tag);
    out.writeValue(value);
  }
}
