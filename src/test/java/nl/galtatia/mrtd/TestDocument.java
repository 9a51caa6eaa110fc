/*
 * Builds one complete set of passport files with JMRTD's LDS classes and serves them through
 * IcaoChipService. The constructor first makes three RSA key pairs and a two-level certificate
 * chain. It then encodes DG1, DG2, DG15 and EF.COM, hashes the three data groups and signs those
 * hashes into EF.SOD with the document signer's key. The encodings end up in the files map, which
 * chip() passes on each call to a new IcaoChipService, together with the BAC inputs and the active
 * authentication private key.
 */
package nl.galtatia.mrtd;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import net.sf.scuba.data.Gender;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.jmrtd.lds.LDSFile;
import org.jmrtd.lds.SODFile;
import org.jmrtd.lds.icao.COMFile;
import org.jmrtd.lds.icao.DG15File;
import org.jmrtd.lds.icao.DG1File;
import org.jmrtd.lds.icao.DG2File;
import org.jmrtd.lds.icao.MRZInfo;
import org.jmrtd.lds.iso19794.FaceImageInfo;
import org.jmrtd.lds.iso19794.FaceInfo;

import standin.icao.IcaoChipService;

/**
 * One passport made for the tests with JMRTD's LDS classes: DG1 (MRZ), DG2 (a small JPEG face), DG15
 * (the active authentication key), EF.COM and EF.SOD signed by a document signer whose CSCA is kept.
 */
final class TestDocument {

  /**
   * The document number and the six-digit MRZ dates feed both the MRZ in DG1 and the access inputs
   * given to the chip, so a key built from these constants opens it.
   */
  static final String DOCUMENT_NUMBER = "XA0123456";
  static final String DATE_OF_BIRTH = "850312";
  static final String DATE_OF_EXPIRY = "310101";

  final MRZInfo mrzInfo = new MRZInfo("P<", "NLD", "JANSEN", "ANNA MARIA", DOCUMENT_NUMBER, "NLD",
      DATE_OF_BIRTH, Gender.FEMALE, DATE_OF_EXPIRY, "");
  final KeyPair aaKeys;
  final X509Certificate csca;
  final X509Certificate documentSigner;
  final Map<Short, byte[]> files = new HashMap<>();

  TestDocument() throws Exception {
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    generator.initialize(1024);
    aaKeys = generator.generateKeyPair();
    KeyPair cscaKeys = generator.generateKeyPair();
    KeyPair dsKeys = generator.generateKeyPair();
    csca = certificate("CN=Test CSCA,C=NL", cscaKeys.getPublic(), "CN=Test CSCA,C=NL", cscaKeys, null, true);
    // The document signer is issued under the CSCA's name and signed with the CSCA's private key;
    // passing csca makes its authority key identifier point at the CSCA.
    documentSigner = certificate("CN=Test DS,C=NL", dsKeys.getPublic(), "CN=Test CSCA,C=NL", cscaKeys, csca, false);

    byte[] dg1 = new DG1File(mrzInfo).getEncoded();
    byte[] dg2 = new DG2File(Collections.singletonList(new FaceInfo(Collections.singletonList(face())))).getEncoded();
    byte[] dg15 = new DG15File(aaKeys.getPublic()).getEncoded();
    byte[] com = new COMFile("1.7", "4.0.0", new int[] { LDSFile.EF_DG1_TAG, LDSFile.EF_DG2_TAG, LDSFile.EF_DG15_TAG }).getEncoded();
    // Hashes are keyed by data group number and taken over the exact bytes stored in files, so the
    // SOD matches what the chip serves; digest resets the MessageDigest after each call, so one
    // instance serves all three.
    Map<Integer, byte[]> hashes = new HashMap<>();
    MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
    hashes.put(1, sha256.digest(dg1));
    hashes.put(2, sha256.digest(dg2));
    hashes.put(15, sha256.digest(dg15));
    byte[] sod = new SODFile("SHA-256", "SHA256withRSA", hashes, dsKeys.getPrivate(), documentSigner).getEncoded();

    // The low byte of each data group identifier is its number: 0x0101 for DG1, 0x0102 for DG2,
    // 0x010F for DG15.
    files.put((short) 0x011E, com);
    files.put((short) 0x011D, sod);
    files.put((short) 0x0101, dg1);
    files.put((short) 0x0102, dg2);
    files.put((short) 0x010F, dg15);
  }

  IcaoChipService chip() throws Exception {
    return new IcaoChipService(files, DOCUMENT_NUMBER, DATE_OF_BIRTH, DATE_OF_EXPIRY, aaKeys.getPrivate());
  }

  private static FaceImageInfo face() throws Exception {
    BufferedImage image = new BufferedImage(16, 20, BufferedImage.TYPE_INT_RGB);
    for (int y = 0; y < 20; y++) {
      for (int x = 0; x < 16; x++) {
        // Red grows 15 per column and green 12 per row, with blue fixed at 0x80; at x = 15, y = 19
        // that gives 225 and 228, both under 256, so no channel spills into the next.
        image.setRGB(x, y, (x * 15) << 16 | (y * 12) << 8 | 0x80);
      }
    }
    ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
    ImageIO.write(image, "jpg", jpeg);
    byte[] bytes = jpeg.toByteArray();
    // Width 16 and height 20 repeat the image size, and the length is the JPEG byte count just
    // written.
    return new FaceImageInfo(Gender.FEMALE, FaceImageInfo.EyeColor.BLUE, 0, FaceImageInfo.HAIR_COLOR_UNSPECIFIED,
        FaceImageInfo.EXPRESSION_UNSPECIFIED, new int[3], new int[3], FaceImageInfo.FACE_IMAGE_TYPE_FULL_FRONTAL,
        FaceImageInfo.IMAGE_COLOR_SPACE_RGB24, FaceImageInfo.SOURCE_TYPE_STATIC_PHOTO_DIGITAL_CAM, 0, 0,
        new FaceImageInfo.FeaturePoint[0], 16, 20, new ByteArrayInputStream(bytes), bytes.length,
        FaceImageInfo.IMAGE_DATA_TYPE_JPEG);
  }

  private static X509Certificate certificate(String subject, PublicKey key, String issuer, KeyPair issuerKeys,
      X509Certificate issuerCertificate, boolean ca) throws Exception {
    // One day is 86,400,000 ms; starting a day back keeps the certificate valid at the moment it
    // is checked.
    Date from = new Date(System.currentTimeMillis() - 86_400_000L);
    // 3,650 days times 86,400,000 ms is 315,360,000,000, past the int range, so the L suffix keeps
    // the product in long.
    Date to = new Date(System.currentTimeMillis() + 3_650L * 86_400_000L);
    X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name(issuer),
        BigInteger.valueOf(System.nanoTime()), from, to, new X500Name(subject), key);
    JcaX509ExtensionUtils utils = new JcaX509ExtensionUtils();
    builder.addExtension(Extension.subjectKeyIdentifier, false, utils.createSubjectKeyIdentifier(key));
    // Without an issuer certificate the certificate is self-signed, so its authority key
    // identifier comes from its own key.
    builder.addExtension(Extension.authorityKeyIdentifier, false, issuerCertificate == null
        ? utils.createAuthorityKeyIdentifier(key) : utils.createAuthorityKeyIdentifier(issuerCertificate));
    if (ca) {
      // A critical path length of 0 lets this CA sign end-entity certificates only.
      builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(0));
      builder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
    } else {
      builder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature));
    }
    PrivateKey signer = issuerKeys.getPrivate();
    return new JcaX509CertificateConverter().getCertificate(
        builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(signer)));
  }
}
