/*
 * Holds the four values one blinded Chip Authentication run needs: the chip key id, the agreement
 * OID, our ephemeral public key and the prepared challenge command. BlindedCAProtocol.doBlindedCA
 * reads them through the getters. The second constructor rebuilds the same values from encoded
 * bytes. All fields are final, so an instance does not change after construction.
 */
package nl.galtatia.mrtd;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.sf.scuba.smartcards.CommandAPDU;

import org.jmrtd.Util;

public class BlindedCAParameters {
    private static final Logger logger = Logger.getLogger("nl.galtatia.mrtd");

    private final BigInteger keyId;
    private final PublicKey ephemeralPublicKey;
    private final CommandAPDU challenge;
    private final String oid;

    public BlindedCAParameters(BigInteger keyId, String oid, PublicKey ephemeralPublicKey, CommandAPDU challenge) {
        this.keyId = keyId;
        this.oid = oid;
        this.ephemeralPublicKey = ephemeralPublicKey;
        this.challenge = challenge;
    }

    /**
     * Decodes the public key as an X.509 SubjectPublicKeyInfo encoding and the challenge as raw
     * APDU bytes. If the key factory is unavailable or the encoding is rejected, the failure is
     * only logged and ephemeralPublicKey is left null, so callers must check for null.
     */
    public BlindedCAParameters(BigInteger keyId, String oid, byte[] ephemeralPublicKey, byte[] challenge) {
        KeyFactory keyFactory;
        try {
            keyFactory = KeyFactory.getInstance("X.509", Util.getBouncyCastleProvider());
        } catch (NoSuchAlgorithmException e) {
            logger.log(Level.SEVERE, "Unable get X.509 deserializer", e);
            keyFactory = null;
        }
        this.keyId = keyId;
        this.oid = oid;
        if (keyFactory != null) {
            PublicKey tmp;
            try {
                tmp = keyFactory.generatePublic(new X509EncodedKeySpec(ephemeralPublicKey));
            } catch (InvalidKeySpecException e) {
                logger.log(Level.WARNING, "Unable deserialize ephemeralPublicKey", e);
                tmp = null;
            }
            this.ephemeralPublicKey = tmp;
        } else {
            this.ephemeralPublicKey = null;
        }
        // The challenge is parsed whatever happened to the key above.
        this.challenge = new CommandAPDU(challenge);
    }

    public CommandAPDU getChallenge() {
        return challenge;
    }

    public PublicKey getEphemeralPublicKey() {
        return ephemeralPublicKey;
    }

    public BigInteger getKeyId() {
        return keyId;
    }

    public String getOid() {
        return oid;
    }

    @Override
    public String toString() {
        return "BlindedCAParameters [keyId: " + keyId
            + ", oid: " + oid
            + ", ephemeralPublicKey: " + ephemeralPublicKey
            + ", challenge: " + challenge
            + "]";
    }
}
