package nl.galtatia.mrtd.model;

import java.io.Serializable;
import java.util.Arrays;

import nl.galtatia.mrtd.util.Hex;

/**
 * A challenge for Active Authentication, bound to a session and an expiry
 * time. This is an immutable class.
 */
public class AAChallenge implements Serializable {

	private static final long serialVersionUID = -6116334664202219877L;

	private final String sessionId;
	private final byte[] challenge;
	private final long expiryTime;
	
	/**
	 * Creates a (immutable) AAChallenge.
	 * 
	 * @param sessionId
	 * @param challenge
	 * @param expiryTime
	 */
	public AAChallenge(String sessionId, byte[] challenge, long expiryTime) {
		// The challenge array is copied so later changes to the caller's array cannot alter this
		// instance; a null challenge stays null.
		this.sessionId = sessionId;
        if (challenge == null) {
            this.challenge = null;
        } else {
            this.challenge = new byte[challenge.length];
            System.arraycopy(challenge, 0, this.challenge, 0,
                    challenge.length);
        }
		this.expiryTime = expiryTime;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		AAChallenge other = (AAChallenge) obj;
		// Arrays.equals compares contents, so two instances built from separate arrays holding the
		// same bytes are equal.
		if (!Arrays.equals(challenge, other.challenge))
			return false;
		if (expiryTime != other.expiryTime)
			return false;
		if (sessionId == null) {
			if (other.sessionId != null)
				return false;
		} else if (!sessionId.equals(other.sessionId))
			return false;
		return true;
	}

	/**
	 * Returns the challenge.
	 * 
	 * @return the challenge. May be {@code null}.
	 */
	public byte[] getChallenge() {
	    if (challenge == null) {
	        return null;
	    }
	    final int clength = challenge.length;
        final byte[] copy = new byte[clength];
	    System.arraycopy(challenge, 0, copy, 0, clength);
		return copy;
	}

	/**
     * Returns the expiration time of this challenge.
     * 
     * @return the expiration time of this challenge.
     */
	public long getExpiryTime() {
		return expiryTime;
	}

	/**
     * Returns the session ID this challenge is used in.
     * 
     * @return the session ID this challenge is used in.
     */
	public String getSessionId() {
		return sessionId;
	}

	@Override
	public int hashCode() {
		// Uses the same three fields as equals, so equal instances give equal hash codes.
		final int prime = 31;
		int result = 13;
		result = prime * result + Arrays.hashCode(challenge);
		// Folds the upper 32 bits into the lower 32, so expiry times that differ only in their
		// high bits still hash differently.
		result = prime * result + (int) (expiryTime ^ (expiryTime >>> 32));
		result = prime * result
				+ ((sessionId == null) ? 0 : sessionId.hashCode());
		return result;
	}

	@Override
	public String toString() {
        StringBuilder result = new StringBuilder("AAChallenge [");
        result.append("sessionId: ").append(sessionId);
        // Prints the challenge as hex, not as an array identity.
        result.append(", challenge: ").append(Hex.bytesToHexString(challenge));
        result.append(", expiryTime: ").append(expiryTime);
        result.append("]");
		return result.toString();
	}

}
