/*
 * Bundles the digest algorithm, public key bytes and signature algorithm for Active Authentication
 * into a serializable value that can only be built through the static of factory; Lombok derives
 * equals, hashCode and toString from all three fields and compares the key array by content.
 */
package nl.galtatia.logging.data;

import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * 
 * This class stores the configuration to be used in Active Authentication.
 */
@EqualsAndHashCode
@ToString
public class AAConfig implements Serializable{

	private static final long serialVersionUID = 253865L;

	private String digestAlgorithm;
	private byte[] publicKey;
	private String signatureAlgorithm;
	
	private AAConfig(String digestAlgorithm, byte[] publicKey,
			String signatureAlgorithm) {
		this.digestAlgorithm = digestAlgorithm;
		this.publicKey = publicKey;
		this.signatureAlgorithm = signatureAlgorithm;
	}
	
	public static AAConfig of(String digestAlgorithm, byte[] publicKey,
			String signatureAlgorithm) {
		return new AAConfig(digestAlgorithm, publicKey, signatureAlgorithm);
	}
}
