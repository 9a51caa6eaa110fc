/*
 * Tests MRTDReader end to end on TestDocument's chip, collecting what it reports through a
 * callback adapter. The read helper builds a reader with a given verifier and an optional
 * active-authentication challenge, then returns the captured result. The tests cover a BAC read
 * with the right MRZ key, a failed read with a wrong date of birth, passive-authentication
 * verdicts from a key-store verifier, trust-anchor selection from a key store, and choosing
 * terminal credentials by CVCA name.
 */
package nl.galtatia.mrtd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.Serializable;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.engines.RSAEngine;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.signers.ISO9796d2Signer;
import org.jmrtd.BACKey;
import org.jmrtd.cert.CVCAuthorizationTemplate.Permission;
import org.jmrtd.cert.CVCAuthorizationTemplate.Role;
import org.jmrtd.cert.CVCPrincipal;
import org.jmrtd.cert.CardVerifiableCertificate;
import org.jmrtd.lds.icao.DG1File;
import org.jmrtd.lds.icao.MRZInfo;
import org.junit.Test;

import java.security.interfaces.RSAPublicKey;

import nl.galtatia.cert.CertUtil;
import nl.galtatia.cert.TrustedCertStore;
import nl.galtatia.mrtd.model.AccessControlStatus;
import nl.galtatia.mrtd.model.DocumentType;
import nl.galtatia.mrtd.model.VerificationStatus;

/** Reads the stand-in chip through MRTDReader as the engine joins its steps. */
public class MRTDReaderTest {

  /** What MRTDReader hands to onDocumentFinished. */
  public static class Finished extends MRTDCallbackAdapter {
    /**
     * Set once by onDocumentFinished; these stay null if the reader never reports an end.
     */
    public Map<Integer, InterpretedBytes<Object>> dataGroups;
    public AccessControlStatus accessControlStatus;
    public VerificationStatus verificationStatus;
    public ExtendedReaderStatus extendedStatus;

    @Override
    public void onDocumentFinished(DocumentType documentType, Map<Integer, InterpretedBytes<Object>> dataGroups,
        AccessControlStatus accessControlStatus, VerificationStatus verificationStatus,
        ExtendedReaderStatus extendedStatus, Serializable extra) {
      this.dataGroups = dataGroups;
      this.accessControlStatus = accessControlStatus;
      this.verificationStatus = verificationStatus;
      this.extendedStatus = extendedStatus;
    }
  }

  /**
   * Only the verifier, chip, key and challenge vary; the reader and verifier configs are otherwise
   * defaults, and the remaining arguments are null.
   */
  static Finished read(MRTDVerifier verifier, TestDocument document, BACKey key, byte[] aaChallenge) throws Exception {
    Finished finished = new Finished();
    new MRTDReader(verifier, null).read(document.chip(), key,
        new ReaderConfigBuilder().withAAChallenge(aaChallenge).build(), new VerifierConfigBuilder().build(),
        null, finished, null, null);
    return finished;
  }

  @Test
  public void rightMrzKeyReadsDg1WithBacAndActiveAuthentication() throws Exception {
    TestDocument document = new TestDocument();
    // Eight-byte challenge sent for active authentication and expected back unchanged in the AA
    // result.
    byte[] challenge = { 1, 2, 3, 4, 5, 6, 7, 8 };

    Finished finished = read(null, document, new BACKey(TestDocument.DOCUMENT_NUMBER,
        TestDocument.DATE_OF_BIRTH, TestDocument.DATE_OF_EXPIRY), challenge);

    assertEquals(ReaderStatus.READING, finished.extendedStatus.getReaderStatus());
    assertEquals(AccessControlStatus.Verdict.PRESENT_SUCCEEDED, finished.accessControlStatus.getBAC());
    assertEquals(AccessControlStatus.Verdict.NOT_PRESENT, finished.accessControlStatus.getPACE());
    // Data group 1 holds the MRZ, whose fields must match those the BAC key was built from.
    MRZInfo mrz = ((DG1File) finished.dataGroups.get(1).getInterpretedObject()).getMRZInfo();
    assertEquals(TestDocument.DOCUMENT_NUMBER, mrz.getDocumentNumber());
    assertEquals("JANSEN", mrz.getPrimaryIdentifier());
    assertEquals(TestDocument.DATE_OF_BIRTH, mrz.getDateOfBirth());
    assertNotNull(finished.dataGroups.get(2));

    // The chip's answer is passed on unchanged: it verifies under DG15's key for this challenge.
    assertEquals(VerificationStatus.Verdict.PRESENT_NOT_CHECKED, finished.verificationStatus.getAA());
    // With no verifier, AA is reported as present but not checked, with the reason NO_VERIFIER.
    assertEquals(VerificationStatus.ReasonCode.NO_VERIFIER, finished.verificationStatus.getAAReason());
    assertArrayEquals(challenge, finished.verificationStatus.getAAResult().getChallenge());
    byte[] response = finished.verificationStatus.getAAResult().getResponse();
    RSAPublicKey aaKey = (RSAPublicKey) document.aaKeys.getPublic();
    // The response is checked here with ISO 9796-2 and SHA-1 under the document's RSA key: the
    // message recovered from the response is fed first, then the challenge, and the signature must
    // verify.
    ISO9796d2Signer signer = new ISO9796d2Signer(new RSAEngine(), new SHA1Digest(), true);
    signer.init(false, new RSAKeyParameters(false, aaKey.getModulus(), aaKey.getPublicExponent()));
    signer.updateWithRecoveredMessage(response);
    signer.update(challenge, 0, challenge.length);
    assertTrue(signer.verifySignature(response));
  }

  @Test
  public void wrongMrzKeyEndsInAccessControlFailure() throws Exception {
    // Same document number and expiry but another date of birth, so the BAC key does not match.
    Finished finished = read(null, new TestDocument(), new BACKey(TestDocument.DOCUMENT_NUMBER,
        "850313", TestDocument.DATE_OF_EXPIRY), null);

    assertEquals(AccessControlStatus.Verdict.PRESENT_FAILED, finished.accessControlStatus.getBAC());
    assertEquals(AccessControlStatus.ReasonCode.INSUFFICIENT_CREDENTIALS, finished.accessControlStatus.getBACReason());
    // An access denial is fatal, and no data group is returned.
    assertEquals(ReaderStatus.FAILED_FATAL, finished.extendedStatus.getReaderStatus());
    assertEquals(ReaderStatus.ReasonCode.ACCESS_DENIED, finished.extendedStatus.getReaderStatus().getReason());
    assertTrue(finished.dataGroups.isEmpty());
  }

  @Test
  public void passiveAuthenticationWithAndWithoutTheCscaInTheTrustStore() throws Exception {
    TestDocument document = new TestDocument();
    BACKey key = new BACKey(TestDocument.DOCUMENT_NUMBER, TestDocument.DATE_OF_BIRTH, TestDocument.DATE_OF_EXPIRY);
    // Two PKCS12 stores: one holds the document's CSCA, the other the CSCA of a separate
    // TestDocument.
    KeyStore withCsca = KeyStore.getInstance("PKCS12");
    // Loading with null creates an empty store.
    withCsca.load(null, null);
    withCsca.setCertificateEntry("nl_csca", document.csca);
    KeyStore withoutCsca = KeyStore.getInstance("PKCS12");
    withoutCsca.load(null, null);
    withoutCsca.setCertificateEntry("other_csca", new TestDocument().csca);

    for (KeyStore keyStore : new KeyStore[] { withCsca, withoutCsca }) {
      // Without the verifier class the factory gives the default verifier, which checks nothing.
      Finished finished = read(new VerifierFactory().getVerifierFromKeyStore(keyStore, null), document, key, null);
      // BAC succeeds with either store, since the key store affects only the verifier.
      assertEquals(AccessControlStatus.Verdict.PRESENT_SUCCEEDED, finished.accessControlStatus.getBAC());
      assertEquals(VerificationStatus.Verdict.PRESENT_NOT_CHECKED, finished.verificationStatus.getDS());
      assertEquals(VerificationStatus.ReasonCode.NO_VERIFIER, finished.verificationStatus.getDSReason());
      assertEquals(VerificationStatus.Verdict.PRESENT_NOT_CHECKED, finished.verificationStatus.getCS());
      assertEquals(VerificationStatus.Verdict.PRESENT_NOT_CHECKED, finished.verificationStatus.getHT());
    }

    // The cert code makes the key store's self-signed CSCAs the trust anchors; the document
    // signer's chain holds only on the one with its CSCA.
    assertTrue(chainsTo(document.documentSigner, CertUtil.getAsTrustedCertStore("csca", withCsca)));
    assertFalse(chainsTo(document.documentSigner, CertUtil.getAsTrustedCertStore("csca", withoutCsca)));
  }

  @Test
  public void terminalCredentialsAreTheKeyUnderTheCvcaThatTheChipNames() throws Exception {
    // One store with a terminal key under each of two CVCAs.
    KeyStore store = KeyStore.getInstance("JKS");
    store.load(null, null);
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    // 1024-bit RSA keys, one pair per CVCA.
    generator.initialize(1024);
    Map<String, PrivateKey> keys = new HashMap<>();
    for (String cvca : new String[] { "NLCVCA00001", "DECVCA00001" }) {
      KeyPair pair = generator.generateKeyPair();
      Date now = new Date();
      // The DV certificate's holder is built from the CVCA's first two letters; for example,
      // NLCVCA00001 gives NLDVCA00001 under the authority NLCVCA00001.
      Certificate dv = new CardVerifiableCertificate(new CVCPrincipal(cvca), new CVCPrincipal(cvca.substring(0, 2) + "DVCA00001"),
          pair.getPublic(), "SHA256WITHRSA", now, now, Role.DV_D, Permission.READ_ACCESS_DG3_AND_DG4, new byte[128]);
      // The entry alias is the CVCA name and the key password is empty.
      store.setKeyEntry(cvca, pair.getPrivate(), new char[0], new Certificate[] { dv });
      keys.put(cvca, pair.getPrivate());
    }

    for (String cvca : keys.keySet()) {
      // Each CVCA must yield the private key stored under its own name, not the other one.
      EACTACredentials credentials = CvcaCredentialLoader.loadCredentials(new CVCPrincipal(cvca), Collections.singletonList(store));
      assertEquals(keys.get(cvca), credentials.getPrivateKey());
    }
    // A CVCA name absent from the store yields null.
    assertNull(CvcaCredentialLoader.loadCredentials(new CVCPrincipal("FRCVCA00001"), Collections.singletonList(store)));
  }

  /**
   * Validates a one-certificate path with PKIX against the store's trust anchors, with revocation
   * checks off; a validation failure returns false, and any other exception propagates.
   */
  private static boolean chainsTo(X509Certificate documentSigner, TrustedCertStore store) throws Exception {
    // Each store is expected to yield exactly one anchor.
    assertEquals(1, store.getTrustAnchors().size());
    PKIXParameters parameters = new PKIXParameters(store.getTrustAnchors());
    parameters.setRevocationEnabled(false);
    CertPath path = CertificateFactory.getInstance("X.509").generateCertPath(Collections.singletonList(documentSigner));
    try {
      CertPathValidator.getInstance("PKIX").validate(path, parameters);
      return true;
    } catch (CertPathValidatorException e) {
      return false;
    }
  }
}
