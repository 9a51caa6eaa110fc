package nl.galtatia.logging.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import net.sf.scuba.data.Gender;
import net.sf.scuba.smartcards.CardService;
import net.sf.scuba.tlv.TLVOutputStream;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.jmrtd.AccessKeySpec;
import org.jmrtd.BACKey;
import org.jmrtd.lds.LDSFile;
import org.jmrtd.lds.SODFile;
import org.jmrtd.lds.icao.COMFile;
import org.jmrtd.lds.icao.DG15File;
import org.jmrtd.lds.icao.DG1File;
import org.jmrtd.lds.icao.MRZInfo;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import nl.galtatia.euedl.lds.DrivingLicenseFile;
import nl.galtatia.iddoc.connector.api.AnalyticsSender;
import nl.galtatia.logging.data.LogMessage;
import nl.galtatia.euedl.service.BAPKey;
import nl.galtatia.mrtd.ExtendedReaderStatus;
import nl.galtatia.mrtd.InterpretedBytes;
import nl.galtatia.mrtd.MRTDCallbackAdapter;
import nl.galtatia.mrtd.MRTDReader;
import nl.galtatia.mrtd.ReaderConfigBuilder;
import nl.galtatia.mrtd.VerifierConfigBuilder;
import nl.galtatia.mrtd.model.AccessControlStatus;
import nl.galtatia.mrtd.model.DocumentType;
import nl.galtatia.mrtd.model.NFCSession;
import nl.galtatia.mrtd.model.ReadIDSession;
import nl.galtatia.mrtd.model.VerificationStatus;

import standin.edl.DrivingLicenceChip;
import standin.icao.IcaoChipService;
import standin.logs.LogServer;

/**
 * A session read from the stand-in chips is logged through RemoteLogger the way the reading task's
 * analytics logger feeds it, and sent to the stand-in log server.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteLoggerTest {

  private static final String SAI = "D1NLD15123456789ABCDEFGHIJKL4";

  private final SSLSocketFactory platformDefault = HttpsURLConnection.getDefaultSSLSocketFactory();

  @After
  public void restoreDefaults() {
    HttpsURLConnection.setDefaultSSLSocketFactory(platformDefault);
    LoggerConfiguration.INSTANCE.setEnabled(false);
  }

  @Test
  public void passportSessionLogHoldsAccessControlDataGroupsAndVerification() throws Exception {
    JsonObject log = new Gson().toJsonTree(readAndLog(passport(), DocumentType.ICAO_MRTD,
        new BACKey("XA0123456", "850312", "310101")).getLogMessage()).getAsJsonObject();

    JsonObject chip = log.getAsJsonObject("chip");
    assertEquals("PRESENT_SUCCEEDED", chip.getAsJsonObject("accessControlStatus").get("BACVerdict").getAsString());
    assertEquals("NOT_PRESENT", chip.getAsJsonObject("accessControlStatus").get("PACEVerdict").getAsString());
    assertEquals("PRESENT_NOT_CHECKED", chip.getAsJsonObject("verificationStatus").get("AAVerdict").getAsString());
    assertEquals("NO_VERIFIER", chip.getAsJsonObject("verificationStatus").get("AAReason").getAsString());
    JsonObject document = log.getAsJsonObject("document");
    JsonObject dg1 = document.getAsJsonObject("dg1");
    assertEquals("NLD", dg1.get("issuingStateOrOrganization").getAsString());
    assertEquals("310101", dg1.get("dateOfExpiry").getAsString());
    assertEquals(6, dg1.get("primaryIdentifierCount").getAsInt());
    assertEquals("RSA", document.getAsJsonObject("dg15").get("typeOfPublicKey").getAsString());
    assertEquals("97, 111", document.getAsJsonObject("EFCOM").get("tagList").getAsString());
  }

  @Test
  public void drivingLicenceSessionLogHoldsAccessControlDataGroupsAndVerification() throws Exception {
    JsonObject log = new Gson().toJsonTree(readAndLog(licence(), DocumentType.EU_EDL, new BAPKey(SAI))
        .getLogMessage()).getAsJsonObject();

    assertEquals("PRESENT_SUCCEEDED",
        log.getAsJsonObject("chip").getAsJsonObject("accessControlStatus").get("BACVerdict").getAsString());
    assertEquals("NOT_PRESENT",
        log.getAsJsonObject("chip").getAsJsonObject("verificationStatus").get("AAVerdict").getAsString());
    JsonObject document = log.getAsJsonObject("document");
    JsonObject dg1 = document.getAsJsonObject("edldg1");
    assertEquals("NLD", dg1.get("countryCode").getAsString());
    assertEquals(1985, dg1.get("yearOfBirth").getAsInt());
    assertTrue(dg1.get("lastNameExists").getAsBoolean());
    assertEquals("BAP-1", document.getAsJsonObject("edldg12").get("method").getAsString());
    assertEquals("97, 113", document.getAsJsonObject("edlEFCOM").get("tagList").getAsString());
  }

  @Test
  public void sendWithLoggingEnabledDeliversTheMessageToTheLogServer() throws Exception {
    try (LogServer server = new LogServer()) {
      trust(server.certificate());
      LoggerConfiguration.INSTANCE.setEnabled(true);
      LoggerConfiguration.INSTANCE.setUrl(server.url());
      ClientServerSession session = new ClientServerSession();
      RemoteLogger logger = readAndLog(passport(), DocumentType.ICAO_MRTD, new BACKey("XA0123456", "850312", "310101"),
          session);

      logger.send();

      JsonObject posted = server.next(20, TimeUnit.SECONDS);
      assertNotNull(posted);
      assertEquals(logger.getLogMessage().getIdentifier().toString(), posted.get("identifier").getAsString());
      assertEquals("PRESENT_SUCCEEDED", posted.getAsJsonObject("chip").getAsJsonObject("accessControlStatus")
          .get("BACVerdict").getAsString());
      // byte arrays go as Base64 text
      JsonObject dg15 = posted.getAsJsonObject("document").getAsJsonObject("dg15");
      assertEquals("RSA", dg15.get("typeOfPublicKey").getAsString());
      assertTrue(dg15.get("rawData").getAsJsonPrimitive().isString());
      // a client-server session is handed the same message as analytics
      assertSame(logger.getLogMessage(), session.analytics.poll(20, TimeUnit.SECONDS));
    }
  }

  @Test
  public void sendWithLoggingDisabledOrToANonHttpsAddressSendsNothing() throws Exception {
    try (LogServer server = new LogServer(); ServerSocket plain = new ServerSocket(0)) {
      trust(server.certificate());
      LoggerConfiguration.INSTANCE.setUrl(server.url());
      LoggerConfiguration.INSTANCE.setEnabled(false);
      RemoteLogger.create(null, session()).send();
      assertNull(server.next(2, TimeUnit.SECONDS));

      LoggerConfiguration.INSTANCE.setEnabled(true);
      try {
        LoggerConfiguration.INSTANCE.setUrl("http://127.0.0.1:" + plain.getLocalPort() + "/");
        fail("http address taken");
      } catch (MalformedURLException expected) {
        // only https is taken; the address stays the one set before
      }
      assertEquals(new URL(server.url()), LoggerConfiguration.INSTANCE.getUrl());
      RemoteLogger.create(null, session()).send();
      plain.setSoTimeout(2000);
      try {
        plain.accept().close();
        fail("something was sent to the http address");
      } catch (SocketTimeoutException expected) {
        // nothing came
      }
      server.drain();
    }
  }

  /** Reads the chip through MRTDReader and logs what the session then carries, as the reading task does. */
  private static RemoteLogger readAndLog(CardService chip, DocumentType type, AccessKeySpec key) throws Exception {
    return readAndLog(chip, type, key, session());
  }

  private static RemoteLogger readAndLog(CardService chip, DocumentType type, AccessKeySpec key, ReadIDSession session)
      throws Exception {
    Read read = new Read();
    new MRTDReader(null, null).read(chip, key, new ReaderConfigBuilder().withDocumentType(type).build(),
        new VerifierConfigBuilder().build(), null, read, null, null);
    session.setSessionId(UUID.randomUUID().toString());
    NFCSession nfc = session.getNFCSession();
    nfc.onDocumentStart(type);
    nfc.setAccessControlStatus(read.accessControlStatus);
    nfc.setVerificationStatus(read.verificationStatus);
    for (Map.Entry<Integer, InterpretedBytes<Object>> dg : read.dataGroups.entrySet()) {
      nfc.onDGFinished(dg.getKey(), dg.getValue().getRawBytes());
    }

    RemoteLogger logger = RemoteLogger.create(null, session);
    logger.log(nfc.getAccessControlStatus());
    if (read.com instanceof LDSFile) {
      logger.log((LDSFile) read.com);
    } else {
      logger.log((DrivingLicenseFile) read.com);
    }
    for (InterpretedBytes<Object> dg : read.dataGroups.values()) {
      Object file = dg.getInterpretedObject();
      if (file instanceof DG1File) {
        logger.log((DG1File) file, (String) null);
      } else if (file instanceof LDSFile) {
        logger.log((LDSFile) file, dg.getRawBytes().clone());
      } else {
        logger.log((DrivingLicenseFile) file, dg.getRawBytes().clone());
      }
    }
    logger.log(nfc.getVerificationStatus());
    return logger;
  }

  private static ReadIDSession session() {
    ReadIDSession session = new ReadIDSession();
    session.setSessionId(UUID.randomUUID().toString());
    return session;
  }

  /** A session that, like a client-server one, sends analytics itself. */
  static class ClientServerSession extends ReadIDSession implements AnalyticsSender {
    final LinkedBlockingQueue<LogMessage> analytics = new LinkedBlockingQueue<>();

    @Override
    public void sendAnalytics(LogMessage logMessage) {
      analytics.add(logMessage);
    }
  }

  static class Read extends MRTDCallbackAdapter {
    Object com;
    Map<Integer, InterpretedBytes<Object>> dataGroups;
    AccessControlStatus accessControlStatus;
    VerificationStatus verificationStatus;

    @Override
    public void onLDSStart(List<Integer> toRead, Map<Integer, Integer> lengths, int next, byte[] efCOM, Object comObject,
        byte[] efDG15, Object dg15Object, AccessControlStatus accessControlStatus, VerificationStatus verificationStatus,
        ExtendedReaderStatus extendedStatus) {
      com = comObject;
    }

    @Override
    public void onDocumentFinished(DocumentType documentType, Map<Integer, InterpretedBytes<Object>> dataGroups,
        AccessControlStatus accessControlStatus, VerificationStatus verificationStatus,
        ExtendedReaderStatus extendedStatus, Serializable extra) {
      this.dataGroups = dataGroups;
      this.accessControlStatus = accessControlStatus;
      this.verificationStatus = verificationStatus;
    }
  }

  /** Makes the platform's default HTTPS trust (which LogPoster's connection uses) the log server's certificate. */
  private static void trust(X509Certificate certificate) throws Exception {
    KeyStore trusted = KeyStore.getInstance("PKCS12");
    trusted.load(null, null);
    trusted.setCertificateEntry("log-server", certificate);
    TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    trust.init(trusted);
    SSLContext context = SSLContext.getInstance("TLS");
    context.init(null, trust.getTrustManagers(), null);
    HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
  }

  /** A passport on the ICAO stand-in chip: EF.COM, DG1, DG15 (active authentication key) and EF.SOD. */
  private static CardService passport() throws Exception {
    KeyPair aa = rsa();
    byte[] dg1 = new DG1File(new MRZInfo("P<", "NLD", "JANSEN", "ANNA MARIA", "XA0123456", "NLD", "850312",
        Gender.FEMALE, "310101", "")).getEncoded();
    byte[] dg15 = new DG15File(aa.getPublic()).getEncoded();
    Map<Short, byte[]> files = new HashMap<>();
    files.put((short) 0x011E, new COMFile("1.7", "4.0.0", new int[] { LDSFile.EF_DG1_TAG, LDSFile.EF_DG15_TAG }).getEncoded());
    files.put((short) 0x011D, sod(Map.of(1, dg1, 15, dg15)));
    files.put((short) 0x0101, dg1);
    files.put((short) 0x010F, dg15);
    return new IcaoChipService(files, "XA0123456", "850312", "310101", aa.getPrivate());
  }

  /** A driving licence on the eDL stand-in chip: EF.COM, DG1, DG12 and EF.SOD. */
  private static CardService licence() throws Exception {
    ByteArrayOutputStream dg1 = new ByteArrayOutputStream();
    TLVOutputStream out = new TLVOutputStream(dg1);
    out.writeTag(0x61);
    text(out, 0x5F01, "e1-NLD");
    out.writeTag(0x5F02);
    text(out, 0x5F03, "NLD");
    text(out, 0x5F04, "DE VRIES");
    text(out, 0x5F05, "JAN PIETER");
    out.writeTag(0x5F06);
    out.writeValue(new byte[] { 0x15, 0x03, 0x19, (byte) 0x85 });
    text(out, 0x5F0E, "5123456789");
    out.writeValueEnd();
    out.writeTag(0x7F63);
    out.writeTag(0x02);
    out.writeValue(new byte[] { 1 });
    text(out, 0x87, "B;12092005;01062030;;;");
    out.writeValueEnd();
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
    new nl.galtatia.euedl.lds.COMFile(1, 0, Arrays.asList(0x61, 0x71)).writeContent(com);

    Map<Short, byte[]> files = new HashMap<>();
    files.put((short) 0x001E, com.toByteArray());
    files.put((short) 0x001D, sod(Map.of(1, dg1.toByteArray(), 12, dg12.toByteArray())));
    files.put((short) 0x0001, dg1.toByteArray());
    files.put((short) 0x000C, dg12.toByteArray());
    return new DrivingLicenceChip(files, SAI);
  }

  private static void text(TLVOutputStream out, int tag, String value) throws Exception {
    out.writeTag(tag);
    out.writeValue(value.getBytes(java.nio.charset.StandardCharsets.UTF_8));
  }

  private static byte[] sod(Map<Integer, byte[]> dataGroups) throws Exception {
    Map<Integer, byte[]> hashes = new HashMap<>();
    for (Map.Entry<Integer, byte[]> dg : dataGroups.entrySet()) {
      hashes.put(dg.getKey(), MessageDigest.getInstance("SHA-256").digest(dg.getValue()));
    }
    KeyPair signer = rsa();
    X500Name name = new X500Name("CN=Test document signer,C=NL");
    X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
        BigInteger.ONE, new Date(System.currentTimeMillis() - 86_400_000L), new Date(System.currentTimeMillis() + 86_400_000L),
        name, signer.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(signer.getPrivate())));
    return new SODFile("SHA-256", "SHA256withRSA", hashes, signer.getPrivate(), certificate).getEncoded();
  }

  private static KeyPair rsa() throws Exception {
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    generator.initialize(1024);
    return generator.generateKeyPair();
  }
}
