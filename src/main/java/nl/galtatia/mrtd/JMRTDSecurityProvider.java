package nl.galtatia.mrtd;

import java.security.Provider;
import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Hands out the BouncyCastle provider and lets a caller put it first among the security providers for
 * a while (begin/end pairs), restoring the order it had.
 */
public final class JMRTDSecurityProvider {

  /**
   * One shared instance, so that begin and end remove and insert the same object.
   */
  private static final Provider BC_PROVIDER = new BouncyCastleProvider();

  private JMRTDSecurityProvider() {
  }

  public static Provider getBouncyCastleProvider() {
    return BC_PROVIDER;
  }

  /**
   * Puts a BouncyCastle provider in first place.
   *
   * @return what {@link #endPreferBouncyCastleProvider(Object)} needs to restore the former order
   */
  public static synchronized Object beginPreferBouncyCastleProvider() {
    Provider previous = Security.getProvider(BC_PROVIDER.getName());
    // Stays 0 when no provider had the name. insertProviderAt counts from 1, hence i + 1.
    int position = 0;
    Provider[] providers = Security.getProviders();
    for (int i = 0; i < providers.length; i++) {
      if (providers[i] == previous) {
        position = i + 1;
      }
    }
    // Removal comes first because insertProviderAt does nothing for a provider name that is
    // already installed.
    Security.removeProvider(BC_PROVIDER.getName());
    Security.insertProviderAt(BC_PROVIDER, 1);
    return new Object[] { previous, position };
  }

  /** Restores the provider that stood under the BouncyCastle name, and its place, before the begin call. */
  public static synchronized void endPreferBouncyCastleProvider(Object state) {
    if (!(state instanceof Object[])) {
      return;
    }
    Object[] saved = (Object[]) state;
    Security.removeProvider(BC_PROVIDER.getName());
    // When nothing was installed before, end only removes the BouncyCastle provider again.
    if (saved[0] != null) {
      Security.insertProviderAt((Provider) saved[0], (Integer) saved[1]);
    }
  }
}
