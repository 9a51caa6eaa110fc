/*
 * Reads a passport chip and a driving-licence chip from TestDocuments with MRTDReader and copies
 * the results into a ReadIDSession. The results are then fed to RemoteLogger in the order the
 * reading task's analytics logger uses, and the resulting LogMessage is checked as Gson serialises
 * it. Two further tests run an HTTPS LogServer: one checks that send delivers the message and also
 * hands it to a session that sends analytics itself; the other checks that a disabled logger or an
 * http address sends nothing. LoggerConfiguration.INSTANCE and the JVM-wide default SSL socket
 * factory are shared state, so both are reset after every test.
 */
package nl.galtatia.logging.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import net.sf.scuba.smartcards.CardService;

import org.jmrtd.AccessKeySpec;
import org.jmrtd.BACKey;
import org.jmrtd.lds.LDSFile;
import org.jmrtd.lds.icao.DG1File;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import nl.galtatia.euedl.lds.DrivingLicenseFile;
import nl.galtatia.nfcjmrtd.TestDocuments;
import nl.galtatia.iddoc.connector.api.AnalyticsSender;
import nl.galtatia.logging.data.LogMessage;
import nl.galtatia.euedl.service.BAPKey;
import nl.galtatia.mrtd.ExtendedReaderStatus;
import nl.galtatia.mrtd.InterpretedBytes;
import nl.galtatia.mrtd.MRTDReader;
import nl.galtatia.mrtd.MRTDReaderTest.Finished;
import nl.galtatia.mrtd.ReaderConfigBuilder;
import nl.galtatia.mrtd.VerifierConfigBuilder;
import nl.galtatia.mrtd.model.AccessControlStatus;
import nl.galtatia.mrtd.model.DocumentType;
import nl.galtatia.mrtd.model.NFCSession;
import nl.galtatia.mrtd.model.ReadIDSession;
import nl.galtatia.mrtd.model.VerificationStatus;

import standin.logs.LogServer;

/**
 * A session read from the stand-in chips is logged through RemoteLogger the way the reading task's
 * analytics logger feeds it, and sent to the stand-in log server.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteLoggerTest {

  /**
   * Captured when the test instance is built, before trust replaces the default, so
   * restoreDefaults can put it back.
   */
  private final SSLSocketFactory platformDefault = HttpsURLConnection.getDefaultSSLSocketFactory();

  @After
  public void restoreDefaults() {
    // The default factory is static for the whole JVM, and LoggerConfiguration.INSTANCE is a
    // single shared object; without this reset, one test's trust and enabled flag would carry into
    // the next.
    HttpsURLConnection.setDefaultSSLSocketFactory(platformDefault);
    LoggerConfiguration.INSTANCE.setEnabled(false);
  }

  @Test
  public void passportSessionLogHoldsAccessControlDataGroupsAndVerification() throws Exception {
    // Gson turns the LogMessage into a JSON tree, so the assertions go by the field names Gson
    // writes.
    JsonObject log = new Gson().toJsonTree(readAndLog(TestDocuments.INSTANCE.passportChip(), DocumentType.ICAO_MRTD,
        new BACKey("XA0123456", "850312", "310101")).getLogMessage()).getAsJsonObject();

    JsonObject chip = log.getAsJsonObject("chip");
    // The chip was opened with BAC using this key; it offers no PACE.
    assertEquals("PRESENT_SUCCEEDED", chip.getAsJsonObject("accessControlStatus").get("BACVerdict").getAsString());
    assertEquals("NOT_PRESENT", chip.getAsJsonObject("accessControlStatus").get("PACEVerdict").getAsString());
    // Active Authentication is reported as present but not checked, with reason NO_VERIFIER.
    assertEquals("PRESENT_NOT_CHECKED", chip.getAsJsonObject("verificationStatus").get("AAVerdict").getAsString());
    assertEquals("NO_VERIFIER", chip.getAsJsonObject("verificationStatus").get("AAReason").getAsString());
    JsonObject document = log.getAsJsonObject("document");
    JsonObject dg1 = document.getAsJsonObject("dg1");
    assertEquals("NLD", dg1.get("issuingStateOrOrganization").getAsString());
    assertEquals("310101", dg1.get("dateOfExpiry").getAsString());
    assertEquals(6, dg1.get("primaryIdentifierCount").getAsInt());
    assertEquals("RSA", document.getAsJsonObject("dg15").get("typeOfPublicKey").getAsString());
    // EF.COM tags are logged as decimal numbers joined by ", "; 97 is 0x61 (DG1) and 111 is 0x6F
    // (DG15).
    assertEquals("97, 111", document.getAsJsonObject("EFCOM").get("tagList").getAsString());
  }

  @Test
  public void drivingLicenceSessionLogHoldsAccessControlDataGroupsAndVerification() throws Exception {
    // The licence chip is opened with a BAP key; its data groups are logged under "edl"-prefixed
    // names, but the access-control verdict still goes under BACVerdict.
    JsonObject log = new Gson().toJsonTree(readAndLog(TestDocuments.INSTANCE.licenceChip(), DocumentType.EU_EDL, new BAPKey(TestDocuments.SAI))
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
    // try-with-resources closes the log server even when an assertion fails.
    try (LogServer server = new LogServer()) {
      // Must come before send, so the HTTPS connection to the log server accepts its certificate.
      trust(server.certificate());
      LoggerConfiguration.INSTANCE.setEnabled(true);
      LoggerConfiguration.INSTANCE.setUrl(server.url());
      // Gets the same read as the other tests, but through a session that also implements
      // AnalyticsSender.
      ClientServerSession session = new ClientServerSession();
      RemoteLogger logger = readAndLog(TestDocuments.INSTANCE.passportChip(), DocumentType.ICAO_MRTD, new BACKey("XA0123456", "850312", "310101"),
          session);

      logger.send();

      // Waits up to 20 s for the next posted message; null means nothing arrived.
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
    // A plain socket on a free port (port 0) shows whether anything connects to an http address.
    try (LogServer server = new LogServer(); ServerSocket plain = new ServerSocket(0)) {
      trust(server.certificate());
      LoggerConfiguration.INSTANCE.setUrl(server.url());
      LoggerConfiguration.INSTANCE.setEnabled(false);
      // Logging is disabled, so send posts nothing, and the log server must still be empty after 2
      // s.
      RemoteLogger.create(null, session()).send();
      assertNull(server.next(2, TimeUnit.SECONDS));

      LoggerConfiguration.INSTANCE.setEnabled(true);
      try {
        // setUrl refuses an http address with MalformedURLException.
        LoggerConfiguration.INSTANCE.setUrl("http://127.0.0.1:" + plain.getLocalPort() + "/");
        fail("http address taken");
      } catch (MalformedURLException expected) {
        // only https is taken; the address stays the one set before
      }
      // The refused setUrl leaves the address unchanged.
      assertEquals(new URL(server.url()), LoggerConfiguration.INSTANCE.getUrl());
      RemoteLogger.create(null, session()).send();
      // accept waits at most 2 s; SocketTimeoutException means no connection came to the http
      // port.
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
    // Each read gets a fresh session with a random id.
    return readAndLog(chip, type, key, session());
  }

  private static RemoteLogger readAndLog(CardService chip, DocumentType type, AccessKeySpec key, ReadIDSession session)
      throws Exception {
    // Collects the reader's callbacks: data groups and statuses from Finished, EF.COM from
    // onLDSStart.
    Read read = new Read();
    // The fields of read are used right after this call returns, so the callbacks have run by
    // then.
    new MRTDReader(null, null).read(chip, key, new ReaderConfigBuilder().withDocumentType(type).build(),
        new VerifierConfigBuilder().build(), null, read, null, null);
    // Overwrites any id the session already had with a new random one.
    session.setSessionId(UUID.randomUUID().toString());
    NFCSession nfc = session.getNFCSession();
    // The document start is recorded before the statuses and data groups, in the order the reading
    // task uses.
    nfc.onDocumentStart(type);
    nfc.setAccessControlStatus(read.accessControlStatus);
    nfc.setVerificationStatus(read.verificationStatus);
    for (Map.Entry<Integer, InterpretedBytes<Object>> dg : read.dataGroups.entrySet()) {
      nfc.onDGFinished(dg.getKey(), dg.getValue().getRawBytes());
    }

    // The logger works on the same session that was just filled in.
    RemoteLogger logger = RemoteLogger.create(null, session);
    logger.log(nfc.getAccessControlStatus());
    // The EF.COM object is an LDSFile for passports; anything else is cast to DrivingLicenseFile
    // and would throw ClassCastException if it is not one.
    if (read.com instanceof LDSFile) {
      logger.log((LDSFile) read.com);
    } else {
      logger.log((DrivingLicenseFile) read.com);
    }
    for (InterpretedBytes<Object> dg : read.dataGroups.values()) {
      Object file = dg.getInterpretedObject();
      if (file instanceof DG1File) {
        // DG1 goes through its own overload, with null in place of the raw bytes the other data
        // groups pass.
        logger.log((DG1File) file, (String) null);
      } else if (file instanceof LDSFile) {
        // The raw bytes are cloned, so the logger holds a copy independent of the
        // InterpretedBytes.
        logger.log((LDSFile) file, dg.getRawBytes().clone());
      } else {
        logger.log((DrivingLicenseFile) file, dg.getRawBytes().clone());
      }
    }
    // The verification status is logged last, after every file.
    logger.log(nfc.getVerificationStatus());
    return logger;
  }

  /**
   * A bare session with a random id and no read data.
   */
  private static ReadIDSession session() {
    ReadIDSession session = new ReadIDSession();
    session.setSessionId(UUID.randomUUID().toString());
    return session;
  }

  /** A session that, like a client-server one, sends analytics itself. */
  static class ClientServerSession extends ReadIDSession implements AnalyticsSender {
    /**
     * A blocking queue lets the test wait, with poll and a timeout, for the message the logger
     * hands over.
     */
    final LinkedBlockingQueue<LogMessage> analytics = new LinkedBlockingQueue<>();

    @Override
    public void sendAnalytics(LogMessage logMessage) {
      analytics.add(logMessage);
    }
  }

  /**
   * Keeps what Finished records, plus the EF.COM object that readAndLog needs to pick a log
   * overload.
   */
  static class Read extends Finished {
    Object com;

    @Override
    public void onLDSStart(List<Integer> toRead, Map<Integer, Integer> lengths, int next, byte[] efCOM, Object comObject,
        byte[] efDG15, Object dg15Object, AccessControlStatus accessControlStatus, VerificationStatus verificationStatus,
        ExtendedReaderStatus extendedStatus) {
      // Holds an LDSFile for passports or a DrivingLicenseFile for driving licences.
      com = comObject;
    }
  }

  /** Makes the platform's default HTTPS trust (which LogPoster's connection uses) the log server's certificate. */
  private static void trust(X509Certificate certificate) throws Exception {
    // load(null, null) creates an empty store, so the log server's certificate becomes the only
    // trusted one.
    KeyStore trusted = KeyStore.getInstance("PKCS12");
    trusted.load(null, null);
    trusted.setCertificateEntry("log-server", certificate);
    TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    trust.init(trusted);
    SSLContext context = SSLContext.getInstance("TLS");
    context.init(null, trust.getTrustManagers(), null);
    // Replaces the default for every HttpsURLConnection in the JVM until restoreDefaults puts the
    // original back.
    HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
  }
}
