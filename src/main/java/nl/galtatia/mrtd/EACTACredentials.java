/*
 * Holds a private key with its certificate chain. The chain array is copied on the way in and on
 * each get, so changes to either caller's array do not reach the stored chain; the certificates
 * themselves are shared.
 */
package nl.galtatia.mrtd;

import java.security.PrivateKey;
import java.security.cert.Certificate;

public class EACTACredentials {

	private final PrivateKey privateKey;
	private final Certificate[] chain;

	public EACTACredentials(PrivateKey privateKey, Certificate[] chain) {
		this.privateKey = privateKey;
		// A null chain is rejected, but a null private key is accepted.
		if (chain == null) {
			throw new IllegalArgumentException("Chain cannot be null");
		}
		this.chain = new Certificate[chain.length];
		System.arraycopy(chain, 0, this.chain, 0, chain.length);
	}

	public Certificate[] getChain() {
		Certificate[] result = new Certificate[chain.length];
		System.arraycopy(chain, 0, result, 0, chain.length);
		return result;
	}

	public PrivateKey getPrivateKey() {
		return privateKey;
	}

}
