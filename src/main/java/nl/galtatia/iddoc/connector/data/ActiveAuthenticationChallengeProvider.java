package nl.galtatia.iddoc.connector.data;

/**
 * Implemented by an NFC session that supplies the active-authentication challenge to sign.
 */
public interface ActiveAuthenticationChallengeProvider {
    /**
     * The challenge bytes the chip signs during active authentication.
     */
    byte[] getAAChallenge();
}
