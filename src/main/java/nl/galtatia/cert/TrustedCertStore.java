package nl.galtatia.cert;

import java.security.cert.CertStore;
import java.security.cert.TrustAnchor;
import java.util.Set;

/** A named store of certificates with the trust anchors (CSCAs) among them. */
public interface TrustedCertStore {

  String getName();

  CertStore getCertStore();

  /**
   * The certificates of this store that serve as anchors.
   */
  Set<TrustAnchor> getTrustAnchors();
}
