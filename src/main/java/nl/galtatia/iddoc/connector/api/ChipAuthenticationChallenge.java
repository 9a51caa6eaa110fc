package nl.galtatia.iddoc.connector.api;

import java.math.BigInteger;

/**
 * Blinded chip-authentication parameters computed by the server from the chip's DG14.
 */
public interface ChipAuthenticationChallenge {
    byte[] getChallenge();

    /**
     * The key handed to the chip for key agreement, computed by the server rather than on the
     * device.
     */
    byte[] getEphemeralPublicKey();

    BigInteger getKeyId();

    String getOid();
}
