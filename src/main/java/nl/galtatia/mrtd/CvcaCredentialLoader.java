/*
 * Finds signing credentials for a given certificate authority (CVCA) in one or more key stores.
 * Stores are tried in list order and aliases in enumeration order, and the first match is
 * returned. When nothing matches, the result is null. Each qualifying key is read while the
 * preferred security provider is switched, and the previous setting is restored afterwards.
 */
package nl.galtatia.mrtd;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

import org.jmrtd.cert.CVCPrincipal;
import org.jmrtd.cert.CardVerifiableCertificate;

final class CvcaCredentialLoader {
	private static final Logger log = Logger.getLogger("nl.galtatia.mrtd");

	/**
	 * Returns the first non-null result across the stores, or null for an empty list. A
	 * GeneralSecurityException from any store ends the search at once.
	 */
	public static EACTACredentials loadCredentials( CVCPrincipal principal,
			List<KeyStore> ks)
		throws GeneralSecurityException
	{
		for ( KeyStore store : ks ) {
			EACTACredentials creds = loadCredentialsFromStore( principal, store);
			if ( creds != null)
				return creds;
		}
		return null;
	}

	public static EACTACredentials loadCredentialsFromStore( CVCPrincipal principal,
			KeyStore ks)
		throws GeneralSecurityException
	{
		// Returns credentials from the first alias that holds a private key under the given CVCA:
		// a certificate in its chain must name the principal as its authority.
		List<String> aliases = Collections.list(ks.aliases());
		log.info("CVCA store has " + aliases.size() + " aliases");
		for (String alias : aliases) {
			/* Pick a private key */
			if (!ks.isKeyEntry(alias)) {
				log.warning("Skipping non-key entry \"" + alias
						+ "\" in CVCA store");
				continue;
			}
			// The finally block pairs every begin with an end, including on continue and return,
			// so the previous provider state is restored for each alias.
			Object previous = JMRTDSecurityProvider
					.beginPreferBouncyCastleProvider();
			try {
				Key key = ks.getKey(alias, "".toCharArray());
				if (!(key instanceof PrivateKey)) {
					log.warning("Skipping non-private key \"" + alias
							+ "\" in CVCA store");
					continue;
				}
				PrivateKey sigKey = (PrivateKey) key;
				Certificate[] certs = ks.getCertificateChain(alias);
				boolean underPrincipal = false;
				// The loop does not stop early. Any CardVerifiableCertificate in the chain whose
				// authority reference equals the principal is enough, and other certificate types
				// are ignored.
				for (Certificate cert : certs) {
					underPrincipal |= cert instanceof CardVerifiableCertificate
							&& principal.equals(((CardVerifiableCertificate) cert).getAuthorityReference());
				}
				if (!underPrincipal) {
					log.warning("Skipping key \"" + alias
							+ "\" of another CVCA in CVCA store");
					continue;
				}
				// The whole stored chain is handed over, including certificates not issued under
				// the principal.
				return new EACTACredentials(sigKey, certs);
			} finally {
				JMRTDSecurityProvider
						.endPreferBouncyCastleProvider(previous);
			}
		}
		// Also reached for a store with no aliases.
		log.warning("No EAC credentials");
		return null;
	}
}
