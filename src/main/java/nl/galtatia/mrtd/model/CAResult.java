/*
 * Keeps the outcome of a chip authentication run (key id, terminal-side key pair, an OID string
 * and a response APDU) as byte arrays and a String. Constructors and setters turn the objects into
 * bytes. Getters rebuild fresh objects from those bytes on every call, decoding keys through three
 * shared key factories created once from the Bouncy Castle provider. Equality and hashing work on
 * the stored bytes, while toString goes through the decoding getters.
 */
package nl.galtatia.mrtd.model;

import java.io.Serializable;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.sf.scuba.smartcards.ResponseAPDU;

import org.jmrtd.Util;
import org.jmrtd.protocol.EACCAResult;

public class CAResult implements Serializable {

  private static final long serialVersionUID = 37773234L;

  private static final Logger LOGGER = Logger.getLogger("nl.galtatia");

  /**
   * Created once in the static block and shared by all instances; the public key getter uses the
   * X.509 factory and the private key getter tries ECDH, then DH.
   */
  private static final KeyFactory x509KeyFactory;
  private static final KeyFactory ecdhKeyFactory;
  private static final KeyFactory dhKeyFactory;

  /**
   * Two's-complement bytes from BigInteger.toByteArray, so new BigInteger(keyIdBytes) gives the
   * same value back; 255 is stored as {0x00, 0xFF}.
   */
  private byte[] keyIdBytes;
  private byte[] pcdPublicKeyBytes;
  private byte[] pcdPrivateKeyBytes;
  private String oid;
  private byte[] encryptedResponseBytes;

  static {
    // A missing algorithm makes class initialization fail with IllegalStateException, so no
    // instance can exist without all three factories.
    try {
      x509KeyFactory = KeyFactory.getInstance("X.509", Util.getBouncyCastleProvider());
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException("Could not load x509 key factory", e);
    }
    try {
      ecdhKeyFactory = KeyFactory.getInstance("ECDH", Util.getBouncyCastleProvider());
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException("Could not load ecdh key factory", e);
    }
    try {
      dhKeyFactory = KeyFactory.getInstance("DH", Util.getBouncyCastleProvider());
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException("Could not load dh key factory", e);
    }
  }

  public CAResult(BigInteger keyId, PublicKey pcdPublicKey, PrivateKey pcdPrivateKey, String oid, ResponseAPDU encryptedResponse) {
    // A null argument leaves its field null, and the matching getter then returns null.
    keyIdBytes = keyId == null ? null : keyId.toByteArray();
    pcdPublicKeyBytes = pcdPublicKey == null ? null : pcdPublicKey.getEncoded();
    pcdPrivateKeyBytes = pcdPrivateKey == null ? null : pcdPrivateKey.getEncoded();
    this.oid = oid;
    this.encryptedResponseBytes = encryptedResponse != null ? encryptedResponse.getBytes() : null;
  }

  public CAResult(EACCAResult caResult, String oid, ResponseAPDU encryptedResponse) {
    // caResult must not be null, since its getters are called without a check.
    this(caResult.getKeyId(), caResult.getPCDPublicKey(), caResult.getPCDPrivateKey(), oid, encryptedResponse);
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    CAResult other = (CAResult) obj;
    // Arrays are compared by content, so results built from equal keys and responses are equal
    // even when the arrays are different objects.
    if (!Arrays.equals(encryptedResponseBytes, other.encryptedResponseBytes)) {
      return false;
    }
    if (!Arrays.equals(keyIdBytes, other.keyIdBytes)) {
      return false;
    }
    if (oid == null) {
      if (other.oid != null) {
        return false;
      }
    } else if (!oid.equals(other.oid)) {
      return false;
    }
    if (!Arrays.equals(pcdPrivateKeyBytes, other.pcdPrivateKeyBytes)) {
      return false;
    }
    if (!Arrays.equals(pcdPublicKeyBytes, other.pcdPublicKeyBytes)) {
      return false;
    }
    return true;
  }

  public ResponseAPDU getEncryptedResponse() {
    return encryptedResponseBytes == null ? null : new ResponseAPDU(encryptedResponseBytes);
  }

  public BigInteger getKeyId() {
    return keyIdBytes == null ? null : new BigInteger(keyIdBytes);
  }

  public String getOid() {
    return oid;
  }

  public PrivateKey getPcdPrivateKey() {
    if (pcdPrivateKeyBytes == null)
      return null;

    try {
      // ECDH is tried first; a failure here is only logged at FINE because a DH attempt follows.
      return ecdhKeyFactory.generatePrivate(new PKCS8EncodedKeySpec(pcdPrivateKeyBytes));
    } catch (InvalidKeySpecException ikse) {
      LOGGER.log(Level.FINE, "Could not decode private key as ECDH key. Continue trying with DH", ikse);
    }
    try {
      // If DH also rejects the bytes, the error is logged as SEVERE and the caller gets null, the
      // same result as for an unset key.
      return dhKeyFactory.generatePrivate(new PKCS8EncodedKeySpec(pcdPrivateKeyBytes));
    } catch (InvalidKeySpecException ikse) {
      LOGGER.log(Level.SEVERE, "Could not decode private key", ikse);
     return null;
    }
  }

  public PublicKey getPcdPublicKey() {
    if (pcdPublicKeyBytes == null) {
      return null;
    }
    try {
      // A decoding failure yields null after logging, so the return value alone cannot tell a bad
      // encoding from an unset key.
      return x509KeyFactory.generatePublic(new X509EncodedKeySpec(pcdPublicKeyBytes));
    } catch (InvalidKeySpecException e) {
      LOGGER.log(Level.SEVERE, "Could not decode public key", e);
      return null;
    }
  }

  @Override
  public int hashCode() {
    int prime = 31;
    int result = 1;
    // Hashes the same fields that equals compares, by array content, so equal results get equal
    // hash codes.
    result = prime * result + Arrays.hashCode(encryptedResponseBytes);
    result = prime * result + Arrays.hashCode(keyIdBytes);
    result = prime * result + ((oid == null) ? 0 : oid.hashCode());
    result = prime * result + Arrays.hashCode(pcdPrivateKeyBytes);
    result = prime * result + Arrays.hashCode(pcdPublicKeyBytes);
    return result;
  }

  public void setEncryptedResponse(ResponseAPDU value) {
    // value must not be null; unlike the constructor, this setter does not map null to null.
    this.encryptedResponseBytes = value.getBytes();
  }

  public void setEncryptedResponseBytes(byte[] encryptedResponseBytes) {
    // The array is stored as passed, so later changes by the caller show through the getter,
    // equals and hashCode.
    this.encryptedResponseBytes = encryptedResponseBytes;
  }

  public void setKeyId(BigInteger value) {
    this.keyIdBytes = value == null ? null : value.toByteArray();
  }

  public void setOid(String value) {
    this.oid = value;
  }

  public void setPcdPrivateKey(PrivateKey pcdPrivateKey) {
    // The argument must not be null. The bytes are kept even when the format is not PKCS#8; the
    // mismatch is only logged, and decoding then depends on the ECDH or DH factory accepting them.
    this.pcdPrivateKeyBytes = pcdPrivateKey.getEncoded();
    if (!"PKCS#8".equals(pcdPrivateKey.getFormat())) {
      LOGGER.severe("Private key in CAResult is of incompatible type: " + pcdPrivateKey.getFormat());
    }
  }

  public void setPcdPrivateKeyBytes(byte[] pcdPrivateKeyBytes) {
    this.pcdPrivateKeyBytes = pcdPrivateKeyBytes;
  }

  public void setPcdPublicKey(PublicKey pcdPublicKey) {
    this.pcdPublicKeyBytes = pcdPublicKey.getEncoded();
  }

  public void setPcdPublicKeyBytes(byte[] pcdPublicKeyBytes) {
    this.pcdPublicKeyBytes = pcdPublicKeyBytes;
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("CAResult [keyId=");
    builder.append(getKeyId());
    builder.append(", pcdPublicKey=");
    // Keys are decoded again here, so an undecodable key prints as null and writes a log entry on
    // each call.
    builder.append(getPcdPublicKey());
    builder.append(", pcdPrivateKey=");
    builder.append(getPcdPrivateKey());
    builder.append(", oid=");
    builder.append(oid);
    builder.append(", encryptedResponseBytes=");
    builder.append(Arrays.toString(encryptedResponseBytes));
    builder.append("]");
    return builder.toString();
  }
}
