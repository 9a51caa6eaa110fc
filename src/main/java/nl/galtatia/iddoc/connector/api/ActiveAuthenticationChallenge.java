package nl.galtatia.iddoc.connector.api;

/**
 * An active-authentication challenge issued by the server for one session.
 */
public interface ActiveAuthenticationChallenge {
    /**
     * The bytes the chip is asked to sign in active authentication.
     */
    byte[] getChallenge();

    /**
     * Identifies the server session the challenge belongs to.
     */
    String getSessionId();
}
