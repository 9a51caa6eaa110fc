/*
 * Describes a public key as its algorithm name followed by its size in bits, for RSA, EC and DSA
 * keys.
 */
package nl.galtatia.mrtd.util;

import java.security.PublicKey;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;

/** Descriptions of keys. */
public final class KeyUtils {

  private KeyUtils() {
  }

  /** The key's algorithm with its size, such as "RSA [2048]" or "EC [256]". */
  public static String getDetailedPublicKeyAlgorithm(PublicKey publicKey) {
    String algorithm = publicKey.getAlgorithm();
    int bits = -1;
    if (publicKey instanceof RSAPublicKey) {
      bits = ((RSAPublicKey) publicKey).getModulus().bitLength();
    } else if (publicKey instanceof ECPublicKey) {
      // For EC, the size is the bit length of the curve's group order, so a P-256 key gives "EC
      // [256]".
      bits = ((ECPublicKey) publicKey).getParams().getOrder().bitLength();
    } else if (publicKey instanceof DSAPublicKey && ((DSAPublicKey) publicKey).getParams() != null) {
      bits = ((DSAPublicKey) publicKey).getParams().getP().bitLength();
    }
    // Other key types, and DSA keys without parameters, leave bits at -1 and get only the
    // algorithm name.
    return bits < 0 ? algorithm : algorithm + " [" + bits + "]";
  }
}
