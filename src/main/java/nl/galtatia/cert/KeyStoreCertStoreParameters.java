package nl.galtatia.cert;

import java.security.KeyStore;
import java.security.cert.CertStoreParameters;

/** Parameters of a {@link KeyStoreCertStoreSpi}: the key store whose certificates it holds. */
public class KeyStoreCertStoreParameters implements CertStoreParameters {

  private final KeyStore keyStore;

  public KeyStoreCertStoreParameters(KeyStore keyStore) {
    this.keyStore = keyStore;
  }

  public KeyStore getKeyStore() {
    return keyStore;
  }

  @Override
  public Object clone() {
    // The copy refers to the same KeyStore, so changes to the store are seen through both.
    return new KeyStoreCertStoreParameters(keyStore);
  }
}
