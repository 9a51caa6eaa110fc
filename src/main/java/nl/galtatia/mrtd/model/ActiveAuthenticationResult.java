package nl.galtatia.mrtd.model;

import java.io.Serializable;
import java.util.Arrays;

import nl.galtatia.mrtd.util.Hex;

/**
 * The Active Authentication result. Keeps track of the passport challenges and
 * signatures.
 */
public class ActiveAuthenticationResult implements Serializable {

	private static final long serialVersionUID = 7107642987735114426L;
	
	private AAConfig aaConfig;
	private byte[] challenge;
	private byte[] response;
	
	/**
     * Creates a new ActiveAuthenticationResult.
	 * 
	 * @param aaConfig
	 * @param challenge
	 * @param response
	 */
	public ActiveAuthenticationResult(AAConfig aaConfig, byte[] challenge,
			byte[] response) {
	    // The config is stored by reference. Both arrays are copied, so changing the caller's
	    // arrays afterwards does not affect this result.
	    this.aaConfig = aaConfig;
	    if (challenge == null) {
	        this.challenge = null;
	    } else {
	        this.challenge = new byte[challenge.length];
	        System.arraycopy(challenge, 0, this.challenge, 0, challenge.length);
	    }
	    if (response == null) {
	        this.response = null;
	    } else {
	        this.response = new byte[response.length];
	        System.arraycopy(response, 0, this.response, 0, response.length);
	    }
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ActiveAuthenticationResult other = (ActiveAuthenticationResult) obj;
		if (aaConfig == null) {
			if (other.aaConfig != null) {
				return false;
			}
		} else if (!aaConfig.equals(other.aaConfig)) {
			return false;
		}
		// Arrays are compared by content, and two null arrays count as equal.
		if (!Arrays.equals(challenge, other.challenge))
			return false;
		if (!Arrays.equals(response, other.response))
			return false;
		return true;
	}

    /**
     * Returns the Active Authentication configuration.
     * 
     * @return the Active Authentication configuration.
     */
	public AAConfig getAAConfig() {
		return aaConfig;
	}

	/**
	 * Returns the challenge for the Active Authentication protocol.
	 * 
	 * @return the challenge for the Active Authentication protocol.
	 */
	public byte[] getChallenge() {
	    if (challenge == null) {
	        return null;
	    }
        final byte[] copy = new byte[challenge.length];
        System.arraycopy(challenge, 0, copy, 0, challenge.length);
		return copy;
	}
	
	/**
	 * Returns the response to the challenge, i.e. the signature.
	 * 
	 * @return the response to the challenge, i.e. the signature.
	 */
	public byte[] getResponse() {
		// Returns the stored array itself, not a copy.
		return response;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((aaConfig == null) ? 0 : aaConfig.hashCode());
		// Arrays.hashCode returns 0 for null and hashes by content, which matches Arrays.equals in
		// equals.
		result = prime * result + Arrays.hashCode(challenge);
		result = prime * result + Arrays.hashCode(response);
		return result;
	}

	@Override
	public String toString() {
		// Both byte arrays are printed as hex strings.
		return "ActiveAuthenticationResult [aaConfig=" + aaConfig
				+ ", challenge=" + Hex.bytesToHexString(challenge)
				+ ", response=" + Hex.bytesToHexString(response) + "]";
	}

}
